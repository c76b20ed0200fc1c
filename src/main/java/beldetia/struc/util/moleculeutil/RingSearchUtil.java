package beldetia.struc.util.moleculeutil;

import beldetia.struc.MoleculeGraph;

/** Ring lists of a structure split by aromaticity. */
public final class RingSearchUtil {
    private RingSearchUtil() { }

    /** SSSR rings all of whose bonds are aromatic after aromatizing a copy with the given method. */
    public static int[][] getAromaticSSSR(MoleculeGraph g, int method) {
        // Each call runs the whole search; index 0 holds the aromatic rings and index 1 the
        // aliphatic ones.
        return g.getAromaticAndAliphaticRings(method, false, false, Integer.MAX_VALUE, Integer.MAX_VALUE)[0];
    }

    /** The other SSSR rings. */
    public static int[][] getAliphaticSSSR(MoleculeGraph g, int method) {
        return g.getAromaticAndAliphaticRings(method, false, false, Integer.MAX_VALUE, Integer.MAX_VALUE)[1];
    }
}
