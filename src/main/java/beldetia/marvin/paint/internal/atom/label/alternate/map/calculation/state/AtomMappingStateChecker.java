/*
 * Decides per atom whether its atom-map label is shown, from a global switch,
 * AtomIndexStateChecker, and the atom's map number, query label and reaction stereo value.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

import beldetia.marvin.paint.internal.atom.label.StateChecker;
import beldetia.struc.MolAtom;

public class AtomMappingStateChecker implements StateChecker {

    private boolean isAtomMappingVisible;

    public AtomMappingStateChecker(final boolean isAtomMappingVisible) {
        this.isAtomMappingVisible = isAtomMappingVisible;
    }

    @Override
    public boolean isVisibleFor(final MolAtom atom) {
        if (!isAtomMappingVisible) {
            return false;
        }

        if ( AtomIndexStateChecker.check(atom)) {
            return false;
        }

        // A map number of 0 means none; because && binds tighter than ||, a nonzero reaction
        // stereo shows the label even without a map number or with a matching query label.
        final int atomMapNumber = atom.getAtomMap();
        final boolean hasAtomMapNumber = atomMapNumber != 0;

        // Show atom mapping if it is not in the query label, or if reaction stereo is set
        return hasAtomMapNumber && !(isInQueryLabel(atom))

                || atom.getReactionStereo() != 0;
    }

    /**
     * True when the query label has a digit in its second-to-last position and a colon anywhere,
     * as in "C:12".
     */
    private boolean isInQueryLabel(final MolAtom atom) {
        final String queryLabel = atom.getQueryLabel();
        final boolean hasQueryLabel = queryLabel != null;


        return hasQueryLabel                                                                                       // has QueryLabel
                && queryLabel.length() >= 2 // it is at least 2 characters long
                && Character.isDigit(queryLabel.charAt(queryLabel.length() - 2))
                && queryLabel.lastIndexOf(':') != -1;

    }

}
