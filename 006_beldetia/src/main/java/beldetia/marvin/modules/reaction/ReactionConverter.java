package beldetia.marvin.modules.reaction;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;

/**
 * Turns a drawing into a reaction: the fragments left of the reaction arrow become reactants, those right of it
 * products.
 */
public final class ReactionConverter {

    private ReactionConverter() {
    }

    /**
     * The reaction that the molecule's document draws with its arrow, or the molecule itself if it is a reaction
     * already or its document has no arrow.
     */
    public static Molecule convertToReaction(Molecule mol) {
        MDocument doc = mol.getDocument();
        if (mol instanceof RxnMolecule || doc == null) {
            return mol;
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MRArrow) {
                RxnMolecule rxn = RxnMolecule.createReaction(mol, (MRArrow) o, ((MRArrow) o).getType());
                rxn.setName(mol.getName());
                return rxn;
            }
        }
        return mol;
    }
}
