/*
 * Places a reaction plus sign at the given point in the contained molecule's document. It then
 * rebuilds the reaction and records an undo step each time execute runs.
 */
package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MReactionSign;

public class AddReactionPlusCommand extends DefaultRunnableSketchCommand {

    private final DPoint3 whereTo;
    private final boolean automaticReactionCalculation;

    public AddReactionPlusCommand(DPoint3 whereTo, boolean automaticReactionCalculation) {
        this.whereTo = whereTo;
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        mol.getDocument().addObject(new MReactionSign(whereTo));
        // The sign is added first, so the reaction fix sees it among the document's objects.
        ReactionEditUtils.fixReaction(mol, automaticReactionCalculation);
        doHistorize(context);
    }
}
