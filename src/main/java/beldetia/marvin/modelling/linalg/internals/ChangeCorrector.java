package beldetia.marvin.modelling.linalg.internals;

/**
 * Corrects a change vector (e.g. a step or a gradient difference) before it is used.
 */
public interface ChangeCorrector {
    /**
     * Returns the change to use in place of internalChange.
     */
    double[] correct(double[] internalChange);
}
