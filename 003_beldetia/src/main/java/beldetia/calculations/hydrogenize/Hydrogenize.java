package beldetia.calculations.hydrogenize;

import beldetia.struc.Molecule;

/**
 * Explicit hydrogen handling.
 */
public class Hydrogenize {

    /** Adds the implicit hydrogens of all atoms as explicit hydrogen atoms. */
    public static void addHAtoms(Molecule m) {
        m.hydrogenize(true);
    }
}
