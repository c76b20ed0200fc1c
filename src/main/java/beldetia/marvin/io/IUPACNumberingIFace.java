package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * A service that gives the atoms of a molecule their IUPAC locants.
 */
public interface IUPACNumberingIFace {

    /** The locant of each atom, by atom index. */
    String[] numberMolecule(Molecule molecule);
}
