/*
 * Adds a drawn arrow to the contained molecule's document, lets the reaction be rebuilt around it
 * and records an undo step. The command keeps a reference to the arrow that ends up in the
 * document. The reaction fix can take the added polyline out, so the reference is then re-read
 * from the reaction. getArrow returns null until execute has added an arrow.
 */
package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;

public class AddArrowCommand extends DefaultRunnableSketchCommand {

    private final ArrowRepresentation arrowRepresentation;

    private final boolean automaticReactionCalculation;

    /**
     * Null until execute adds an arrow; it may later point to the reaction's own arrow instead of
     * the added polyline.
     */
    private MPolyline arrow;

    public AddArrowCommand(ArrowRepresentation arrowRepresentation, boolean automaticReactionCalculation) {
        this.arrowRepresentation = arrowRepresentation;
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    public void execute(EditorContext context) {
        // An arrow missing either end point is not added, and no undo step is recorded.
        if (!arrowRepresentation.hasStartAndEndPoint()) {
            return;
        }
        arrow = (MPolyline)arrowRepresentation.getMObject();
        Molecule molecule = context.getContainedMolecule();
        MDocument document = molecule.getDocument();
        document.addObject(arrow);
        // The fix runs after the arrow is in the document, so the arrow is among the objects it
        // works on.
        ReactionEditUtils.fixReaction(molecule, automaticReactionCalculation);
        if (isArrowChangedDuringFix(document)) {
            fixArrowReference(document);
        }
        doHistorize(context);
    }

    private boolean isArrowChangedDuringFix(MDocument document) {
        // If added arrow is a reaction arrow, it can be removed regarding the
        // reaction fix, this way arrow reference needs to be fixed.
        return !document.contains(arrow);
    }

    private void fixArrowReference(MDocument document) {
        RxnMolecule rxn = RxnMolecule.getReaction(document.getPrimaryMolecule());
        if (rxn != null) {
            // Without a reaction, the field keeps the polyline that the fix removed.
            arrow = rxn.getReactionArrow(false);            
        }
    }

    public MPolyline getArrow() {
        return arrow;
    }
}
