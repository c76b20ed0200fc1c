package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.struc.DPoint3;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Places an atom's charge sign: at the upper right of its label, or, for an atom drawn without a
 * label, beside the atom at the charge angle or on the side its bonds leave free.
 */
public class ChargeAtomLabelPositionCalculator extends PositionCalculator {

    /**
     * A label this size or smaller in either direction counts as no label, so the sign goes around
     * the atom point instead of at the label's corner.
     */
    private static final double LABEL_MIN_SIZE = 2;

    private final ChargeContext context;

    public ChargeAtomLabelPositionCalculator(ChargeContext context) {
        super(context);
        this.context = context;
        // Sets the atom and its bond weights once; getAngle and getPosition read them for the life
        // of this instance.
        setAtomAndCalculateBondWeights(context.getAtom());
    }

    /** The angle of the sign from the atom, in radians (molecule orientation, y up). */
    @Override
    public double getAngle() {
        LabelingSubject atom = getAtom();
        if (atom.isChargeAngleSet()) {
            return atom.getChargeAngle();
        }
        // A set charge angle wins. A lone atom takes 45 degrees, up and to the right; otherwise
        // atan2 of the bond weights gives a value in (-pi, pi].
        double[] w = getBondWeights();
        return atom.getLigands().length == 0 ? Math.PI / 4 : Math.atan2(w[1], w[0]);
    }

    /** The screen point the sign belongs to: the atom. */
    public Point2D getJoinPosition() {
        DPoint3 p = context.getTransformedAtomLocation();
        return new Point2D.Double(p.x, p.y);
    }

    /** The screen centre of the sign. */
    @Override
    public Point2D getPosition() {
        Rectangle2D label = context.getAtomLabelArea().getBounds2D();
        Rectangle2D sign = context.getChargeSignArea().getBounds2D();
        Point2D join = getJoinPosition();
        // A set charge angle overrides the corner placement even when the atom has a real label.
        if (label.getWidth() > LABEL_MIN_SIZE && label.getHeight() > LABEL_MIN_SIZE && !getAtom().isChargeAngleSet()) {
            // One pixel right of the label, a third of the sign height below its top; e.g. label
            // maxX 40, minY 10 and a 6 by 9 sign give (44, 13).
            return new Point2D.Double(label.getMaxX() + sign.getWidth() / 2 + 1, label.getMinY() + sign.getHeight() / 3);
        }
        double angle = getAngle();
        // Half the larger label side plus the sign's whole larger side; e.g. label 10 by 14 and
        // sign 6 by 9 give 7 + 9 = 16.
        double d = Math.max(label.getWidth(), label.getHeight()) / 2 + Math.max(sign.getWidth(), sign.getHeight());
        // The y term is subtracted because the angle is in molecule orientation (y up) while
        // screen y grows downward.
        return new Point2D.Double(join.getX() + d * Math.cos(angle), join.getY() - d * Math.sin(angle));
    }

    @Override
    public Area getPositionedArea() {
        Point2D p = getPosition();
        return context.getChargeSignArea().createTransformedArea(AffineTransform.getTranslateInstance(p.getX(), p.getY()));
    }
}
