package beldetia.marvin.modelling;

/**
 * Settings shared by the clean (3D coordinate) code; here the verbosity of its diagnostics and the help on its
 * option string.
 */
public class CleanArgs {

    /** 0: silent; larger values print more diagnostics to standard error. */
    public static int verboseLevel = 0;

    /**
     * Prints unconditionally to standard error; the caller decides from verboseLevel whether to
     * call it.
     */
    public static void verbose(String s) {
        System.err.println(s);
    }

    /** Help on the option string of the 3D clean. */
    public static String getDefaultHelpMessage() {
        return CleanSettings.HELP;
    }
}
