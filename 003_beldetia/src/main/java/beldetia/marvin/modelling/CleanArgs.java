package beldetia.marvin.modelling;

/**
 * Settings shared by the clean (3D coordinate) code; here only the verbosity of its diagnostics.
 */
public class CleanArgs {

    /** 0: silent; larger values print more diagnostics to standard error. */
    public static int verboseLevel = 0;

    public static void verbose(String s) {
        System.err.println(s);
    }
}
