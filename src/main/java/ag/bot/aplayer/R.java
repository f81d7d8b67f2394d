package ag.bot.aplayer;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;

        private color() {}
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int logo_aris_player = 2131165340;

        private drawable() {}
    }

    public static final class id {
        public static int b_ble = 2131230808;
        public static int b_debug = 2131230809;
        public static int b_ok = 2131230810;
        public static int b_settings = 2131230811;
        public static int b_update = 2131230812;
        public static int et_akey = 2131230908;
        public static int et_skey = 2131230909;
        public static int image = 2131230951;
        public static int s_debug = 2131231101;
        public static int t_clicks = 2131231163;
        public static int t_content = 2131231164;
        public static int t_error = 2131231165;
        public static int t_load = 2131231166;
        public static int t_param = 2131231167;
        public static int t_status = 2131231168;
        public static int t_tdif = 2131231169;
        public static int t_url = 2131231170;
        public static int t_version = 2131231171;
        public static int video = 2131231227;
        public static int webview = 2131231236;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int title_activity_test = 2131689665;

        private string() {}
    }

    public static final class style {
        public static int ActivitySettings = 2131755008;
        public static int AppTheme = 2131755020;
        public static int AppTheme_AppBarOverlay = 2131755021;
        public static int AppTheme_NoActionBar = 2131755022;
        public static int AppTheme_PopupOverlay = 2131755023;
        public static int Theme_ArisPlayer2 = 2131755561;

        private style() {}
    }

    public static final class xml {
        public static int provider_paths = 2131886080;
        public static int usb_device_filter = 2131886081;

        private xml() {}
    }
}
