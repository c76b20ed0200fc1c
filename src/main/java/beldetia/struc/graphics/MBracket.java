/*
 * Draws a pair of brackets that enclose the rectangle spanned by its two points, shaped as round
 * arcs or square hooks.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.List;

/** A pair of brackets around a rectangle given by two opposite corners. */
public class MBracket extends MPolyline {
    private static final long serialVersionUID = 1L;
    public static final int ROUND = 0, SQUARE = 1;
    /**
     * New brackets are square until setType changes them.
     */
    private int type = SQUARE;

    public MBracket(MPoint corner1, MPoint corner2, Color c) {
        super(corner1, corner2);
        setLineColor(c);
    }

    public int getType() { return type; }

    public void setType(int t) { type = t; }

    /** The left and right bracket outlines around the corners' rectangle, transformed by t. */
    public List<Shape> getShapes(CTransform3D t) {
        DPoint3 a = getPoint(0).getLocation(t), b = getPoint(1).getLocation(t);
        double x1 = Math.min(a.x, b.x), x2 = Math.max(a.x, b.x), y1 = Math.min(a.y, b.y), y2 = Math.max(a.y, b.y);
        // The arm depth is 15% of the height but no more than half the width, so the two brackets
        // never cross; for a 2 by 4 box, d = min(0.6, 1.0) = 0.6.
        double h = y2 - y1, d = Math.min(0.15 * h, 0.5 * (x2 - x1));
        if (type == ROUND)
            return Arrays.asList(new Arc2D.Double(x1, y1, 2 * d, h, 90, 180, Arc2D.OPEN), new Arc2D.Double(x2 - 2 * d, y1, 2 * d, h, -90, 180, Arc2D.OPEN));
        return Arrays.asList(square(x1 + d, x1, y1, y2), square(x2 - d, x2, y1, y2));
    }

    /**
     * This is an open path: from the tip at the top, across to x, down to the bottom, then back
     * out to the tip.
     */
    private static Shape square(double tip, double x, double y1, double y2) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(tip, y1);
        p.lineTo(x, y1);
        p.lineTo(x, y2);
        p.lineTo(tip, y2);
        return p;
    }
}
