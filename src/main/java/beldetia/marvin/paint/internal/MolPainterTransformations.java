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
        double s = getTransformScale();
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
    public void setTransform(double scale, double x, double y) {
        setTransformIdentity();
        updateTransform(scale);
        updateTransform(x, y, 0);
        applyViewTransformOnTransform();
    }

    public void setTransformIdentity() {
        transformMatrix = new CTransform3D();
    }

    /** Scales the transform by {@code scale}, turning the y axis down. */
    public void updateTransform(double scale) {
        CTransform3D t = transformMatrix;
        t.m00 *= scale; t.m01 *= scale; t.m02 *= scale; t.m03 *= scale;
        t.m10 *= -scale; t.m11 *= -scale; t.m12 *= -scale; t.m13 *= -scale;
        t.m20 *= scale; t.m21 *= scale; t.m22 *= scale; t.m23 *= scale;
    }

    /** Shifts the transform by (x, y, z) pixels. */
    public void updateTransform(double x, double y, double z) {
        transformMatrix.m03 += x;
        transformMatrix.m13 += y;
        transformMatrix.m23 += z;
    }

    /** Makes the view transform act before the transform matrix. */
    public void applyViewTransformOnTransform() {
        CTransform3D a = new CTransform3D(transformMatrix);
        CTransform3D v = viewTransform;
        CTransform3D t = transformMatrix;
        double[][] x = {{a.m00, a.m01, a.m02, a.m03}, {a.m10, a.m11, a.m12, a.m13},
                {a.m20, a.m21, a.m22, a.m23}, {a.m30, a.m31, a.m32, a.m33}};
        double[][] y = {{v.m00, v.m01, v.m02, v.m03}, {v.m10, v.m11, v.m12, v.m13},
                {v.m20, v.m21, v.m22, v.m23}, {v.m30, v.m31, v.m32, v.m33}};
        double[] r = new double[16];
        for (int i = 0; i < 16; i++) {
            for (int k = 0; k < 4; k++) {
                r[i] += x[i / 4][k] * y[k][i % 4];
            }
        }
        t.m00 = r[0]; t.m01 = r[1]; t.m02 = r[2]; t.m03 = r[3]; t.m10 = r[4]; t.m11 = r[5]; t.m12 = r[6]; t.m13 = r[7];
        t.m20 = r[8]; t.m21 = r[9]; t.m22 = r[10]; t.m23 = r[11]; t.m30 = r[12]; t.m31 = r[13]; t.m32 = r[14]; t.m33 = r[15];
    }
}
