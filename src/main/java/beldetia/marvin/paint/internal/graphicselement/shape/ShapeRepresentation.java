/*
 * Builds, on each call, a closed screen path from the rectangle's points mapped through the
 * transform. That path is returned as the fill and stroked for the outline, so frame and inside
 * always match. Nothing is cached, so the result follows the rectangle's current points.
 */
package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MRectangle;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * The graphics of a rectangle object: its stroked frame and its inside.
 */
public class ShapeRepresentation {

    private final MRectangle rectangle;

    ShapeRepresentation(MRectangle rectangle) {
        this.rectangle = rectangle;
    }

    public Shape getOutline(CTransform3D t) {
        float w = (float) Math.max(1, rectangle.getThickness() * Math.abs(t.getScale()));
        // Square caps and miter joins keep the frame's corners sharp; the width is scaled by the
        // absolute scale and floored at one pixel.
        return new BasicStroke(w, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER).createStrokedShape(getFill(t));
    }

    public Shape getFill(CTransform3D t) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < rectangle.getPointCount(); i++) {
            DPoint3 p = rectangle.getPoint(i).getLocation(t);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // Closed in every case, unlike polylines, so the fill and frame form a shut figure.
        path.closePath();
        return path;
    }
}
