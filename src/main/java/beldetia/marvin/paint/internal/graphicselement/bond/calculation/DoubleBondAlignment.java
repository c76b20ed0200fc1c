package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Where the second line of a double bond goes: to the side where the other bonds of its atoms
 * (a ring's inside) lie, or both lines centred on the bond axis.
 */
public final class DoubleBondAlignment {

    /**
     * LEFT and RIGHT put the second line on the +90 or -90 degree side of the screen direction
     * atom1 to atom2 (screen y pointing down), CENTER puts both lines beside the axis.
     */
    public enum Value { ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER }

    private DoubleBondAlignment() {
    }

    /** The alignment from the molecule coordinates (y up), drawn on a screen with y down. */
    public static Value getAlignmentOf(MolBond bond, boolean label1Visible, boolean label2Visible) {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        // The bonds of each atom other than this one.
        int n1 = a1.getBondCount() - 1;
        int n2 = a2.getBondCount() - 1;
        // Centred when a terminal end carries a label, or when both ends are terminal.
        if ((n1 == 0 && label1Visible) || (n2 == 0 && label2Visible) || (n1 == 0 && n2 == 0)) {
            return Value.ALIGN_CENTER;
        }
        double dx = a2.getX() - a1.getX();
        double dy = a2.getY() - a1.getY();
        // Both atoms are measured against the same atom1-to-atom2 direction, so their votes mean
        // the same side. Each other ligand adds +1, -1 or 0.
        double side = side(a1, a2, dx, dy) + side(a2, a1, dx, dy);
        // A tie, such as one ligand on each side, centres the lines.
        if (Math.abs(side) < 1e-6) {
            return Value.ALIGN_CENTER;
        }
        // the molecule's +90 degree side is the screen's -90 degree side
        return side > 0 ? Value.ALIGN_RIGHT : Value.ALIGN_LEFT;
    }

    private static double side(MolAtom a, MolAtom other, double dx, double dy) {
        double s = 0;
        for (MolAtom l : a.getLigands()) {
            if (l != other) {
                // The cross product is positive for a ligand on the counter-clockwise side of the
                // bond direction in y-up coordinates.
                double cross = dx * (l.getY() - a.getY()) - dy * (l.getX() - a.getX());
                s += Math.signum(cross);
            }
        }
        return s;
    }
}
