package net.renvinia.launcher;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int renvinia_icon_bg = 0x7f010001;
        public static int renvinia_icon_fg = 0x7f010002;
        public static int renvinia_launcher_bg = 0x7f010003;
        public static int renvinia_logo = 0x7f010004;
        public static int renvinia_splash_logo = 0x7f010005;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_RenviNia_Launcher = 0x7f020000;

        private style() {}
    }
}
