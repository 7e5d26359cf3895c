package com.cyvalor.h3;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class id {
        public static int contentHost = 2131230846;
        public static int errorMessage = 2131230899;
        public static int errorOverlay = 2131230900;
        public static int navigationBarChrome = 2131231021;
        public static int retryButton = 2131231081;
        public static int rootContainer = 2131231087;
        public static int splashView = 2131231130;
        public static int startupGuard = 2131231145;
        public static int startupGuardOverlay = 2131231146;
        public static int statusBarChrome = 2131231149;
        public static int webView = 2131231215;
        public static int windowRoot = 2131231217;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int load_failed = 2131689520;
        public static int load_timeout = 2131689521;
        public static int loading = 2131689522;
        public static int retry = 2131689628;

        private string() {
        }
    }

    public static final class color {
        public static int launcher_background = 2131034205;
        public static int on_primary = 2131034859;
        public static int overlay_scrim = 2131034860;
        public static int primary = 2131034861;
        public static int primary_dark = 2131034862;
        public static int surface = 2131034877;

        private color() {
        }
    }

    public static final class dimen {
        public static int navigation_bar_height_fallback = 2131100421;
        public static int status_bar_height_fallback = 2131100437;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int splash_window_background = 2131165401;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_FireworksH3Shell = 2131755559;
        public static int Theme_FireworksH3Shell_Splash = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
