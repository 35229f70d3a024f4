package com.lanvitor.android.sai.aar;

public final class R {

    public static final class raw {
        public static final int scs_ca_pem = 2131689473;
    }

    public static final class string {
        public static final int app_name = 2131755039;
    }

    public static final class xml {
        public static final int sai_network_security_config = 2131951619;
    }
}
