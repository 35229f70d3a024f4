package com.lanvitor.scs.data.sandbox;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f10001f;
    }
}
