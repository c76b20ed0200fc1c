package beldetia.struc;

/** A 4x4 affine transformation matrix acting on {@link DPoint3}s (row-major, translation in the last column). */
public class CTransform3D {
    /**
     * Field defaults make a new transform the identity: diagonal 1, everything else 0.
     */
    public double m00 = 1, m01, m02, m03, m10, m11 = 1, m12, m13, m20, m21, m22 = 1, m23, m30, m31, m32, m33 = 1;

    /** Creates the identity transform. */
    public CTransform3D() { }

    public CTransform3D(CTransform3D t) { set(t); }

    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03; m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23; m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    /** Sets every element to zero. */
    public void setZero() {
        m00 = m01 = m02 = m03 = m10 = m11 = m12 = m13 = m20 = m21 = m22 = m23 = m30 = m31 = m32 = m33 = 0;
    }

    /** Transforms p in place. */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        double w = m30 * p.x + m31 * p.y + m32 * p.z + m33;
        // Divides only for a projective bottom row; w == 0 leaves x, y, z undivided. Bottom row 0
        // 0 0 2 halves each coordinate.
        if (w != 0 && w != 1) { x /= w; y /= w; z /= w; }
        p.x = x; p.y = y; p.z = z;
    }

    /** The inverse of an affine transform (the bottom row is taken as 0 0 0 1). */
    CTransform3D inverse() {
        // d == 0 gives infinite or NaN elements, no exception; m30 to m33 are not read.
        double d = m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20);
        CTransform3D r = new CTransform3D();
        r.m00 = (m11 * m22 - m12 * m21) / d; r.m01 = (m02 * m21 - m01 * m22) / d; r.m02 = (m01 * m12 - m02 * m11) / d;
        r.m10 = (m12 * m20 - m10 * m22) / d; r.m11 = (m00 * m22 - m02 * m20) / d; r.m12 = (m02 * m10 - m00 * m12) / d;
        r.m20 = (m10 * m21 - m11 * m20) / d; r.m21 = (m01 * m20 - m00 * m21) / d; r.m22 = (m00 * m11 - m01 * m10) / d;
        // The inverse translation is -R⁻¹ t: a pure shift by (2, 0, 0) inverts to m03 = -2.
        r.m03 = -(r.m00 * m03 + r.m01 * m13 + r.m02 * m23);
        r.m13 = -(r.m10 * m03 + r.m11 * m13 + r.m12 * m23);
        r.m23 = -(r.m20 * m03 + r.m21 * m13 + r.m22 * m23);
        return r;
    }

    /** Determinant of the upper-left 2x2 (xy) block. */
    public double determinant2D() { return m00 * m11 - m01 * m10; }

    /** Linear magnification: the cube root of the 3x3 determinant's absolute value. */
    public double getScale() {
        double d = m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20);
        // Uniform scaling by 2 gives d = 8 and returns 2; a mirror makes d negative, abs keeps the
        // size.
        return Math.cbrt(Math.abs(d));
    }
}
