package androidx.startup;

/**
 * Resource id of the {@code androidx_startup} string.
 */
public final class StartupResources {

    /**
     * This id must stay equal to the one the packaged resources assign to this string.
     */
    public static final int androidx_startup = 2131689501;
}
