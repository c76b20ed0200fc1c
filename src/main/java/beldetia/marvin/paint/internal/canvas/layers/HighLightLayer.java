/*
 * Paints transient editor highlights over the canvas: the marker of the pointed object, wide lines
 * between atoms that would join when a fragment is dropped, and discs on atoms with valence
 * errors. The context, transformations, common settings and tool are injected through the with-
 * methods and must be set before painting; currentTool is dereferenced without a null check when
 * join points are drawn. Everything is drawn on a copy of the given graphics, in this order, so
 * later highlights sit on top of earlier ones.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import com.beldetia.marvin.editor.model.MoleculeWrapper;
import com.beldetia.marvin.editor.molecule.fusion.MolJoin;
import com.beldetia.marvin.editor.molecule.fusion.MolJoinBuilder;
import com.beldetia.marvin.editor.molecule.fusion.filter.JoinPointFilter;
import com.beldetia.marvin.editor.molecule.fusion.filter.OwnMultiCenterFilter;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

public class HighLightLayer implements Layer {
    private EditorContext context;
    private MolPainterTransformations transformations;
    private EditorTool currentTool;
    private MolPainterCommon common;

    @Override
    public void paintToGraphics(Graphics2D g, PaintSettings settings) {
        // The copy keeps color and stroke changes away from the caller's graphics; it is disposed
        // at the end.
        Graphics2D graphics = (Graphics2D) g.create();
        // The color set here is only what the pointed-object marker receives; the join and
        // valence-error highlights set their own colors.
        setSelectionColor(settings, graphics);
        PointedObject po = context.getPointedObject();
        if (po != null) {
            po.paintMarker(graphics, common, transformations, context.getDocument());
        }
        highlightJoinPoints(graphics);
        highlightValanceError(graphics);
        graphics.dispose();
    }


    private void highlightValanceError(Graphics2D graphics) {
        // Java's precedence makes this (valence errors visible and errors visible) or valence
        // errors visible in view, so the view flag alone is enough to enable the discs.
        boolean valenceErrorShowEnabled = common.isValenceErrorVisible() && common.isErrorVisible() || common.isValenceErrorVisibleInView();
        if (valenceErrorShowEnabled) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(HighlightDisplayConstants.VALENCE_ERROR_COLOR);
            for (MolAtom atom : context.getDocument().getMainMoleculeGraph().getAtomArray()) {
                // An Sgroup atom reports the valence state of its whole Sgroup graph rather than
                // its own.
                boolean atomHasValenceError = atom instanceof SgroupAtom ? ((SgroupAtom) atom).getSgroup().getSgroupGraph().hasValenceError() : atom.hasValenceError();
                if (atomHasValenceError) {
                    Point2D atomLocation = transformations.transform(atom.getLocation());
                    // The radius scales with the view, so the disc keeps its size relative to the
                    // molecule; at scale 20 the radius is about 10.3 px and the disc about 20.5 px
                    // wide, centered on the atom's screen point.
                    double r = 0.5133333333333333 * transformations.getTransformScale();
                    g.fill(new Ellipse2D.Double(atomLocation.getX() - r, atomLocation.getY() - r, 2 * r, 2 * r));
                }
            }
            g.dispose();
        }
    }

    private void highlightJoinPoints(Graphics2D graphics) {
        // Join points are shown only while the selector is active or the tool points at nothing;
        // both the current fragment and the piece can be highlighted in the same paint.
        if ((currentTool.isSelector() || currentTool.getPointedObject(transformations) == null)) {
            if (currentTool.getCurrentFragment() != null) {
                highlightForFragment(graphics, currentTool.getCurrentFragment().getMainMoleculeGraph());
            }
            if (currentTool.getPiece() != null) {
                highlightForFragment(graphics, currentTool.getPiece());
            }
        }
    }

    private void highlightForFragment(Graphics2D graphics, MoleculeGraph frag) {
        MoleculeWrapper wrapped = new MoleculeWrapper(frag);
        // A fragment the wrapper reports as a simple bond gets no join highlight.
        if (wrapped.isSimpleBond()) {
            return;
        }
        // A rotation center is passed to the join only when the move mode equals 2 or fragment
        // rotation is enabled; otherwise it is null.
        MolAtom joint = currentTool.getMoveMode() == 2 || currentTool.isCurrentFragmentRotationEnabled() ? currentTool.getJointAtom() : null;
        MolJoinBuilder builder = MolJoin.builder().setHostMolecule(context.getContainedMolecule()).setGuestMolecule(frag)
                .setStickDistance(context.getStickDistance()).setMergeDistance(context.getMergeDistance()).setRotationCenter(joint)
                .setViewTranformation(transformations.getViewTransform());
        MolJoin j = builder.createMolJoin();
        // The same filter, built on the host molecule, is applied to both the primary and
        // secondary join points.
        OwnMultiCenterFilter filter = new OwnMultiCenterFilter(context.getContainedMolecule());
        graphics.setColor(HighlightDisplayConstants.MERGE_JOIN_COLOR);
        highlightAtomPairs(graphics, j.getPrimaryJoinPoints(new JoinPointFilter[]{filter}));
        highlightAtomPairs(graphics, j.getSecondaryJoinPoints(new JoinPointFilter[]{filter}));
    }

    private void highlightAtomPairs(Graphics2D graphics, List<MolAtom> joinPoints) {
        if (joinPoints != null) {
            // The list is read as consecutive atom pairs, and a trailing odd element is skipped.
            // For size 5 this draws pairs (0,1) and (2,3) and ignores index 4.
            for (int i = 0; i < joinPoints.size() - 1; i += 2) {
                MolAtom a1 = joinPoints.get(i);
                MolAtom a2 = joinPoints.get(i + 1);
                drawJoinAxis(graphics, a1, a2, 0.25666666666666665);
            }
        }
    }

    /**
     * Draws the highlight for live-join. a join is drawn as a wide line
     * between two atoms
     *
     * @param graphics the graphics object where the draw is executed
     * @param a1       the first atom of the join
     * @param a2       the second atom of the join
     * @param r        the atom radius. This is used to set the wideness of the line
     */
    private void drawJoinAxis(Graphics2D graphics, MolAtom a1, MolAtom a2, double r) {
        Stroke oldStroke = graphics.getStroke();
        // The width is twice the radius times the view scale; with r 0.2567 at scale 20 the line
        // is about 10.3 px wide, and its round caps cover both atoms.
        final float strokeWidth = (float) (2 * r * transformations.getTransformScale());
        graphics.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Point2D a1Location = transformations.transform(a1.getLocation());
        Point2D a2Location = transformations.transform(a2.getLocation());
        graphics.draw(new Line2D.Double(a1Location, a2Location));
        // Restoring the stroke keeps the wide pen from leaking into the next pair or into the
        // valence-error discs drawn later on the same graphics.
        graphics.setStroke(oldStroke);
    }

    /**
     * Picks one of four colors depending on whether the background is light and whether the tool
     * is a rubber; a null tool counts as not a rubber.
     */
    private void setSelectionColor(PaintSettings settings, Graphics2D graphics) {
        if (ColorCollection.isLight(settings.getColors().getBackground())) {
            if (currentTool != null && currentTool.isRubber()) {
                graphics.setColor(HighlightDisplayConstants.LIGHTBG_RUBBER_COLOR);
            } else {
                graphics.setColor(HighlightDisplayConstants.LIGHTBG_HIT_COLOR);
            }
        } else {
            if (currentTool != null && currentTool.isRubber()) {
                graphics.setColor(HighlightDisplayConstants.DARKBG_RUBBER_COLOR);
            } else {
                graphics.setColor(HighlightDisplayConstants.DARKBG_HIT_COLOR);
            }
        }
    }

    public HighLightLayer withEditorContext(EditorContext context) {
        this.context = context;

        return this;
    }

    public HighLightLayer withTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;

        return this;
    }

    public HighLightLayer withCommon(MolPainterCommon common) {
        this.common = common;

        return this;
    }

    public HighLightLayer withTool(EditorTool currentTool) {
        this.currentTool = currentTool;

        return this;
    }

}
