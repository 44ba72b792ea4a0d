package jp.velvevan.talkly;

/**
 * リソース ID の定数。
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_talkly       = 0x7f040009;
        public static int ic_mic          = 0x7f040006;
        public static int ic_mic_off      = 0x7f040007;
        public static int ic_visibility_off= 0x7f04000a;
        public static int ic_settings     = 0x7f040008;
    }

    public static final class style {
        private style() {}
        public static int AppTheme        = 0x7f090000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0000;
    }
}
