/*
 * Keeps a polyline and, on each getShape call, maps its points through the given transform into a
 * path and returns that path's stroked outline. The shape therefore follows the polyline's current
 * points and the transform passed in.
 */
package beldetia.marvin.paint.internal.graphicselement.line;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * The graphics of a polyline without arrow heads: its stroked outline, closed when the polyline is.
 */
public class LineRepresentation {

    private final MPolyline polyline;

    LineRepresentation(MPolyline polyline) {
        this.polyline = polyline;
    }

    public Shape getShape(CTransform3D t) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < polyline.getPointCount(); i++) {
            DPoint3 p = polyline.getPoint(i).getLocation(t);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // Closes the path only when the polyline's CLOSED flag is set; otherwise the ends stay
        // open with round caps.
        if ((polyline.getFlags() & MPolyline.CLOSED) != 0) {
            path.closePath();
        }
        // Thickness scaled by the absolute transform scale, floored at one pixel: thickness 0.1 at
        // scale 5 gives 0.5, drawn as 1.
        float w = (float) Math.max(1, polyline.getThickness() * Math.abs(t.getScale()));
        return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(path);
    }
}
