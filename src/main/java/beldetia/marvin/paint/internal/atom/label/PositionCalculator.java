package beldetia.marvin.paint.internal.atom.label;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.stream.Collectors;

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

    /**
     * The screen bounds of the numbers of an atom's free attachment points, set beside the atom
     * (at its screen point {@code atomPoint}) on the side away from its bonds.
     */
    public static Rectangle2D calcSgroupAttachmentBounds(LabelingSubject atom, List<Integer> attachmentPoints,
            DPoint3 atomPoint, CTransform3D transformMatrix, double scale, FontSettings fontSettings) {
        String text = attachmentPoints.stream().map(String::valueOf).collect(Collectors.joining(","));
        Rectangle2D t = fontSettings.getBounds(text, FontType.Normal);
        DPoint3 p = atom.getPlacementForAttach(atomPoint, transformMatrix, scale);
        return new Rectangle2D.Double(p.x - t.getWidth() / 2, p.y - t.getHeight() / 2, t.getWidth(), t.getHeight());
    }
}
