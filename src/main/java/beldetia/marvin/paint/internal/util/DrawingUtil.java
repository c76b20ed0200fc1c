package beldetia.marvin.paint.internal.util;

import beldetia.struc.DPoint3;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.awt.geom.Point2D;

/**
 * Outlines around bonds and the script positions of S-group brackets.
 */
public final class DrawingUtil {

    private DrawingUtil() {
    }

    /**
     * The outline of a screen segment widened to {@code width}, with rounded ends, as the six
     * points of moveTo(0), quadTo(1, 2), lineTo(3), quadTo(4, 5).
     */
    public static DPoint3[] getBondBounds(double width, Point2D a, Point2D b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double r = Math.hypot(dx, dy);
        double h = width / 2;
        // A zero-length segment has no direction, so the x axis is used. The outline stays a
        // finite blob of the given width instead of NaN points.
        double ux = r == 0 ? 1 : dx / r;
        double uy = r == 0 ? 0 : dy / r;
        // The direction turned 90° and scaled to half the width. For a→b along x with width 4,
        // this gives (0, 2).
        double nx = -uy * h;
        double ny = ux * h;
        // Control points lie 2h beyond each end, so each quadratic cap reaches h (half the width)
        // past the end.
        return new DPoint3[] {
            new DPoint3(a.getX() + nx, a.getY() + ny, 0),
            new DPoint3(a.getX() - 2 * h * ux, a.getY() - 2 * h * uy, 0),
            new DPoint3(a.getX() - nx, a.getY() - ny, 0),
            new DPoint3(b.getX() - nx, b.getY() - ny, 0),
            new DPoint3(b.getX() + 2 * h * ux, b.getY() + 2 * h * uy, 0),
            new DPoint3(b.getX() + nx, b.getY() + ny, 0)
        };
    }

    /** The lower end of the S-group's rightmost bracket (molecule coordinates), or null. */
    public static DPoint3 getSubScriptPosition(Sgroup sg) {
        return corner(sg, false);
    }

    /** The upper end of the S-group's rightmost bracket (molecule coordinates), or null. */
    public static DPoint3 getSuperscriptPosition(Sgroup sg) {
        return corner(sg, true);
    }

    private static DPoint3 corner(Sgroup sg, boolean upper) {
        DPoint3 best = null;
        for (MBracket b : sg.getBrackets()) {
            for (int i = 0; i < b.getPointCount(); i++) {
                DPoint3 p = b.getPoint(i).getLocation();
                // An x within 1e-6 counts as a tie, broken by y: higher for upper, lower
                // otherwise. No brackets or no points give null.
                if (best == null || p.x > best.x + 1e-6
                        || (Math.abs(p.x - best.x) <= 1e-6 && (upper ? p.y > best.y : p.y < best.y))) {
                    best = p;
                }
            }
        }
        return best;
    }
}
