/*
 * Finds where a bond line crosses the outline of a label shape. The public method walks the
 * shape's outline as straight edges, remembering the previous point and the start of the current
 * subpath. It tests each edge against the line segment with the private intersection helper. Of
 * all the crossings, it keeps the one farthest from the segment's first point.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Intersections of bond lines with label outlines.
 */
public final class BondGeometry {

    private BondGeometry() {
    }

    /**
     * The intersection of the segment with the shape's (flattened) outline that lies farthest
     * from the segment's first point, or null.
     */
    public static Point2D getFurthestIntersectionPointFromLineP1(Shape shape, Line2D line, double flatness) {
        // bestDist starts at -1 so that the first crossing is kept even when it lies exactly on
        // the first point.
        Point2D best = null;
        double bestDist = -1;
        double[] c = new double[6];
        // sx and sy hold the start of the current subpath, so SEG_CLOSE can draw its closing edge;
        // px and py hold the previous vertex.
        double sx = 0, sy = 0, px = 0, py = 0;
        // With a flatness given, the iterator yields only MOVETO, LINETO and CLOSE segments, so
        // only c[0] and c[1] are read.
        for (PathIterator it = shape.getPathIterator(null, flatness); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                sx = px = c[0];
                sy = py = c[1];
                continue;
            }
            double x = type == PathIterator.SEG_CLOSE ? sx : c[0];
            double y = type == PathIterator.SEG_CLOSE ? sy : c[1];
            Point2D p = intersection(line, px, py, x, y);
            // The comparison is strict, so when two crossings are equally far away, the earlier
            // edge's point is kept.
            if (p != null && p.distance(line.getP1()) > bestDist) {
                best = p;
                bestDist = p.distance(line.getP1());
            }
            px = x;
            py = y;
        }
        return best;
    }

    private static Point2D intersection(Line2D l, double x3, double y3, double x4, double y4) {
        double x1 = l.getX1(), y1 = l.getY1(), x2 = l.getX2(), y2 = l.getY2();
        // d is the cross product of the two direction vectors. When it is zero the segments are
        // parallel or degenerate, and even collinear overlaps count as no crossing.
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (d == 0) {
            return null;
        }
        // t is the position along l and u the position along the edge. For l from (0,0) to (2,0)
        // and an edge from (1,-1) to (1,1): d=4, t=0.5 and u=0.5, so the result is (1,0).
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
        double u = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / d;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point2D.Double(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
    }
}
