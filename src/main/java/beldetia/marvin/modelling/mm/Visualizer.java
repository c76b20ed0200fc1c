package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

/**
 * Watches a constrained optimisation: gets the molecule first, then the coordinates of each step.
 */
public interface Visualizer {
    void init(Molecule m);

    /**
     * Same atom order as the molecule given to init.
     */
    void updateCoords(double[] coords);
}
