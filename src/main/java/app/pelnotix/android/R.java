package app.pelnotix.android;

/**
 * 应用级资源容器。
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class style {
        private style() {}
        public static int Theme_PelnoTix = 0x7f0e010e;
        public static int Theme_PelnoTix_Translucent = 0x7f0e010f;
    }
}
