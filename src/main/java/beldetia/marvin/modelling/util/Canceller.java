package beldetia.marvin.modelling.util;

/**
 * A canceller that can be set and reset.
 */
public interface Canceller extends SimpleCanceller {
    /**
     * Together with reset(), lets a holder change the cancel state.
     */
    void set();

    void reset();
}
