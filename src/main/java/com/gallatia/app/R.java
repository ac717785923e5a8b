package com.gallatia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f030009;

        private color() {}
    }

    public static final class drawable {
        public static int ic_zeus = 0x7f050052;
        public static int launcher_foreground = 0x7f050053;
        public static int tmdb_logo = 0x7f050060;
        public static int tv_banner = 0x7f050061;
        public static int zeus_launcher_art = 0x7f050062;
        public static int zeus_tv_banner = 0x7f050063;

        private drawable() {}
    }

    public static final class id {
        public static int browse_key = 0x7f07002b;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;

        private style() {}
    }

}
