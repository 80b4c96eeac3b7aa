package org.fensaren.android;

public final class R {
    private R() { }

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() { }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f02000d;
        public static int ic_launcher_art = 0x7f02000c;
        public static int ic_launcher_v1 = 0x7f02000e;
        public static int ctl_up = 0x7f02000b;
        public static int ctl_right = 0x7f020009;
        public static int ctl_down = 0x7f020005;
        public static int ctl_left = 0x7f020007;
        public static int ctl_soco = 0x7f02000a;
        public static int ctl_chute = 0x7f020001;
        public static int ctl_defender = 0x7f020004;
        public static int ctl_agarrar = 0x7f020000;
        public static int ctl_especial = 0x7f020006;
        public static int ctl_correr = 0x7f020003;
        public static int ctl_pause = 0x7f020008;
        public static int ctl_config = 0x7f020002;
        private drawable() { }
    }

    public static final class color {
        public static int launcher_background = 0x7f010000;
        private color() { }
    }
}
