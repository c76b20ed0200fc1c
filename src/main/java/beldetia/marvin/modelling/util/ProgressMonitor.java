package beldetia.marvin.modelling.util;

/**
 * Receives the progress of a long computation.
 */
public interface ProgressMonitor {
    /** Starts a computation of the given number of steps. */
    void init(int steps);

    /** Sets the number of steps done. */
    void set(int done);
}
