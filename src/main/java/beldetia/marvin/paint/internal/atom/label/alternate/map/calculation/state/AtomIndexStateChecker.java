package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

import beldetia.marvin.paint.internal.atom.label.StateChecker;
import beldetia.struc.MolAtom;

/**
 * Tells whether atom indices (numbering) are shown.
 */
public class AtomIndexStateChecker implements StateChecker {

    private final int atomNumberingType;

    /** @param atomNumberingType 0: none, 1: atom indices, 2: IUPAC numbering */
    public AtomIndexStateChecker(int atomNumberingType) {
        this.atomNumberingType = atomNumberingType;
    }

    @Override
    public boolean isVisibleFor(MolAtom atom) {
        // Any non-zero type shows numbers, including values other than 1 and 2; an atom that check
        // matches never gets one.
        return atomNumberingType != 0 && !check(atom);
    }

    /** Whether the atom is one that never gets a number or a map label: an R-group attachment point (atno 138). */
    public static boolean check(MolAtom atom) {
        return atom.getAtno() == 138;
    }
}
