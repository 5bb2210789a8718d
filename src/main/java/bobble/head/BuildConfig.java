package bobble.head;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
