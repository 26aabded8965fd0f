package at.evnetix.cameramacro;

public final class R {

    private R() {}

    public static final class color {
        public static int icon_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;

        private drawable() {}
    }

    public static final class id {
        public static int camera = 0x7f030000;
        public static int flash = 0x7f030001;
        public static int focus = 0x7f030002;
        public static int focusMode = 0x7f030003;
        public static int info = 0x7f030004;
        public static int preview = 0x7f030005;
        public static int root = 0x7f030006;
        public static int shutter = 0x7f030007;
        public static int stream = 0x7f030008;
        public static int streamInfo = 0x7f030009;
        public static int zoom = 0x7f03000a;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;

        private string() {}
    }
}
