/*
 * Dense linear algebra on double arrays, with Apache Commons Math doing the eigen and singular
 * value decompositions. Vector helpers work on whole arrays or on n elements from given offsets,
 * so a Matrix row stored row-major in aVec can be passed with rowIndex as offset.
 * Matrix.diagonalize stores sorted eigenpairs that getInverse and SetRank read later, so a matrix
 * changed after diagonalization must be diagonalized again. OrthogonalBasis keeps the Gram-Schmidt
 * coefficients of each added vector, so components on the basis can be turned back into
 * coefficients on the added vectors.
 */
package beldetia.marvin.modelling.linalg;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import java.util.BitSet;

/**
 * Dense vector and matrix helpers. Output arrays may be null: a new one is made and returned.
 * A BitSet argument selects the elements taking part.
 */
public class JLinAlg {

    /**
     * Index-based access to a sequence for quickSort: isGreater(i, j) tells whether element i must
     * come after element j, and swap exchanges two elements.
     */
    public interface Sortable {
        boolean isGreater(int i, int j);

        void swap(int i, int j);
    }

    /**
     * Sorts left to right inclusive into ascending isGreater order. The middle element is swapped
     * to left as pivot, and each later element the pivot is greater than is swapped into the block
     * after it. The pivot then moves to the end of that block at last, and both sides are sorted
     * recursively. Ranges of zero or one element return at once.
     */
    public static void quickSort(int left, int right, Sortable s) {
        if (left >= right) {
            return;
        }
        s.swap(left, (left + right) / 2);
        int last = left;
        for (int i = left + 1; i <= right; i++) {
            if (s.isGreater(left, i)) {
                s.swap(++last, i);
            }
        }
        s.swap(left, last);
        quickSort(left, last - 1, s);
        quickSort(last + 1, right, s);
    }

    /**
     * Row-major dense matrix. Type bit 1 marks a symmetric matrix (setElement fills both halves).
     * After diagonalization aEVa holds the eigenvalues (ascending, as an n x 1 matrix), aLEV and aREV
     * the unit left and right eigenvectors as rows; nRank counts the eigenvalues kept.
     */
    public static class Matrix {
        /**
         * nRank starts as min(rows, cols) and is reset by diagonalize, by the SVD branch of
         * getInverse and by SetRank.
         */
        public int nRows, nCols, nRank;
        /**
         * Limit used by diagonalize() and getInverse(); diagonalize(rankLimit, zeroLimit)
         * overwrites it.
         */
        public double zeroLimit = 1.0e-12;
        public double[] aVec;
        public Matrix aEVa, aLEV, aREV;
        private final boolean symmetric;

        public Matrix(int rows, int cols) {
            this(rows, cols, null);
        }

        public Matrix(int rows, int cols, BitSet type) {
            nRows = rows;
            nCols = cols;
            nRank = Math.min(rows, cols);
            aVec = new double[rows * cols];
            // Only bit 1 of type is read.
            symmetric = type != null && type.get(1);
        }

        public Matrix(double[][] a) {
            // The column count comes from the first row, and each row must have at least that many
            // elements; an empty array gives a 0 x 0 matrix.
            this(a.length, a.length == 0 ? 0 : a[0].length);
            for (int i = 0; i < nRows; i++) {
                System.arraycopy(a[i], 0, aVec, rowIndex(i), nCols);
            }
        }

        public int rowIndex(int i) {
            return i * nCols;
        }

        /**
         * For a symmetric matrix the mirror element is written too, so filling one triangle fills
         * both.
         */
        public void setElement(int i, int j, double v) {
            aVec[i * nCols + j] = v;
            if (symmetric) {
                aVec[j * nCols + i] = v;
            }
        }

        public double getElement(int i, int j) {
            return aVec[i * nCols + j];
        }

        public double[] getRow(int i) {
            double[] r = new double[nCols];
            System.arraycopy(aVec, rowIndex(i), r, 0, nCols);
            return r;
        }

        public double rowDot(int i, int j) {
            return VDot(this, i, this, j);
        }

        private double[][] toArray() {
            double[][] a = new double[nRows][];
            for (int i = 0; i < nRows; i++) {
                a[i] = getRow(i);
            }
            return a;
        }

        public void diagonalize() {
            diagonalize(zeroLimit, zeroLimit);
        }

        /**
         * Eigen decomposition of a square matrix.
         *
         * @param rankLimit eigenvalues not larger than this in absolute value are not counted in nRank
         * @param zeroLimit eigenvalues not larger than this in absolute value are skipped by getInverse
         */
        public void diagonalize(double rankLimit, double zeroLimit) {
            this.zeroLimit = zeroLimit;
            int n = nRows;
            // toArray copies the elements, so later changes to aVec are not seen; only the real
            // parts of the eigenvalues are kept.
            EigenDecomposition ed = new EigenDecomposition(new Array2DRowRealMatrix(toArray(), false));
            double[] ev = ed.getRealEigenvalues();
            RealMatrix v = ed.getV();
            // Right eigenvectors are the columns of V; left eigenvectors are the rows of V's
            // inverse, taken here as columns of its transpose. For a symmetric matrix V itself
            // serves.
            RealMatrix l = isSymmetric() ? v : new LUDecomposition(v).getSolver().getInverse().transpose();
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            // order lists eigenvalue indices by ascending eigenvalue, so row 0 of each result
            // holds the smallest one.
            java.util.Arrays.sort(order, (a, b) -> Double.compare(ev[a], ev[b]));
            aEVa = new Matrix(n, 1);
            aLEV = new Matrix(n, n);
            aREV = new Matrix(n, n);
            nRank = 0;
            for (int i = 0; i < n; i++) {
                int k = order[i];
                aEVa.aVec[i] = ev[k];
                double[] r = v.getColumn(k), lv = l.getColumn(k);
                // Both vectors are scaled to unit length (a zero one is left as is). The left one
                // is flipped when needed so that left·right is not negative; getInverse divides by
                // that product.
                VectNormalize(n, r, 0, r, 0);
                VectNormalize(n, lv, 0, lv, 0);
                if (VDot(r, lv) < 0) {
                    VectScale(lv, -1.0, lv);
                }
                System.arraycopy(r, 0, aREV.aVec, i * n, n);
                System.arraycopy(lv, 0, aLEV.aVec, i * n, n);
                // E.g. eigenvalues [-2, 1e-15, 3] with rankLimit 1e-12 give nRank 2.
                if (Math.abs(ev[k]) > rankLimit) {
                    nRank++;
                }
            }
        }

        public void reDiagonalize(double zeroLimit) {
            diagonalize(zeroLimit, zeroLimit);
        }

        private boolean isSymmetric() {
            if (symmetric) {
                return true;
            }
            for (int i = 0; i < nRows; i++) {
                for (int j = 0; j < i; j++) {
                    if (getElement(i, j) != getElement(j, i)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public Matrix getInverse() {
            return getInverse(zeroLimit);
        }

        /**
         * Inverse, or pseudo-inverse (nCols x nRows) when the matrix is singular or not square.
         * A diagonalized matrix is inverted through its current eigenvalues and eigenvectors.
         */
        public Matrix getInverse(double zeroLimit) {
            // A square symmetric matrix not yet diagonalized is diagonalized first, which also
            // sets zeroLimit and nRank. A non-symmetric or non-square one never diagonalized goes
            // to the SVD branch.
            if (aEVa == null && nRows == nCols && isSymmetric()) {
                diagonalize(zeroLimit, zeroLimit);
            }
            if (aEVa != null) {
                int n = nRows;
                Matrix inv = new Matrix(n, n);
                // Loops over aEVa.nRows, so after SetRank only the kept eigenpairs contribute.
                for (int k = 0; k < aEVa.nRows; k++) {
                    double ev = aEVa.aVec[k];
                    if (Math.abs(ev) <= zeroLimit) {
                        continue;
                    }
                    // Adds right_k left_k^T / (ev_k * left_k·right_k) for each eigenvalue above
                    // zeroLimit in absolute value. E.g. symmetric diag(2, 0): eigenvalue 0 is
                    // skipped, and eigenvalue 2 with vector (1, 0) adds 0.5, giving diag(0.5, 0).
                    double f = 1.0 / (ev * VDot(aLEV, k, aREV, k));
                    for (int i = 0; i < n; i++) {
                        for (int j = 0; j < n; j++) {
                            inv.aVec[i * n + j] += f * aREV.aVec[k * n + i] * aLEV.aVec[k * n + j];
                        }
                    }
                }
                return inv;
            }
            // Pseudo-inverse as the sum of v_k u_k^T / s_k over singular values above zeroLimit,
            // with nRank set to their count. E.g. the 1 x 2 matrix [3, 4] has s = 5 and gives the
            // 2 x 1 result (0.12, 0.16).
            SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(toArray(), false));
            double[] s = svd.getSingularValues();
            RealMatrix u = svd.getU(), v = svd.getV();
            Matrix inv = new Matrix(nCols, nRows);
            nRank = 0;
            for (int k = 0; k < s.length; k++) {
                if (s[k] <= zeroLimit) {
                    continue;
                }
                nRank++;
                for (int i = 0; i < nCols; i++) {
                    for (int j = 0; j < nRows; j++) {
                        inv.aVec[i * nRows + j] += v.getEntry(i, k) * u.getEntry(j, k) / s[k];
                    }
                }
            }
            return inv;
        }

        /**
         * Prints the title, then one line per row, to standard error.
         */
        public void Print(String title) {
            System.err.println(title);
            for (int i = 0; i < nRows; i++) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < nCols; j++) {
                    sb.append(' ').append(getElement(i, j));
                }
                System.err.println(sb);
            }
        }
    }

    /**
     * Orthonormal basis built by Gram-Schmidt from the added vectors; vectors that are (nearly) dependent
     * on the basis are rejected.
     */
    public static class OrthogonalBasis {
        private final int max;
        private final double overlapLimit;
        private final double[][] basis;
        private final double[][] r; // r[i][j]: component of added vector i on basis vector j
        private int size = 0;

        public OrthogonalBasis(int max) {
            this(max, 1.0e-7);
        }

        public OrthogonalBasis(int max, double overlapLimit) {
            this.max = max;
            this.overlapLimit = overlapLimit;
            basis = new double[max][];
            // r[i][j] is zero for j > i, and r[i][i] is the residual length of vector i, so r is
            // triangular.
            r = new double[max][max];
        }

        public boolean addVector(double[] v) {
            // A full basis accepts nothing more.
            if (size >= max) {
                return false;
            }
            double[] w = VectCopy(v);
            double[] c = new double[max];
            // Two passes of modified Gram-Schmidt: the second removes what rounding left along the
            // basis directions, and its projections are added into c too.
            for (int pass = 0; pass < 2; pass++) {
                for (int j = 0; j < size; j++) {
                    double d = VDot(basis[j], w);
                    c[j] += d;
                    VectScaleAndAdd(w, -d, basis[j], w);
                }
            }
            double l2 = VDot(w, w), v2 = VDot(v, v);
            // E.g. (1, 1e-4) against basis (1, 0) leaves residual squared length 1e-8, at most
            // 1e-7 times 1, so it is refused and the basis is unchanged.
            if (v2 == 0.0 || l2 <= overlapLimit * v2) {
                return false;
            }
            c[size] = Math.sqrt(l2);
            // w is a copy of v, scaled in place and stored as the new basis vector.
            basis[size] = VectScale(w, 1.0 / c[size], w);
            r[size] = c;
            size++;
            return true;
        }

        public double[] getComponents(double[] v, double[] out) {
            // out is reused only when its length equals the current basis size, so callers must
            // use the returned array.
            if (out == null || out.length != size) {
                out = new double[size];
            }
            // Each component is a dot product with one basis vector; any part of v outside the
            // span is dropped.
            for (int j = 0; j < size; j++) {
                out[j] = VDot(basis[j], v);
            }
            return out;
        }

        /** Coefficients on the added vectors of the vector given by its components on the basis. */
        public double[] getComponentsOnOriginalVectors(double[] comp, double[] out) {
            if (out == null || out.length != size) {
                out = new double[size];
            }
            // Back substitution on triangular r, last vector first, since comp_j is the sum over i
            // >= j of out_i * r[i][j]. E.g. vectors (2, 0) then (1, 1) give rows [2, 0] and [1,
            // 1]; comp (3, 1) yields out[1] = 1 and out[0] = (3 - 1) / 2 = 1.
            for (int i = size - 1; i >= 0; i--) {
                double s = comp[i];
                for (int k = i + 1; k < size; k++) {
                    s -= r[k][i] * out[k];
                }
                out[i] = s / r[i][i];
            }
            return out;
        }

        public double[][] getBasis() {
            double[][] b = new double[size][];
            // The array is new but holds the same basis vector arrays, so changing them changes
            // the basis.
            System.arraycopy(basis, 0, b, 0, size);
            return b;
        }
    }

    /**
     * A non-null out is returned as it is, whatever its length.
     */
    private static double[] out(double[] out, int n) {
        return out == null ? new double[n] : out;
    }

    public static double VDot(double[] a, double[] b) {
        // Uses a's length, so b must be at least as long.
        return VDot(a.length, a, 0, b, 0);
    }

    public static double VDot(int n, double[] a, int offA, double[] b, int offB) {
        double s = 0.0;
        for (int i = 0; i < n; i++) {
            s += a[offA + i] * b[offB + i];
        }
        return s;
    }

    public static double VDot(double[] a, double[] b, BitSet sel) {
        if (sel == null) {
            return VDot(a, b);
        }
        double s = 0.0;
        // Only set bits below a.length count.
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) {
            s += a[i] * b[i];
        }
        return s;
    }

    /** Dot product of row i of a and row j of b. */
    public static double VDot(Matrix a, int i, Matrix b, int j) {
        // Uses a.nCols as length, so b needs at least as many columns.
        return VDot(a.nCols, a.aVec, a.rowIndex(i), b.aVec, b.rowIndex(j));
    }

    public static double VLength(double[] v) {
        return Math.sqrt(VDot(v, v));
    }

    public static double VLength(double[] v, BitSet sel) {
        return Math.sqrt(VDot(v, v, sel));
    }

    /** Sum of the squared differences. */
    public static double press(double[] a, double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            s += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return s;
    }

    public static double VectRMS(double[] v) {
        // An empty vector gives 0 instead of dividing by zero.
        return v.length == 0 ? 0.0 : Math.sqrt(VDot(v, v) / v.length);
    }

    public static double VSum(double[] v, boolean abs) {
        double s = 0.0;
        for (double d : v) {
            s += abs ? Math.abs(d) : d;
        }
        return s;
    }

    public static double VectMaxComponent(double[] v, boolean abs) {
        return VectMaxComponent(v.length, v, 0, abs);
    }

    public static double VectMaxComponent(int n, double[] v, int off, boolean abs) {
        // With n = 0 the result is negative infinity.
        double m = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            m = Math.max(m, abs ? Math.abs(v[off + i]) : v[off + i]);
        }
        return m;
    }

    /** Index (counted from off) of the smallest component. */
    public static int VectMinIndex(int n, double[] v, int off, boolean abs) {
        // Returns -1 when n is 0 or when no component compares below infinity, e.g. all NaN.
        int k = -1;
        double m = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            double d = abs ? Math.abs(v[off + i]) : v[off + i];
            if (d < m) {
                m = d;
                k = i;
            }
        }
        return k;
    }

    public static double[] vectSubtract(double[] a, double[] b) {
        return vectSubtract(a, b, (double[]) null);
    }

    public static double[] vectSubtract(double[] a, double[] b, double[] out) {
        return vectSubtract(a.length, a, 0, b, 0, out(out, a.length), 0);
    }

    public static double[] vectSubtract(double[] a, double[] b, BitSet sel) {
        if (sel == null) {
            return vectSubtract(a, b);
        }
        // Unselected elements of the new result are 0.
        double[] o = new double[a.length];
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) {
            o[i] = a[i] - b[i];
        }
        return o;
    }

    public static double[] vectSubtract(int n, double[] a, int offA, double[] b, int offB) {
        return vectSubtract(n, a, offA, b, offB, new double[n], 0);
    }

    public static double[] vectSubtract(int n, double[] a, int offA, double[] b, int offB, double[] out, int offOut) {
        // A new out is sized offOut + n so the written range fits.
        out = out(out, offOut + n);
        for (int i = 0; i < n; i++) {
            out[offOut + i] = a[offA + i] - b[offB + i];
        }
        return out;
    }

    public static double[] VectAdd(double[] a, double[] b) {
        return VectAdd(a, b, null);
    }

    public static double[] VectAdd(double[] a, double[] b, double[] out) {
        return VectAdd(a.length, a, 0, b, 0, out(out, a.length), 0);
    }

    public static double[] VectAdd(double[] a, double[] b, double[] out, BitSet sel) {
        if (sel == null) {
            return VectAdd(a, b, out);
        }
        // Unselected elements of out keep their values; a freshly made out has 0 there.
        out = out(out, a.length);
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) {
            out[i] = a[i] + b[i];
        }
        return out;
    }

    public static double[] VectAdd(int n, double[] a, int offA, double[] b, int offB, double[] out, int offOut) {
        out = out(out, offOut + n);
        for (int i = 0; i < n; i++) {
            out[offOut + i] = a[offA + i] + b[offB + i];
        }
        return out;
    }

    public static double[] VectScale(double[] v, double s) {
        return VectScale(v, s, null);
    }

    public static double[] VectScale(double[] v, double s, double[] out) {
        return VectScale(v.length, v, 0, s, out(out, v.length), 0);
    }

    public static double[] VectScale(int n, double[] v, int off, double s, double[] out, int offOut) {
        out = out(out, offOut + n);
        for (int i = 0; i < n; i++) {
            out[offOut + i] = v[off + i] * s;
        }
        return out;
    }

    /** out = a + s * b */
    public static double[] VectScaleAndAdd(double[] a, double s, double[] b, double[] out) {
        // out may be a itself; OrthogonalBasis and VLinComb update in place this way.
        return VectScaleAndAdd(a.length, a, 0, s, b, 0, out(out, a.length), 0);
    }

    public static double[] VectScaleAndAdd(int n, double[] a, int offA, double s, double[] b, int offB, double[] out, int offOut) {
        out = out(out, offOut + n);
        for (int i = 0; i < n; i++) {
            out[offOut + i] = a[offA + i] + s * b[offB + i];
        }
        return out;
    }

    public static double[] VectCopy(double[] v) {
        return v.clone();
    }

    public static double[] VectCopy(double[] src, double[] dst) {
        // A null or wrongly sized dst is not filled; a copy is returned instead, so callers must
        // use the return value.
        if (dst == null || dst.length != src.length) {
            return src.clone();
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    public static void VectClear(double[] v) {
        java.util.Arrays.fill(v, 0.0);
    }

    public static void VectClear(int n, double[] v, int off) {
        java.util.Arrays.fill(v, off, off + n, 0.0);
    }

    /** Normalizes n elements; returns false (and leaves them) when their length is zero. */
    public static boolean VectNormalize(int n, double[] v, int off, double[] out, int offOut) {
        double l = Math.sqrt(VDot(n, v, off, v, off));
        // A zero vector cannot be scaled to unit length, so out is not written.
        if (l == 0.0) {
            return false;
        }
        VectScale(n, v, off, 1.0 / l, out, offOut);
        return true;
    }

    public static double[] VectUnit(int n, double[] v, int off, double[] out) {
        // For a zero vector out is left as it was, all zeros when newly made.
        out = out(out, n);
        VectNormalize(n, v, off, out, 0);
        return out;
    }

    /** Element-wise product. */
    public static double[] VVMul(double[] a, double[] b) {
        double[] o = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            o[i] = a[i] * b[i];
        }
        return o;
    }

    /** out = sum_i coeff[i] * vecs[i] */
    public static double[] VLinComb(double[] coeff, double[][] vecs, double[] out) {
        // Needs at least one vector; the length comes from vecs[0] and the number of terms from
        // coeff.
        int n = vecs[0].length;
        if (out == null || out.length != n) {
            out = new double[n];
        } else {
            // A reused out is cleared because the terms are accumulated into it.
            VectClear(out);
        }
        for (int i = 0; i < coeff.length; i++) {
            VectScaleAndAdd(out, coeff[i], vecs[i], out);
        }
        return out;
    }

    public static double[] mVMultiply(Matrix m, double[] v) {
        return mVMultiply(m, v, null);
    }

    public static double[] mVMultiply(Matrix m, double[] v, double[] out) {
        if (out == null || out.length != m.nRows) {
            out = new double[m.nRows];
        }
        for (int i = 0; i < m.nRows; i++) {
            out[i] = VDot(m.nCols, m.aVec, m.rowIndex(i), v, 0);
        }
        return out;
    }

    /** Transposed matrix times vector. */
    public static double[] mtVMultiply(Matrix m, double[] v) {
        return mtVMultiply(m, v, null);
    }

    public static double[] mtVMultiply(Matrix m, double[] v, double[] out) {
        if (out == null || out.length != m.nCols) {
            out = new double[m.nCols];
        } else {
            // Cleared because each row of m, scaled by v[i], is accumulated into out.
            VectClear(out);
        }
        for (int i = 0; i < m.nRows; i++) {
            VectScaleAndAdd(m.nCols, out, 0, v[i], m.aVec, m.rowIndex(i), out, 0);
        }
        return out;
    }

    /** a * b^T */
    public static Matrix mMtMultiply(Matrix a, Matrix b) {
        return mMtMultiply(a, b, null);
    }

    public static Matrix mMtMultiply(Matrix a, Matrix b, Matrix out) {
        // Element (i, j) is row i of a dotted with row j of b, so both need the same column count.
        if (out == null || out.nRows != a.nRows || out.nCols != b.nRows) {
            out = new Matrix(a.nRows, b.nRows);
        }
        for (int i = 0; i < a.nRows; i++) {
            for (int j = 0; j < b.nRows; j++) {
                out.aVec[i * out.nCols + j] = VDot(a, i, b, j);
            }
        }
        return out;
    }

    /** a * b */
    public static Matrix mMMultiply(Matrix a, Matrix b) {
        Matrix out = new Matrix(a.nRows, b.nCols);
        for (int i = 0; i < a.nRows; i++) {
            // Builds row i of the product by adding a(i, k) times row k of b, reading rows
            // contiguously.
            for (int k = 0; k < a.nCols; k++) {
                VectScaleAndAdd(b.nCols, out.aVec, out.rowIndex(i), a.getElement(i, k), b.aVec, b.rowIndex(k), out.aVec, out.rowIndex(i));
            }
        }
        return out;
    }

    /**
     * Keeps eigenvalues equal to limit.
     */
    public static void SetRank(Matrix m, double limit) {
        SetRank(m, limit, true);
    }

    /**
     * Drops from a diagonalized matrix the eigenpairs with eigenvalue below limit (and equal to it, unless
     * keepEqual); nRank becomes the number kept.
     */
    public static void SetRank(Matrix m, double limit, boolean keepEqual) {
        // Moves kept eigenpairs to the front in place; since diagonalize sorts ascending, the kept
        // ones are the largest. No absolute value is taken, unlike rankLimit. E.g. eigenvalues
        // [-1, 0, 3] with limit 0 keep 0 and 3 (nRank 2), or only 3 when keepEqual is false.
        int n = m.aEVa.nRows, k = 0, c = m.aLEV.nCols;
        for (int i = 0; i < n; i++) {
            double ev = m.aEVa.aVec[i];
            if (ev > limit || keepEqual && ev == limit) {
                m.aEVa.aVec[k] = ev;
                System.arraycopy(m.aLEV.aVec, i * c, m.aLEV.aVec, k * c, c);
                System.arraycopy(m.aREV.aVec, i * c, m.aREV.aVec, k * c, c);
                k++;
            }
        }
        // Only aEVa's array is truncated; aLEV and aREV keep their arrays with nRows lowered, so
        // their rows past k are left over but unread by getInverse.
        m.aEVa.nRows = k;
        m.aEVa.aVec = java.util.Arrays.copyOf(m.aEVa.aVec, k);
        m.aLEV.nRows = k;
        m.aREV.nRows = k;
        m.nRank = k;
    }
}
