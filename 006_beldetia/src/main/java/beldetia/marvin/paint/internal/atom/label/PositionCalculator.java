package beldetia.marvin.paint.internal.atom.label;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * Places a small label (charge, stereo, attachment point) beside an atom, on the side where its
 * bonds leave room: the bond weights point there, scaled to half the context's scale.
 */
public abstract class PositionCalculator {

    private final PositionCalculatorContext context;
    private LabelingSubject atom;
    private double[] bondWeights;

    protected PositionCalculator(PositionCalculatorContext context) {
        this.context = context;
    }

    public abstract double getAngle();

    public abstract Point2D getPosition();

    public abstract Area getPositionedArea();

    public LabelingSubject getAtom() {
        return atom;
    }

    public double[] getBondWeights() {
        return bondWeights;
    }

    public void setAtomAndCalculateBondWeights(LabelingSubject atom) {
        this.atom = atom;
        this.bondWeights = atom.getBondWeights(context.getViewTransform(), Math.abs(context.getScale()));
    }
}
