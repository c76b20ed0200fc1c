package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.MolAtom;

/**
 * Tells whether a label of an atom is shown.
 */
public interface StateChecker {

    boolean isVisibleFor(MolAtom atom);
}
