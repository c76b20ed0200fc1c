package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Draws the decorative lines of a drawing, such as the wavy line that marks an attachment point,
 * and the lines, arcs and arrow heads of graphics arrows (screen coordinates).
 */
public class LinePainter {

    /** Waves per line length, in pixels per half wave. */
    private static final double HALF_WAVE_PER_THICKNESS = 4;

    private final double lineThickness;

    public LinePainter(double lineThickness) {
        this.lineThickness = lineThickness;
    }

    /** A wavy line from a to b, its waves as high as a few line thicknesses. */
    public void paintWavyLine(Graphics2D g, Point a, Point b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len = Math.hypot(dx, dy);
        // A copy carries the stroke, so the caller's graphics keeps its own. It is disposed at the
        // end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setStroke(new BasicStroke((float) lineThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Under one pixel the line is drawn straight. This also keeps the length out of the
        // divisions below.
        if (len < 1) {
            g2.drawLine(a.x, a.y, b.x, b.y);
        } else {
            // Each half wave is about four thicknesses long, with at least two. Length 100 at
            // thickness 2 gives 13 half waves of about 7.7 pixels.
            int halfWaves = Math.max(2, (int) Math.round(len / (HALF_WAVE_PER_THICKNESS * lineThickness)));
            double step = len / halfWaves;
            // The unit normal times the step. A quadratic curve reaches half its control offset,
            // so each wave rises half a step from the line.
            double nx = -dy / len * step;
            double ny = dx / len * step;
            Path2D path = new Path2D.Double();
            path.moveTo(a.x, a.y);
            for (int i = 0; i < halfWaves; i++) {
                double t0 = (double) i / halfWaves;
                double t1 = (double) (i + 1) / halfWaves;
                // Alternating sides make the waves.
                double side = i % 2 == 0 ? 1 : -1;
                path.quadTo(a.x + dx * (t0 + t1) / 2 + side * nx, a.y + dy * (t0 + t1) / 2 + side * ny,
                        a.x + dx * t1, a.y + dy * t1);
            }
            g2.draw(path);
        }
        g2.dispose();
    }

    /** Arrow head flags: only one half of the head, or an open head drawn as two lines. */
    private static final int HALF_UP = MPolyline.ARROW_HALF_UP, HALF_DOWN = MPolyline.ARROW_HALF_DOWN, OPEN = 0x18;

    /**
     * The four corners of an arrow head from its back point on the line to its tip, as wide on
     * each side as ct times its length: tip, one side, back, other side (a half head keeps the
     * back point in place of the missing side).
     */
    public static void calculateArrowHead(DPoint3 back, DPoint3 tip, double ct, double[] x, double[] y, int flags) {
        // The normal of back to tip, scaled by ct but not normalised, so the width grows with the
        // head's length. Back (0,0), tip (10,0) and ct 0.3 give corners (10,0), (0,3), (0,0),
        // (0,-3).
        double nx = -(tip.y - back.y) * ct;
        double ny = (tip.x - back.x) * ct;
        x[0] = tip.x;
        y[0] = tip.y;
        // With HALF_DOWN this corner falls back onto the back point. HALF_UP does the same for the
        // fourth corner, and with both flags the head has no area.
        x[1] = (flags & HALF_DOWN) != 0 ? back.x : back.x + nx;
        y[1] = (flags & HALF_DOWN) != 0 ? back.y : back.y + ny;
        x[2] = back.x;
        y[2] = back.y;
        x[3] = (flags & HALF_UP) != 0 ? back.x : back.x - nx;
        y[3] = (flags & HALF_UP) != 0 ? back.y : back.y - ny;
    }

    /** Calculates the arrow head into x, y and fills it. */
    public static void drawArrowHead(Graphics2D g, DPoint3 back, DPoint3 tip, double ct, double[] x, double[] y, int flags) {
        calculateArrowHead(back, tip, ct, x, y, flags);
        GraphicsUtil.fillPolygon(g, x, y);
    }

    /**
     * Draws the line from p1 to p2, bent into an arc of {@code angle} degrees unless it is 0, and
     * for an open arrow type the calculated heads (x[i], y[i]) as two lines each.
     */
    public static void draw_ArrowTail_Line_Arc(Graphics2D g, DPoint3 p1, DPoint3 p2, double angle,
            double[][] x, double[][] y, int arrowType, double scale, double strokew) {
        double a = Math.toRadians(angle);
        // A zero angle or coinciding ends are drawn straight, since no arc centre exists for them.
        if (Math.abs(a) < 1e-9 || p1.distance2D(p2) < 1e-9) {
            g.draw(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
        } else {
            DPoint3 c = MPolyline.getArcCenter(p1, p2, angle);
            double r = c.distance2D(p1);
            double phi0 = Math.atan2(p1.y - c.y, p1.x - c.x);
            double phi1 = Math.atan2(p2.y - c.y, p2.x - c.x);
            double ext = Math.abs(a);
            // The remainder lies within plus or minus pi. Near zero, turning by +ext from phi0
            // reaches phi1; otherwise the arc turns the other way.
            double d = Math.IEEEremainder(phi1 - phi0 - ext, 2 * Math.PI);
            ext = Math.abs(d) < 1e-6 ? ext : -ext;
            // About one segment per two units of arc length, at least 8. A radius of 50 over a
            // quarter turn gives 39.
            int n = Math.max(8, (int) (Math.abs(ext) * r / 2));
            Path2D path = new Path2D.Double();
            path.moveTo(p1.x, p1.y);
            for (int i = 1; i <= n; i++) {
                double phi = phi0 + ext * i / n;
                path.lineTo(c.x + r * Math.cos(phi), c.y + r * Math.sin(phi));
            }
            g.draw(path);
        }
        // Only open arrow types get their heads here; filled heads go through drawArrowHead.
        if ((arrowType & OPEN) != 0) {
            for (int i = 0; i < x.length; i++) {
                // Heads not calculated, or whose tip equals their back point, are skipped. The
                // rest are drawn as side, tip, other side.
                if (x[i] != null && (x[i][0] != x[i][2] || y[i][0] != y[i][2])) {
                    GraphicsUtil.drawPolyline(g, new double[] {x[i][1], x[i][0], x[i][3]},
                            new double[] {y[i][1], y[i][0], y[i][3]}, 3);
                }
            }
        }
    }
}
