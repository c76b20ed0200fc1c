/*
 * Builds one filled area for a double, dashed double, triple or crossed bond in the constructor,
 * and later only paints it and reports its bounds. The constructor gets the two screen endpoints,
 * then places the lines by style and, for plain and dashed doubles, by the alignment the bond's
 * visible labels give. Each line goes through add, which moves and shortens the endpoints with
 * offset and turns them into a stroked outline with line. The outline is then united into the
 * shared area.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.EndpointCalculator;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A bond drawn as two or three parallel lines (double, triple, aromatic and query bonds), some of
 * them dashed, or as two crossed lines (a double bond of unknown cis/trans configuration).
 */
public class ParallelLinesBond implements BondRepresentation {

    /** How the lines of a bond are drawn. */
    public enum Style { DOUBLE, DOUBLE_DASHED, TRIPLE, CROSSED }

    /**
     * Fraction of the bond length cut from each end of the inner line of a side-aligned double
     * bond; 0.15 keeps the middle 70 percent.
     */
    private static final double INNER_LINE_SHORTENING = 0.15;

    /**
     * Union of every stroked line; paint and getBounds read it, so it must be complete when the
     * constructor returns.
     */
    private final Area area = new Area();

    public ParallelLinesBond(MolBond bond, BondConfigurer config, EndpointCalculator endpoints, Style style) {
        Point2D[] p = endpoints.getEndPoints(bond, config);
        double width = config.getLineWidth(bond);
        double s = config.getLineSpacing();
        // Three solid, full-length lines, at the axis and one spacing to each side; alignment
        // plays no part, hence the early return.
        if (style == Style.TRIPLE) {
            add(p[0], p[1], 0, 0, width, false);
            add(p[0], p[1], s, 0, width, false);
            add(p[0], p[1], -s, 0, width, false);
            return;
        }
        // A crossed bond is always centred, so its label visibility is not consulted.
        DoubleBondAlignment.Value alignment = style == Style.CROSSED ? DoubleBondAlignment.Value.ALIGN_CENTER
                : DoubleBondAlignment.getAlignmentOf(bond, config.isLabel1Visible(bond), config.isLabel2Visible(bond));
        boolean dashed = style == Style.DOUBLE_DASHED;
        if (style == Style.CROSSED) {
            // For a bond from (0,0) to (10,0) with s = 4, a = (0,2) and b = (10,-2), while c =
            // (0,-2) and d = (10,2), giving an X centred on the bond axis.
            Point2D a = offset(p[0], p[1], s / 2, 0, true);
            Point2D b = offset(p[0], p[1], -s / 2, 0, false);
            Point2D c = offset(p[0], p[1], -s / 2, 0, true);
            Point2D d = offset(p[0], p[1], s / 2, 0, false);
            area.add(line(a, b, width, false));
            area.add(line(c, d, width, false));
        } else if (alignment == DoubleBondAlignment.Value.ALIGN_CENTER) {
            // Centred double: two full-length lines half a spacing each side; only the -s/2 line
            // is dashed for DOUBLE_DASHED.
            add(p[0], p[1], s / 2, 0, width, false);
            add(p[0], p[1], -s / 2, 0, width, dashed);
        } else {
            // Side-aligned double: a solid line on the axis plus a shortened inner line a whole
            // spacing to the +normal side (left) or the other side.
            double side = alignment == DoubleBondAlignment.Value.ALIGN_LEFT ? s : -s;
            add(p[0], p[1], 0, 0, width, false);
            add(p[0], p[1], side, INNER_LINE_SHORTENING, width, dashed);
        }
    }

    /** Adds the line from p to q moved sideways by d (screen +90 degrees) and shortened at both ends by the fraction f. */
    private void add(Point2D p, Point2D q, double d, double f, double width, boolean dashed) {
        area.add(line(offset(p, q, d, f, true), offset(p, q, d, f, false), width, dashed));
    }

    /**
     * Point at fraction t along p to q plus the unit normal (-dy, dx)/r scaled by d; for p =
     * (0,0), q = (10,0), d = 3, f = 0.15 the start is (1.5,3) and the end (8.5,3). A zero-length
     * bond returns p itself.
     */
    private static Point2D offset(Point2D p, Point2D q, double d, double f, boolean start) {
        double dx = q.getX() - p.getX();
        double dy = q.getY() - p.getY();
        double r = Math.hypot(dx, dy);
        if (r == 0) {
            return p;
        }
        double nx = -dy / r * d;
        double ny = dx / r * d;
        double t = start ? f : 1 - f;
        return new Point2D.Double(p.getX() + t * dx + nx, p.getY() + t * dy + ny);
    }

    private static Area line(Point2D a, Point2D b, double width, boolean dashed) {
        // Dashed lines use butt caps with dash and gap each three line widths; solid lines get
        // round caps.
        BasicStroke stroke = dashed
                ? new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                        new float[] {(float) (3 * width), (float) (3 * width)}, 0f)
                : new BasicStroke((float) width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Shape s = stroke.createStrokedShape(new Line2D.Double(a, b));
        return new Area(s);
    }

    @Override
    public void paint(Graphics2D g) {
        g.fill(area);
    }

    @Override
    public Rectangle2D getBounds() {
        return area.getBounds2D();
    }
}
