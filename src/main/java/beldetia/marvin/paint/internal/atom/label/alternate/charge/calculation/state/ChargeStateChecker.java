package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.state;

import beldetia.struc.MolAtom;

/**
 * Tells whether an atom's charge sign is drawn.
 */
public final class ChargeStateChecker {

    private ChargeStateChecker() {
    }

    /**
     * Any non-zero charge, positive or negative, is drawn; zero never is.
     */
    public static boolean isChargeVisible(MolAtom atom) {
        return atom.getCharge() != 0;
    }
}
