package expo.modules.quickadd;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_quick_add_tile = 0x7f0800b8;
    }

    public static final class string {
        private string() {}

        public static int quick_add_label = 0x7f110150;
        public static int quick_add_long_label = 0x7f110151;
    }
}
