package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Bonds that belong to S-group structure rather than to the drawing.
 */
public final class SgroupBondUtil {

    private SgroupBondUtil() {
    }

    /** Whether the bond links two amino-acid residues (its flags are the peptide's, not editable). */
    public static boolean isBondRegisteredAsSgroupBond(MolBond b) {
        // Both ends must be residues. A bond from a residue to a plain atom does not count.
        return isResidue(b.getAtom1()) && isResidue(b.getAtom2());
    }

    private static boolean isResidue(MolAtom a) {
        // This is false for an atom that is not an SgroupAtom, and for a null S-group.
        return a instanceof SgroupAtom && ((SgroupAtom) a).getSgroup() instanceof AminoAcidSgroup;
    }
}
