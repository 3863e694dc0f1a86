package se.norroro.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notification_terminal = 0x7f040007;
        public static int ic_norroro = 0x7f040006;
    }

    public static final class font {
        private font() {}
        public static int inter = 0x7f050000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Norroro = 0x7f0a0009;
    }
}
