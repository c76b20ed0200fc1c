package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;

/**
 * The transformations of a drawing: the view transform (the molecule's rotation in 3D, the
 * identity for a flat drawing) and the transform matrix that takes molecule coordinates
 * (Angstrom, y up) to screen pixels (y down).
 */
public class MolPainterTransformations {

    private final CTransform3D viewTransform = new CTransform3D();
    private CTransform3D transformMatrix = new CTransform3D();

    /** The view transform followed by scaling and translation to the screen. */
    public CTransform3D getTransformMatrix() {
        return transformMatrix;
    }

    public CTransform3D getViewTransform() {
        return viewTransform;
    }

    /** Pixels per molecule length unit. */
    public double getTransformScale() {
        return Math.abs(transformMatrix.getScale());
    }

    /** Takes a point to the screen in place and returns its 2D screen location. */
    public Point2D transform(DPoint3 p) {
        transformMatrix.transform(p);
        return new Point2D.Double(p.x, p.y);
    }

    /** Takes a screen point back to molecule coordinates in place, and returns it. */
    public DPoint3 invTransform(DPoint3 p) {
        double s = transformMatrix.m00;
        p.x = (p.x - transformMatrix.m03) / s;
        p.y = (p.y - transformMatrix.m13) / -s;
        p.z = (p.z - transformMatrix.m23) / s;
        return p;
    }

    /** The molecule point of a screen point. */
    public DPoint3 invTransform(Point2D p) {
        return invTransform(new DPoint3(p.getX(), p.getY(), 0));
    }

    /**
     * Sets the transform matrix: the view transform, scaled by {@code scale} with the y axis
     * turned down, then shifted by ({@code x}, {@code y}) pixels.
     */
    public void updateTransform(double scale, double x, double y) {
        CTransform3D t = new CTransform3D();
        t.setZero();
        t.m00 = scale;
        t.m11 = -scale;
        t.m22 = scale;
        t.m03 = x;
        t.m13 = y;
        t.m33 = 1;
        transformMatrix = t;
    }
}
