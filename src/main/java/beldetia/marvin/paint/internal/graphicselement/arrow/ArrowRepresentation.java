/*
 * Builds the outline of an arrow from the first and last points of the polyline only, in the
 * screen units of a transform: widths and head sizes are molecule lengths times the absolute
 * scale. The shape depends on the reaction arrow type, or on being an electron flow, and is put
 * together by adding stroked lines and filled heads into one Area. Small helpers give unit
 * directions, their normals and shifted points; a zero-length arrow points along +x.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.Arrays;
import java.util.List;

/**
 * The graphics of an arrow: a reaction arrow (plain, equilibrium, resonance, retrosynthetic), an
 * electron flow arrow (curved, with a full or half head) or an arrow-headed polyline.
 */
public class ArrowRepresentation {

    /** Line width and head size in molecule length units. */
    private static final double LINE_WIDTH = 0.04;
    private static final double HEAD_LENGTH = 0.3;
    private static final double HEAD_HALF_WIDTH = 0.12;
    /**
     * Each of the two parallel lines of an equilibrium or retrosynthetic arrow is shifted this far
     * from the axis, so they lie twice this apart.
     */
    private static final double EQUILIBRIUM_GAP = 0.08;

    private final MPolyline arrow;

    ArrowRepresentation(MPolyline arrow) {
        this.arrow = arrow;
    }

    public MObject getMObject() {
        return arrow;
    }

    public Color getColor() {
        return arrow.getLineColor();
    }

    /** The label shown under the arrow (reaction conditions are separate text boxes): none. */
    public String getLabel() {
        return "";
    }

    /** Whether the arrow has a tail and a head point, so it can split a drawing into a reaction. */
    public boolean hasStartAndEndPoint() {
        // A single-point arrow fails this, since its tail and head would be the same point.
        return arrow.getPointCount() >= 2;
    }

    /** Reaction arrows make a reaction of the molecules around them. */
    public boolean isAvailableForReaction() {
        return arrow instanceof MRArrow;
    }

    /** Screen points: tail, head and the middle. */
    public List<Point2D> getControlPoints() {
        CTransform3D t = new CTransform3D();
        DPoint3 a = tail(t);
        DPoint3 b = head(t);
        return Arrays.asList(a.toPoint2D(), b.toPoint2D(), new Point2D.Double((a.x + b.x) / 2, (a.y + b.y) / 2));
    }

    /** The filled outline of the arrow on the screen of the transform. */
    public Shape getShape(CTransform3D t) {
        DPoint3 a = tail(t);
        DPoint3 b = head(t);
        double s = Math.abs(t.getScale());
        // Width never drops below one pixel: at scale 20 the line is max(1, 0.8) = 1 px, the head
        // 6 px long and 4.8 px wide.
        double w = Math.max(1, LINE_WIDTH * s);
        double hl = HEAD_LENGTH * s;
        double hw = HEAD_HALF_WIDTH * s;
        // Polylines that are not reaction arrows take the default type, so they fall to the
        // electron flow or the plain branch.
        int type = arrow instanceof MRArrow ? ((MRArrow) arrow).getType() : MRArrow.DEFAULT;
        Area area = new Area();
        if (type == MRArrow.EQUILIBRIUM) {
            double g = EQUILIBRIUM_GAP * s;
            double[] n = unitNormal(a, b);
            // The upper line runs tail to head and the lower head to tail; since halfHead's barb
            // side follows the direction, both barbs land on the outer side.
            DPoint3 a1 = shift(a, n, g), b1 = shift(b, n, g), a2 = shift(a, n, -g), b2 = shift(b, n, -g);
            area.add(line(a1, b1, hl, w));
            area.add(halfHead(a1, b1, hl, hw, 1));
            area.add(line(b2, a2, hl, w));
            area.add(halfHead(b2, a2, hl, hw, 1));
        } else if (type == MRArrow.RETROSYNTHETIC) {
            double g = EQUILIBRIUM_GAP * s;
            double[] n = unitNormal(a, b);
            // Back 0 runs both lines to full length; the head is an open V, stroked rather than
            // filled, with arms at twice the normal half width and its apex one line width past
            // the head point.
            area.add(line(shift(a, n, g), shift(b, n, g), 0, w));
            area.add(line(shift(a, n, -g), shift(b, n, -g), 0, w));
            GeneralPath v = new GeneralPath();
            double[] u = unit(a, b);
            v.moveTo(b.x - u[0] * hl + n[0] * hw * 2, b.y - u[1] * hl + n[1] * hw * 2);
            v.lineTo(b.x + u[0] * w, b.y + u[1] * w);
            v.lineTo(b.x - u[0] * hl - n[0] * hw * 2, b.y - u[1] * hl - n[1] * hw * 2);
            area.add(new Area(new BasicStroke((float) w).createStrokedShape(v)));
        } else if (arrow instanceof MEFlow) {
            double[] n = unitNormal(a, b);
            // The curve bows to the normal side by a third of the tail-to-head distance, through a
            // control point off the midpoint.
            double bend = a.distance2D(b) / 3;
            Point2D c = new Point2D.Double((a.x + b.x) / 2 + n[0] * bend, (a.y + b.y) / 2 + n[1] * bend);
            area.add(new Area(new BasicStroke((float) w).createStrokedShape(
                    new QuadCurve2D.Double(a.x, a.y, c.getX(), c.getY(), b.x, b.y))));
            // The head is aimed from the control point, the direction of a quadratic curve at its
            // end, so it follows the bend.
            DPoint3 from = new DPoint3(c.getX(), c.getY(), 0);
            // a half head (flags 2 or 4) moves one electron
            area.add((arrow.getArrowFlags(1) & 6) != 0 ? halfHead(from, b, hl, hw, 1) : head(from, b, hl, hw));
        } else {
            area.add(line(a, b, hl, w));
            area.add(head(a, b, hl, hw));
            if (type == MRArrow.RESONANCE) {
                // The reversed head puts a second tip on the tail.
                area.add(head(b, a, hl, hw));
            }
        }
        return area;
    }

    /** No second shape. */
    public Shape getOptionalShape(CTransform3D t) {
        return new Path2D.Double();
    }

    public Paint getOptionalShapeColor() {
        return getColor() != null ? getColor() : Color.black;
    }

    private DPoint3 tail(CTransform3D t) {
        return arrow.getPoint(0).getLocation(t);
    }

    private DPoint3 head(CTransform3D t) {
        return arrow.getPoint(arrow.getPointCount() - 1).getLocation(t);
    }

    /** The line from a to b, stopping short of b by {@code back}. */
    private static Area line(DPoint3 a, DPoint3 b, double back, double w) {
        double[] u = unit(a, b);
        // Stopping 0.8 of the head length short ends the line inside the head, past its base: 100
        // px long with a 6 px head, the line runs 95.2 px while the base sits at 94.
        double len = Math.max(0, a.distance2D(b) - back * 0.8);
        GeneralPath p = new GeneralPath();
        p.moveTo(a.x, a.y);
        p.lineTo(a.x + u[0] * len, a.y + u[1] * len);
        // Butt caps keep the stroke from reaching past the line's end.
        return new Area(new BasicStroke((float) w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER).createStrokedShape(p));
    }

    private static Area head(DPoint3 a, DPoint3 b, double hl, double hw) {
        double[] u = unit(a, b);
        double[] n = {-u[1], u[0]};
        GeneralPath p = new GeneralPath();
        // A triangle with its tip at b and its base hl back along the line, hw to each side.
        p.moveTo(b.x, b.y);
        p.lineTo(b.x - u[0] * hl + n[0] * hw, b.y - u[1] * hl + n[1] * hw);
        p.lineTo(b.x - u[0] * hl - n[0] * hw, b.y - u[1] * hl - n[1] * hw);
        p.closePath();
        return new Area(p);
    }

    private static Area halfHead(DPoint3 a, DPoint3 b, double hl, double hw, int side) {
        double[] u = unit(a, b);
        // side picks which side of the line the barb takes; the other edge runs along the axis.
        double[] n = {-u[1] * side, u[0] * side};
        GeneralPath p = new GeneralPath();
        p.moveTo(b.x, b.y);
        p.lineTo(b.x - u[0] * hl + n[0] * hw, b.y - u[1] * hl + n[1] * hw);
        p.lineTo(b.x - u[0] * hl, b.y - u[1] * hl);
        p.closePath();
        return new Area(p);
    }

    private static double[] unit(DPoint3 a, DPoint3 b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double r = Math.hypot(dx, dy);
        // A zero length gives (1, 0) instead of dividing by zero, so coincident tail and head
        // still yield a finite shape.
        return r == 0 ? new double[] {1, 0} : new double[] {dx / r, dy / r};
    }

    private static double[] unitNormal(DPoint3 a, DPoint3 b) {
        double[] u = unit(a, b);
        return new double[] {-u[1], u[0]};
    }

    private static DPoint3 shift(DPoint3 p, double[] n, double d) {
        return new DPoint3(p.x + n[0] * d, p.y + n[1] * d, p.z);
    }
}
