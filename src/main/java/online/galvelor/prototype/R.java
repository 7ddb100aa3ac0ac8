package online.galvelor.prototype;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f080081;
        public static int ic_stat_mega_xo = 0x7f080082;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060049;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001f;

        private string() {}
    }

    public static final class style {
        public static int Theme_GalveLor = 0x7f10010d;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120002;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }
}
