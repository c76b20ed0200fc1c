/*
 * Keeps one stateless calculator per line kind as a shared constant and hands the matching one to
 * each bond. Every calculator returns an outline meant to be filled. Selection checks the stereo
 * value at the first atom first, then the hashed flag, then the bold flag.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.stroke.ZigZagStroke;
import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Chooses the line shape of a bond from its stereo and drawing flags: plain, bold, hashed line,
 * wedge (narrow end at the first atom), hashed wedge or wavy line.
 */
public final class ShapeCalculatorSelector {

    private static final ShapeCalculatorSelector INSTANCE = new ShapeCalculatorSelector();

    /**
     * LINE takes the bond's own width; BOLD takes the configuration's bold width whatever the
     * bond.
     */
    private static final ShapeCalculator LINE = (b, c, p, q) -> stroke(c.getLineWidth(b), p, q);
    private static final ShapeCalculator BOLD = (b, c, p, q) -> stroke(c.getBoldLineWidth(), p, q);
    private static final ShapeCalculator WEDGE = (b, c, p, q) -> wedge(c, p, q);
    private static final ShapeCalculator HASHED_WEDGE = (b, c, p, q) -> hashes(c, b, p, q, true);
    private static final ShapeCalculator HASHED_LINE = (b, c, p, q) -> hashes(c, b, p, q, false);
    private static final ShapeCalculator WAVY = (b, c, p, q) -> new ZigZagStroke(c.getLineWidth(b),
            c.getLineSpacing(), 0.4, true).createStrokedShape(new Line2D.Double(p, q));

    private ShapeCalculatorSelector() {
    }

    public static ShapeCalculatorSelector getInstance() {
        return INSTANCE;
    }

    public ShapeCalculator selectCalculatorFor(MolBond bond) {
        // Stereo is read at the first atom, and because it is tested first a wavy or wedge bond
        // that is also hashed or bold keeps its stereo shape.
        int stereo = bond.getStereo1(bond.getAtom1());
        if (stereo == StereoConstants.WAVY) {
            return WAVY;
        } else if (stereo == StereoConstants.UP) {
            return WEDGE;
        } else if (stereo == StereoConstants.DOWN) {
            return HASHED_WEDGE;
        } else if (bond.isHashed()) {
            return HASHED_LINE;
        } else if (bond.isBold()) {
            return BOLD;
        }
        return LINE;
    }

    private static Shape stroke(double width, Point2D p, Point2D q) {
        return new BasicStroke((float) width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(new Line2D.Double(p, q));
    }

    /**
     * Triangle with its apex at p and a base of the full stereo width centred on q, perpendicular
     * to the bond.
     */
    private static Shape wedge(BondConfigurer c, Point2D p, Point2D q) {
        double[] n = normal(p, q, c.getStereoLineWidth() / 2);
        GeneralPath path = new GeneralPath();
        path.moveTo(p.getX(), p.getY());
        path.lineTo(q.getX() + n[0], q.getY() + n[1]);
        path.lineTo(q.getX() - n[0], q.getY() - n[1]);
        path.closePath();
        return path;
    }

    /** Cross strokes along the bond, widening towards the second point for a hashed wedge. */
    private static Shape hashes(BondConfigurer c, MolBond b, Point2D p, Point2D q, boolean widening) {
        double len = p.distance(q);
        double w = c.getLineWidth(b);
        // At least 3 intervals, else one per three line widths; the loop runs count + 1 times, so
        // length 60 and width 2 give 10 intervals and 11 strokes at t = 0, 0.1, ..., 1.
        int count = Math.max(3, (int) (len / (3 * w)));
        Area area = new Area();
        for (int i = 0; i <= count; i++) {
            double t = (double) i / count;
            // For a wedge the half-length grows with t to half the stereo width, floored at 10
            // percent so the stroke at p keeps some length; a hashed line uses half the spacing
            // throughout.
            double half = widening ? c.getStereoLineWidth() / 2 * Math.max(t, 0.1) : c.getLineSpacing() / 2;
            double[] n = normal(p, q, half);
            double x = p.getX() + t * (q.getX() - p.getX());
            double y = p.getY() + t * (q.getY() - p.getY());
            area.add(new Area(stroke(w, new Point2D.Double(x + n[0], y + n[1]), new Point2D.Double(x - n[0], y - n[1]))));
        }
        return area;
    }

    private static double[] normal(Point2D p, Point2D q, double length) {
        double dx = q.getX() - p.getX();
        double dy = q.getY() - p.getY();
        double r = Math.hypot(dx, dy);
        // A zero-length segment gives a zero normal, so shapes collapse instead of dividing by
        // zero.
        return r == 0 ? new double[] {0, 0} : new double[] {-dy / r * length, dx / r * length};
    }
}
