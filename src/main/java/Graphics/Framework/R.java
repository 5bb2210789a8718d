package Graphics.Framework;

/** Wrapper class for resource IDs provided by the IDE. */
public final class R {

    /** Drawable resource type. */
    public static final class drawable {
        public static final int icon=0x7f020009;
    }
    /** Layout resource type. */
    public static final class layout {
        public static final int main=0x7f030001;
    }
    /** String resource type. */
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
