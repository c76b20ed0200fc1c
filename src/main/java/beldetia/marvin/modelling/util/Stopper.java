package beldetia.marvin.modelling.util;

/**
 * Stopwatch that sums the time between each start() and stop(); prints each lap when verbose.
 */
public class Stopper {
    private final boolean verbose;
    private final String name;
    /**
     * -1 means not running, so stop() without start() does nothing.
     */
    private long started = -1;
    private long elapsed = 0;

    public Stopper(boolean verbose, String name) {
        this.verbose = verbose;
        this.name = name;
    }

    public void start() {
        // A second start() restarts the lap, and the unfinished one is not counted.
        started = System.currentTimeMillis();
    }

    public void stop() {
        if (started >= 0) {
            long lap = System.currentTimeMillis() - started;
            elapsed += lap;
            started = -1;
            if (verbose) {
                System.err.println(name + ": " + lap + " ms (total " + elapsed + " ms)");
            }
        }
    }

    /** Total measured time in milliseconds. */
    public long getElapsedTime() {
        return elapsed;
    }
}
