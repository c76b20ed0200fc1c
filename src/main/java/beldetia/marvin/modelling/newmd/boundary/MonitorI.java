package beldetia.marvin.modelling.newmd.boundary;

/**
 * Observer notified when an iterative computation starts and stops after a number of cycles.
 */
public interface MonitorI {
    void start();

    /**
     * cycles is the number of iterations the computation ran.
     */
    void stop(int cycles);
}
