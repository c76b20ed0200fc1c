package beldetia.marvin.paint.internal.util;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Drawing with double precision coordinates.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /** Fills the polygon of the points (x[i], y[i]) with the current paint. */
    public static void fillPolygon(Graphics2D g, double[] x, double[] y) {
        // The point count comes from x, so y must be at least as long.
        g.fill(polygon(x, y, x.length, true));
    }

    /**
     * Only the first n points are used, so n must not exceed either array's length.
     */
    static Path2D polygon(double[] x, double[] y, int n, boolean closed) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                path.moveTo(x[i], y[i]);
            } else {
                path.lineTo(x[i], y[i]);
            }
        }
        // With n == 0 the path stays empty, and closePath is skipped.
        if (closed && n > 0) {
            path.closePath();
        }
        return path;
    }

    /** Draws the open polyline through the first n points. */
    public static void drawPolyline(Graphics2D g, double[] x, double[] y, int n) {
        g.draw(polygon(x, y, n, false));
    }
}
