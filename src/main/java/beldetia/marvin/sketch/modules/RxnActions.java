package beldetia.marvin.sketch.modules;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Reaction actions of the editor.
 */
public final class RxnActions {

    private RxnActions() {
    }

    /**
     * Sorts the reaction's fragments anew: each fragment becomes a component of its own, a reactant if it lies left
     * of the arrow's middle, else a product.
     */
    public static void rebuildReaction(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        // A molecule with no reaction is left unchanged.
        if (rxn == null) {
            return;
        }
        // The reaction is built from cloned fragments fused into one molecule; rxn is not touched
        // until the final copy.
        Molecule all = new Molecule();
        for (Molecule f : rxn.getAllFragments()) {
            all.fuse(f.cloneMolecule());
        }
        // The arrow and its type carry over, and the fragments are sorted by their side of it.
        RxnMolecule fresh = RxnMolecule.createReaction(all, rxn.getReactionArrow(true), rxn.getReactionArrowType());
        fresh.setName(rxn.getName());
        fresh.clonecopy(rxn);
    }
}
