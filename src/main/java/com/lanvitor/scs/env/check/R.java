package com.lanvitor.scs.env.check;

public final class R {

    public static final class string {

        public static final int scs_env_illegal_message = 2131755095;
        public static final int scs_package_illegal_message = 2131755096;
        public static final int scs_sign_illegal_message = 2131755097;
    }
}
