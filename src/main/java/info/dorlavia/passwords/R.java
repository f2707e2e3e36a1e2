package info.dorlavia.passwords;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }
    public static final class style {
        private style() {}
        public static int Theme_SovereignApp = 2131689738;
    }
}
