package beldetia.marvin.modelling.newmd.boundary;

/**
 * Observer notified when a computation starts and stops.
 */
public interface Monitor {
    /**
     * Called when the observed computation begins.
     */
    void start();

    void stop();
}
