/*
 * Guards atom-change strategies against a null atom. The atom, value and context go to the
 * subclass hook, and the molecule graph is not passed on.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Abstract parent class for the actual {@link AtomChangeStrategy}-s
 */
public abstract class DefaultAtomChangeStrategy implements AtomChangeStrategy {

    @Override
    public boolean applyAction(MolAtom ma, int value, EditorContext context, MoleculeGraph mol) {
        if (ma != null) {
            return specificAction(ma, value, context);
        }
        return false;
    }

    /**
     * Returns whether the atom was changed; a null atom never reaches this hook.
     */
    abstract boolean specificAction(MolAtom ma, int value, EditorContext context);
}
