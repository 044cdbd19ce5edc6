package com.calveto.play;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034223;
        public static int white = 2131035073;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge = 2131165306;
        public static int bg_premium_dialog = 2131165307;
        public static int bg_prime_button = 2131165308;
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        public static int ic_notification = 2131165365;
        public static int ic_notification_large = 2131165366;
        public static int ic_notification_small = 2131165367;
        public static int ic_stat_onesignal_default = 2131165370;
        public static int ic_success = 2131165371;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnOk = 2131230833;
        public static int btnRetry = 2131230834;
        public static int errorLayout = 2131230920;
        public static int lottieLoader = 2131230988;
        public static int myWebView = 2131231049;
        public static int progressBar = 2131231114;
        public static int swipeRefresh = 2131231194;
        public static int txtImportant = 2131231247;
        public static int txtMessage = 2131231248;
        public static int txtTimer = 2131231249;
        public static int txtTitle = 2131231250;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_maintenance = 2131427357;
        public static int activity_splash = 2131427358;
        public static int dialog_premium = 2131427377;
        public static int dialog_prime = 2131427378;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int gold_loader = 2131689474;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int splash_subtitle = 2131755212;
        public static int splash_subtitle2 = 2131755213;
        public static int splash_subtitle3 = 2131755214;
        public static int splash_title = 2131755215;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_A23Play = 2131821135;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int provider_paths = 2131951623;

        private xml() {
        }
    }

    private R() {
    }
}
