/*
 * Places an atom's CIP label beside it. The bond weights give the free direction, with -pi/4 for
 * an atom without ligands. The label centre sits outside the atom label along that direction. The
 * size is always measured on "(R)", so every CIP label gets the same box, and the positioned area
 * is that box around the centre.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.StereoContext;
import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Places an atom's CIP label ("(R)", "(S)", ...) on the free side of the atom, outside its label.
 */
public class StereoPainterAtomLabelPositionCalculator extends PositionCalculator {

    private static final String MEASURE_TEXT = "(R)";

    private final StereoContext context;

    public StereoPainterAtomLabelPositionCalculator(StereoContext context) {
        super(context);
        this.context = context;
        // Wraps the bare atom so the base class computes bond weights through the context's view
        // transform and scale.
        setAtomAndCalculateBondWeights(new LabelingSubject(context.getAtom()));
    }

    public MolPainterTransformations getTransformations() {
        return context.getTransformations();
    }

    @Override
    public double getAngle() {
        double[] w = getBondWeights();
        // Without ligands the weights are zero, so a fixed lower-right angle replaces atan2(0, 0).
        return getAtom().getLigands().length == 0 ? -Math.PI / 4 : Math.atan2(w[1], w[0]);
    }

    /** The screen centre of the label. */
    @Override
    public Point2D getPosition() {
        DPoint3 p = new DPoint3(context.getAtom().getLocation());
        context.getTransformations().transform(p);
        Rectangle2D text = context.getFontBounds(MEASURE_TEXT);
        Rectangle2D label = context.getAtomLabelArea().getBounds2D();
        // For example, a 20x14 atom label and 24x10 text give 10 + 0.6 * 24 = 24.4 pixels.
        double d = Math.max(label.getWidth(), label.getHeight()) / 2 + Math.max(text.getWidth(), text.getHeight()) * 0.6;
        double angle = getAngle();
        // The sine is negated because the angle is y-up and the screen is y-down.
        return new Point2D.Double(p.x + d * Math.cos(angle), p.y - d * Math.sin(angle));
    }

    @Override
    public Area getPositionedArea() {
        return new Area(getAlignedRectangle());
    }

    /** The label's screen rectangle, centred on its position. */
    public Rectangle2D getAlignedRectangle() {
        // The position is recomputed on each call, so the rectangle follows any change in the atom
        // or its label.
        Point2D c = getPosition();
        Rectangle2D text = context.getFontBounds(MEASURE_TEXT);
        return new Rectangle2D.Double(c.getX() - text.getWidth() / 2, c.getY() - text.getHeight() / 2,
                text.getWidth(), text.getHeight());
    }
}
