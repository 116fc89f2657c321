package com.evrevo.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background  = 0x7f0800ae;
        public static int rn_edit_text_material   = 0x7f08010a;
        public static int splashscreen_logo       = 0x7f08010b;
        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0a0047;
        private integer() {}
    }

    public static final class string {
        public static int app_name                       = 0x7f12001d;
        public static int react_native_dev_server_ip     = 0x7f1200ff;
        public static int expo_splash_screen_resize_mode = 0x7f12006c;
        public static int expo_system_ui_user_interface_style = 0x7f12006d;
        private string() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 0x7f130261;
        public static int AppTheme               = 0x7f13000d;
        private style() {}
    }

    public static final class color {
        public static int splashscreen_background = 0x7f0603bd;
        public static int iconBackground         = 0x7f060073;
        public static int colorPrimary           = 0x7f060032;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f0f0000;
        public static int ic_launcher_round      = 0x7f0f0003;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_monochrome = 0x7f0f0002;
        private mipmap() {}
    }

    public static final class raw {
        public static int assets_fonts_switzermedium   = 0x7f110000;
        public static int assets_fonts_switzerregular  = 0x7f110001;
        public static int assets_fonts_switzersemibold = 0x7f110002;
        public static int keep                         = 0x7f110003;
        private raw() {}
    }
}
