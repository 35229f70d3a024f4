package com.lanvitor.android.sai2;

public final class R {
    public static final class raw {
        public static final int scs_ca_pem = 0x7f0f0001;
    }

    public static final class string {
        public static final int app_name = 0x7f10001f;
    }
}
