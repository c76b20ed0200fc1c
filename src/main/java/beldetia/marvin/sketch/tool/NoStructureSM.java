/*
 * Places a NoStructure object where the mouse button is released. Pointer moves and drags record
 * the pointer position, and paintTemps1 draws a grey bold "No Structure" preview there. Release
 * creates the object at the editor's pointer position, makes it the pointed object, re-checks the
 * reaction, historizes and reports change type 1. There are no hit collectors, so hit detection
 * never points at anything in this mode.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.DPoint3;
import beldetia.struc.NoStructure;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * Mode for creating NoStructure objects
 */
public class NoStructureSM extends SketchMode {

    private static final long serialVersionUID = 1L;

    /**
     * Pointer position in the coordinates that paintTemps1 maps to screen with the painter
     * transformations. It starts at the pointer position when the mode is built.
     */
    private DPoint3 location;


    public NoStructureSM(final MolEditor editor, final ToolOwner owner) {
        super(editor, owner);
        location = editor.getPointerPos();
    }


    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        // An empty array means nothing is hit-tested under this tool.
        return new TargetCollector[0];
    }


    @Override
    public boolean containedObjectEquals(final EditorTool o) {
        // Only the very same instance counts as equal.
        return o == this;
    }


    @Override
    public int buttonDown(final boolean dblClick, final int mod, final MouseEvent ev) {
        return 0;
    }


    @Override
    public int buttonUp(final int mod, final boolean doHist, final MouseEvent ev) {
        // The editor's current pointer position is used rather than the cached location, although
        // both normally match after the last move.
        final NoStructure newNoStructure = NoStructure.createInDocumentAt(getEditor().getPointerPos(), getEditor().getDocument());
        getEditor().setPointedObject(new NoStructurePO(newNoStructure));
        // The contained molecule's reaction is fixed, honouring the painter's automatic-reaction
        // setting.
        ReactionEditUtils.fixReaction(getEditor().getContext().getContainedMolecule(), getEditor().getPainter().getCommon().isAutomaticReactionEnabled());
        getEditor().historize(true);
        return 1;
    }


    @Override
    public boolean pointerMove(final int mod, final MouseEvent ev) {
        location = getEditor().getPointerPos();
        // Returns true on every move, so each move reports something to redraw.
        return true;
    }


    @Override
    public boolean pointerDrag(final int mod, final MouseEvent ev) {
        location = getEditor().getPointerPos();
        return true;
    }

    @Override
    public void paintTemps1(final Graphics2D g) {
        // A copy is transformed so the model-space location keeps its value.
        final DPoint3 screenLoc = new DPoint3(location);
        getEditor().getPainter().getTransformations().transform(screenLoc);
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, "\\bold{No Structure}", getEditor().getPainter().getFontSettings(g), LabelPosition.CENTER);
        TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
        // Drawn in a fixed mid grey with no background.
        graphics.paintComponent(screenLoc.toPoint2D(), g, new Color(104, 104, 104), null);
    }


}
