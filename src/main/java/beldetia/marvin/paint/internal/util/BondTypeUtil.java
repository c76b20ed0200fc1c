package beldetia.marvin.paint.internal.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;

/**
 * Questions about how wide a bond is drawn at one of its atoms.
 */
public final class BondTypeUtil {

    private BondTypeUtil() {
    }

    /** Bold bonds, and wedges at their wide end (the second atom), are wide at the atom. */
    public static boolean isConsideredBoldBondAtAtom(MolBond bond, MolAtom atom) {
        // Only the STEREO1 bits count. UP and DOWN make the bond wide at atom2 only; atom1 is wide
        // only for a bold bond.
        int stereo = bond.getFlags() & StereoConstants.STEREO1_MASK;
        return bond.isBold() || (atom == bond.getAtom2() && (stereo == StereoConstants.UP || stereo == StereoConstants.DOWN));
    }
}
