package beldetia.marvin.paint.internal;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;

/**
 * Draws the decorative lines of a drawing, such as the wavy line that marks an attachment point.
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
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setStroke(new BasicStroke((float) lineThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (len < 1) {
            g2.drawLine(a.x, a.y, b.x, b.y);
        } else {
            int halfWaves = Math.max(2, (int) Math.round(len / (HALF_WAVE_PER_THICKNESS * lineThickness)));
            double step = len / halfWaves;
            double nx = -dy / len * step;
            double ny = dx / len * step;
            Path2D path = new Path2D.Double();
            path.moveTo(a.x, a.y);
            for (int i = 0; i < halfWaves; i++) {
                double t0 = (double) i / halfWaves;
                double t1 = (double) (i + 1) / halfWaves;
                double side = i % 2 == 0 ? 1 : -1;
                path.quadTo(a.x + dx * (t0 + t1) / 2 + side * nx, a.y + dy * (t0 + t1) / 2 + side * ny,
                        a.x + dx * t1, a.y + dy * t1);
            }
            g2.draw(path);
        }
        g2.dispose();
    }
}
