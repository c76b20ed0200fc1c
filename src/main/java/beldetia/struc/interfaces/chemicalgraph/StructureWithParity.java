package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.Parity;

/** Tetrahedral parities: global (canonical) and local (on atom indices), and the absolute stereo flag. */
public interface StructureWithParity {
    Parity getGlobalParity(int atomIndex);

    Parity getLocalParity(int atomIndex);

    /**
     * Whether the parities stand for absolute rather than relative configuration.
     */
    boolean isAbsoluteStereo();
}
