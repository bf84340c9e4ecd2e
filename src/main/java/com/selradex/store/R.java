package com.selradex.store;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f04000f;
        public static int ic_launcher_foreground = 0x7f040010;
        public static int ic_launcher_monochrome = 0x7f040011;
        public static int logo_selradex = 0x7f040012;
        public static int qr_wechat_1 = 0x7f040013;
        public static int ic_nav_back = 0x7f040014;
        public static int ic_navigate_next_symbolic = 0x7f040015;
        public static int ic_object_select_symbolic = 0x7f040016;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_AppStore = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        public static int usb_device_filter = 0x7f0c0003;
    }

}
