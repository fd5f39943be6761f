package com.mellalio.member;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503cb;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int ic_notification = 0x7f0700b4;
        private drawable() {}
    }

    public static final class id {
        public static int errorView = 0x7f0800bf;
        public static int loadingView = 0x7f080104;
        public static int retryButton = 0x7f08018a;
        public static int webView = 0x7f080216;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f10004c;
        public static int google_api_key = 0x7f10004d;
        public static int google_app_id = 0x7f10004e;
        public static int google_crash_reporting_api_key = 0x7f10004f;
        public static int google_storage_bucket = 0x7f100050;
        public static int project_id = 0x7f1000d1;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MellaLio = 0x7f11004a;
        public static int Theme_MellaLio = 0x7f110299;
        public static int Theme_MellaLio_Starting = 0x7f11029a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
        private xml() {}
    }
}
