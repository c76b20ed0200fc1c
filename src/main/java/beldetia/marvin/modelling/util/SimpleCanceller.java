/*
 * Lets a long computation poll whether it should stop.
 */
package beldetia.marvin.modelling.util;

public interface SimpleCanceller {
    boolean isCancelled();
}
