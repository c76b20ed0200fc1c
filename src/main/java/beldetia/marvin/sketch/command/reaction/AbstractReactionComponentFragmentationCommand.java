/*
 * Base for commands that edit a reaction using the current selection. The subclass changes the
 * reaction through the selection graph. The selection graph is then emptied, the reaction rebuilt
 * and an undo step recorded, all while the contained molecule is locked.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

public abstract class AbstractReactionComponentFragmentationCommand extends DefaultRunnableSketchCommand {

    private final boolean automaticReactionCalculation;

    public AbstractReactionComponentFragmentationCommand(boolean automaticReactionCalculation) {
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            RxnMolecule rxmol = RxnMolecule.getReaction(mol);
            if (rxmol != null) {
                MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
                handleReaction(sel, rxmol);
                // An R-group molecule gets the edited reaction set back as its root.
                if (mol instanceof RgMolecule) {
                    ((RgMolecule) mol).setRoot(rxmol);
                }
                sel.removeAll();
            }
            // The rebuild, unselect and undo step also run when the molecule holds no reaction.
            ReactionEditUtils.fixReaction(context.getContainedMolecule(), automaticReactionCalculation);
            context.unselect();
            doHistorize(context);
        }
    }

    /**
     * Receives the selection's main graph and the reaction found in the contained molecule.
     */
    protected abstract void handleReaction(MoleculeGraph mol, RxnMolecule rxmol);

}
