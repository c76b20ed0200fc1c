package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

/**
 * Least-squares superposition (Horn's quaternion method) of target coordinates onto the reference
 * coordinates given at construction.
 */
public class JQuatFit {

    private final double[][] ref;
    private double[][] fitted = null;

    public JQuatFit(double[][] refCoords) {
        ref = refCoords;
    }

    public double quatfit(double[][] target, int[][] pairs) {
        return quatfit(target, null, pairs);
    }

    /**
     * Rotates and translates all target coordinates so that the target atoms pairs[1][i] lie best on the
     * reference atoms pairs[0][i]. The rows of target are replaced by the moved ones.
     *
     * @param weights weight of each pair, null for equal weights
     * @return the (weighted) RMS deviation of the fitted pairs
     */
    public double quatfit(double[][] target, double[] weights, int[][] pairs) {
        int n = pairs[0].length;
        double[] cr = new double[3], ct = new double[3];
        double wSum = 0.0;
        for (int i = 0; i < n; i++) {
            double w = weights == null ? 1.0 : weights[i];
            wSum += w;
            for (int k = 0; k < 3; k++) {
                cr[k] += w * ref[pairs[0][i]][k];
                ct[k] += w * target[pairs[1][i]][k];
            }
        }
        // The total weight must be nonzero; with no pairs or zero total weight the centroids are
        // NaN.
        JLinAlg.VectScale(cr, 1.0 / wSum, cr);
        JLinAlg.VectScale(ct, 1.0 / wSum, ct);
        double[][] s = new double[3][3]; // correlation of the centred target (rows) and reference (columns)
        for (int i = 0; i < n; i++) {
            double w = weights == null ? 1.0 : weights[i];
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    s[a][b] += w * (target[pairs[1][i]][a] - ct[a]) * (ref[pairs[0][i]][b] - cr[b]);
                }
            }
        }
        BitSet sym = new BitSet();
        sym.set(1);
        JLinAlg.Matrix k = new JLinAlg.Matrix(4, 4, sym);
        // Only the upper triangle is set; the symmetric type mirrors each element into the lower
        // half.
        k.setElement(0, 0, s[0][0] + s[1][1] + s[2][2]);
        k.setElement(0, 1, s[1][2] - s[2][1]);
        k.setElement(0, 2, s[2][0] - s[0][2]);
        k.setElement(0, 3, s[0][1] - s[1][0]);
        k.setElement(1, 1, s[0][0] - s[1][1] - s[2][2]);
        k.setElement(1, 2, s[0][1] + s[1][0]);
        k.setElement(1, 3, s[2][0] + s[0][2]);
        k.setElement(2, 2, -s[0][0] + s[1][1] - s[2][2]);
        k.setElement(2, 3, s[1][2] + s[2][1]);
        k.setElement(3, 3, -s[0][0] - s[1][1] + s[2][2]);
        k.diagonalize();
        // The eigenvalues are sorted ascending, so the last row belongs to the largest. The row is
        // unit length, so r is a pure rotation, and q and -q give the same r.
        double[] q = k.aREV.getRow(3); // eigenvector of the largest eigenvalue
        double q0 = q[0], qx = q[1], qy = q[2], qz = q[3];
        double[][] r = {
            {q0 * q0 + qx * qx - qy * qy - qz * qz, 2 * (qx * qy - q0 * qz), 2 * (qx * qz + q0 * qy)},
            {2 * (qx * qy + q0 * qz), q0 * q0 - qx * qx + qy * qy - qz * qz, 2 * (qy * qz - q0 * qx)},
            {2 * (qx * qz - q0 * qy), 2 * (qy * qz + q0 * qx), q0 * q0 - qx * qx - qy * qy + qz * qz}};
        fitted = new double[target.length][];
        for (int i = 0; i < target.length; i++) {
            double[] d = JLinAlg.vectSubtract(target[i], ct);
            // Each point is moved to the reference centroid after being rotated about the target
            // centroid.
            fitted[i] = JLinAlg.VectAdd(JLinAlg.mVMultiply(new JLinAlg.Matrix(r), d), cr);
            // A copy is stored, so target and fitted do not share rows.
            target[i] = fitted[i].clone();
        }
        double dev = 0.0;
        for (int i = 0; i < n; i++) {
            // The deviation is measured on the moved coordinates.
            dev += (weights == null ? 1.0 : weights[i]) * JLinAlg.press(fitted[pairs[1][i]], ref[pairs[0][i]]);
        }
        return Math.sqrt(dev / wSum);
    }

    /** Copies the coordinates of the last fit into out. */
    public void getFittedCrd(double[][] out) {
        // quatfit must have run first. out needs at least as many rows as the last target, and its
        // rows are replaced by copies.
        for (int i = 0; i < fitted.length; i++) {
            out[i] = fitted[i].clone();
        }
    }
}
