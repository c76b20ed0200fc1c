/*
 * Rebuilds a reaction so that components holding a selected atom become one merged component,
 * while unselected components keep their type and order. The merged component takes the place and
 * type of the first selected one met. isSelected decides which components count and is shared with
 * the split command.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * Makes the reaction components that hold selected atoms one component (on the side of the first of them).
 */
public class MergeReactionComponentsCommand extends AbstractReactionComponentFragmentationCommand {

    public MergeReactionComponentsCommand(boolean automaticReactionCalculation) {
        super(automaticReactionCalculation);
    }

    @Override
    protected void handleReaction(MoleculeGraph sel, RxnMolecule rxmol) {
        RxnMolecule fresh = new RxnMolecule();
        Molecule merged = null;
        for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.AGENTS; type++) {
            for (int i = 0; i < rxmol.getComponentCount(type); i++) {
                Molecule c = rxmol.getComponent(type, i);
                Molecule copy = c.cloneMolecule();
                if (!isSelected(c, sel)) {
                    fresh.addComponent(copy, type);
                } else if (merged == null) {
                    merged = copy;
                    fresh.addComponent(merged, type);
                } else {
                    // A later selected component is fused into the first even across types: a
                    // selected reactant followed by a selected product leaves one reactant holding
                    // both.
                    merged.fuse(copy);
                }
            }
        }
        fresh.setReactionArrow(rxmol.getReactionArrow());
        fresh.setName(rxmol.getName());
        fresh.clonecopy(rxmol);
    }

    /**
     * True at the first atom found in sel, so a component with no atoms is never selected.
     */
    static boolean isSelected(Molecule component, MoleculeGraph sel) {
        for (int i = 0; i < component.getAtomCount(); i++) {
            if (sel.indexOf(component.getAtom(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
