package beldetia.marvin;

import beldetia.struc.MoleculeGraph;

/**
 * Questions the editor asks about what is drawn.
 */
public final class MoleculeDrawingUtil {

    private MoleculeDrawingUtil() {
    }

    /** Whether the graph is a single atom. */
    public static boolean isAtom(MoleculeGraph g) {
        // A null graph is not an atom. The graph must have exactly one atom and no bonds.
        return g != null && g.getAtomCount() == 1 && g.getBondCount() == 0;
    }
}
