package com.bridador.flagship;

public final class R {
    private R() {
    }

    public static final class integer {
        public static final int BridaDorVersionCode = 2131427328;

        private integer() {
        }
    }

    public static final class string {
        public static final int BridaDorVersion = 2131886080;
        public static final int app_name = 2131886247;

        private string() {
        }
    }
}
