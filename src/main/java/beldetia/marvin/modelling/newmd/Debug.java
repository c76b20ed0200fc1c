package beldetia.marvin.modelling.newmd;

import java.io.PrintStream;

/**
 * MD debug output switches: bit 1 prints the input of each step, bit 2 the temperatures and results.
 */
public class Debug {
    /**
     * Bit mask read as described above; 0 turns all debug output off and 3 turns both kinds on.
     */
    public static int debuglevel = 0;
    /**
     * Debug output goes to standard error unless this is replaced.
     */
    public static PrintStream debugstream = System.err;
}
