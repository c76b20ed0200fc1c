package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * A parameter set that builds the force field component of an internal coordinate.
 */
public interface FFComponentProvider {

    /**
     * Builds the component acting on the internal coordinate q of mol.
     */
    MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) throws MMFF94Exception;

    /** Reference (equilibrium) values of the parameter set, or null when it has none. */
    double[] getOptimalValues();
}
