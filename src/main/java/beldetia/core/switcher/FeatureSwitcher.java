package beldetia.core.switcher;

/**
 * Switches of features that readers and builders may leave out.
 */
public final class FeatureSwitcher {

    /** Whether abbreviations get the leaving groups of their attachment points. */
    public static boolean isLeavingGroupAllowed = true;

    /**
     * Holds only static switches and is never instantiated.
     */
    private FeatureSwitcher() {
    }
}
