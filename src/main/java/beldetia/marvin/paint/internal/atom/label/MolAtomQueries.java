package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Questions about the bonds around an atom that decide where its small labels fit.
 */
public class MolAtomQueries {

    private static final int STEREO_MASK = 0x30;

    private final MolAtom atom;

    public MolAtomQueries(MolAtom atom) {
        this.atom = atom;
    }

    /** Whether every bond of the atom is drawn wider than a plain line (bold or wedge). */
    public boolean hasOnlyBoldLigandsAround() {
        int n = atom.getBondCount();
        for (int i = 0; i < n; i++) {
            if (!isWide(atom.getBond(i))) {
                return false;
            }
        }
        return n > 0;
    }

    /** Whether the bond to the ligand starts wide at this atom (a wedge's wide end or a bold bond). */
    public boolean hasWiderBondStart(MolAtom ligand) {
        MolBond b = atom.getBondTo(ligand);
        return b != null && (b.isBold() || ((b.getFlags() & STEREO_MASK) != 0 && b.getAtom2() == atom));
    }

    /** Whether a ligand bond wider than a line lies within the angle (degrees) of straight up. */
    public boolean hasWiderLigandAround(double angleAsDegree) {
        for (MolAtom ligand : atom.getLigands()) {
            double a = Math.toDegrees(Math.atan2(ligand.getY() - atom.getY(), ligand.getX() - atom.getX()));
            if (Math.abs(a - 90) <= angleAsDegree && isBondWiderThanSingle(ligand)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBondWiderThanSingle(MolAtom ligand) {
        MolBond b = atom.getBondTo(ligand);
        return b != null && (isWide(b) || b.getType() > 1);
    }

    private static boolean isWide(MolBond b) {
        return b.isBold() || (b.getFlags() & STEREO_MASK) != 0;
    }
}
