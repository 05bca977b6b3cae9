package br.com.soldalor.client;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int soldalor_background = 0x7f02000f;
        public static int soldalor_red = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_cart = 0x7f04001b;
        public static int ic_launcher = 0x7f04001c;
        public static int ic_notification = 0x7f04001d;
        public static int ic_store_info = 0x7f04001e;
    }

    public static final class id {
        private id() {
        }

        public static int root = 0x7f050040;
        public static int webView = 0x7f050056;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f070000;
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 0x7f09001b;
        public static int google_api_key = 0x7f09001c;
        public static int google_app_id = 0x7f09001d;
        public static int google_crash_reporting_api_key = 0x7f09001e;
        public static int google_storage_bucket = 0x7f09001f;
        public static int project_id = 0x7f090020;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SoldaLorCliente = 0x7f0a0005;
    }
}
