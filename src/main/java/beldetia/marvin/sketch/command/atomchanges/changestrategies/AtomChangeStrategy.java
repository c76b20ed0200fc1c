package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * One kind of change to an atom (charge, stereo group, ...) that an atom-change command applies.
 */
public interface AtomChangeStrategy {

    /** Sets the atom's property to value; true if the atom changed. */
    boolean applyAction(MolAtom ma, int value, EditorContext context, MoleculeGraph mol);
}
