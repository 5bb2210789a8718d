package bobble.head;

public final class R {
    public static final class array {
        public static final int PerfDisplay=0x7f060003;
        public static final int PerfValues=0x7f060002;
        public static final int SnowAmountDisplay=0x7f060005;
        public static final int SnowAmountValues=0x7f060004;
        public static final int ThemeDisplay=0x7f060000;
        public static final int ThemeValues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ad2=0x7f020000;
        public static final int ad3=0x7f020001;
        public static final int bobblehead=0x7f020002;
        public static final int bocabg=0x7f020003;
        public static final int body=0x7f020004;
        public static final int gift=0x7f020005;
        public static final int ginger=0x7f020006;
        public static final int gingerintro=0x7f020007;
        public static final int glowsnowsmall=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int menuicon=0x7f02000a;
        public static final int preview=0x7f02000b;
        public static final int snowglobe=0x7f02000c;
        public static final int sparkle=0x7f02000d;
        public static final int storeicon=0x7f02000e;
        public static final int xmastree=0x7f02000f;
    }
    public static final class id {
        public static final int button1=0x7f070000;
        public static final int imageView1=0x7f070002;
        public static final int webView=0x7f070001;
    }
    public static final class layout {
        public static final int jj=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int AdContent=0x7f050005;
        public static final int app_name=0x7f050001;
        public static final int author=0x7f050003;
        public static final int description=0x7f050004;
        public static final int hello=0x7f050000;
        public static final int service_name=0x7f050002;
    }
    public static final class xml {
        public static final int appsettings=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}
