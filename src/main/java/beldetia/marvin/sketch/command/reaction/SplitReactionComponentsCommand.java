/*
 * Rebuilds a reaction where each component holding a selected atom is replaced by the molecules
 * convertToFrags returns for a copy of it. Those molecules keep the component's type and come in
 * the returned order, while other components are copied unchanged. Selection is tested on the
 * original component with MergeReactionComponentsCommand.isSelected.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * Splits the reaction components that hold selected atoms into their fragments, each a component of its own.
 */
public class SplitReactionComponentsCommand extends AbstractReactionComponentFragmentationCommand {

    public SplitReactionComponentsCommand(boolean automaticReactionCalculation) {
        super(automaticReactionCalculation);
    }

    @Override
    protected void handleReaction(MoleculeGraph sel, RxnMolecule rxmol) {
        RxnMolecule fresh = new RxnMolecule();
        // Walks every type whose constant lies between REACTANTS and AGENTS, keeping the component
        // order within each type.
        for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.AGENTS; type++) {
            for (int i = 0; i < rxmol.getComponentCount(type); i++) {
                Molecule c = rxmol.getComponent(type, i);
                Molecule copy = c.cloneMolecule();
                if (MergeReactionComponentsCommand.isSelected(c, sel)) {
                    for (Molecule f : copy.convertToFrags()) {
                        fresh.addComponent(f, type);
                    }
                } else {
                    fresh.addComponent(copy, type);
                }
            }
        }
        fresh.setReactionArrow(rxmol.getReactionArrow());
        fresh.setName(rxmol.getName());
        fresh.clonecopy(rxmol);
    }
}
