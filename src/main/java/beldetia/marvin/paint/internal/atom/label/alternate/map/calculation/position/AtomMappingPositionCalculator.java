/*
 * Computes the screen centre of an atom's map or index label. The atom is first taken to the
 * screen. The label is then pushed out along the provider's angle by half the larger side of the
 * atom label, plus half the larger side of the text, plus the scaled bold bond width.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Places an atom's map or index label outside the atom label, in the direction the angle provider gives.
 */
public class AtomMappingPositionCalculator implements LabelPositionCalculator {

    private final AtomMappingPainterContext context;
    private final AtomMappingAngleProvider angleProvider;

    public AtomMappingPositionCalculator(AtomMappingPainterContext context, AtomMappingAngleProvider angleProvider) {
        this.context = context;
        this.angleProvider = angleProvider;
    }

    /** The screen centre of the label. */
    @Override
    public Point2D getPosition(LabelingSubject subject) {
        // The transform works in place, so it runs on a new point.
        DPoint3 p = new DPoint3(subject.getLocation());
        context.getTransformation().transform(p);
        Rectangle2D area = context.getAtomLabelArea().getBounds2D();
        Rectangle2D text = context.getLabelTextBounds();
        double d = Math.max(area.getWidth(), area.getHeight()) / 2 + Math.max(text.getWidth(), text.getHeight()) / 2
                + context.getScaledBoldBondWidth();
        double angle = angleProvider.getAngle();
        // The angle is y-up while the screen is y-down, hence the minus on the sine: an angle of
        // pi/2 puts the label d pixels above the atom.
        return new Point2D.Double(p.x + d * Math.cos(angle), p.y - d * Math.sin(angle));
    }
}
