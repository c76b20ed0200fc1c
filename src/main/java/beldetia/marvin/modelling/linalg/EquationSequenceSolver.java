/*
 * Solves coeffMat · coeffMatᵀ · z = y for z and returns coeffMatᵀ · z, so coeffMat times the
 * returned x approximates y. The solve is a quasi-Newton iteration in which inverse estimates
 * (coeffMat · coeffMatᵀ)⁻¹. The estimate starts out diagonal and is refined by symmetric rank-one
 * updates. It is kept between calls, so later right-hand sides reuse it. When the iteration runs
 * too long, or when the estimated start is turned off, the product matrix is inverted directly and
 * that inverse replaces the estimate.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

public class EquationSequenceSolver {

    /**
     * Must have one row per entry of y, because the temporaries are sized by y.length.
     */
    private JLinAlg.Matrix coeffMat = null;
    /**
     * Estimate of the inverse of coeffMat · coeffMatᵀ, carried across calls and dropped when the
     * row count changes.
     */
    private JLinAlg.Matrix inverse = null;
    private boolean estimatedInitialInverse = true;
    private double convergenceLimit = 0.f;
    private double convergence = 1.E-8;
    private int verboseLevel = 0;
    private int coeffRank = 0;
    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;

    public double[] solve(double[] y) {
        return solve(y, (double[])null);
    }

    public double[] solve(double[] y, double[] x) {
        // A NaN in y is only reported; the solve goes on.
        if (!U.isDoubleOK(y)) ErrPrint.errPrint("NaN got in solve: ", y);
        // Sets a relative target: for y of length 2.0 the loop stops once the residual is at most
        // 2e-6. A zero y gives a zero target and a zero first residual, so no cycle runs.
        convergenceLimit = JLinAlg.VLength(y)*1E-6;
        if (coeffMat == null) {
            throw new UnsupportedOperationException(
                    "Coefficient matrix has not been set in EquationSequenceSolver.solve().");
        }
        // The rank defaults to the row count until a direct inversion reports the actual rank.
        if (getCoeffRank() == 0) {
            setCoeffRank(coeffMat.nRows);
        }

        if (inverse != null && inverse.nRows != coeffMat.nRows) {
            inverse = null;
        }
        if (x == null) {
            x = new double[coeffMat.nCols];
        }

        double[] xTmp = new double[y.length];
        double[] x0Tmp = new double[y.length];

        double[] deltaY = new double[y.length];
        double[] deltaY0 = new double[y.length];
        double[] deltaXTmp = new double[y.length];
        double[] deltaYTmp = new double[y.length];
        double[] deltaXRef = new double[y.length];
        double[] deltaYRef = new double[y.length];

        if (inverse == null) {
            if (analyticMonitor != null) {
                analyticMonitor.start();
            }
            BitSet mType = new BitSet();
            mType.set(2);
            mType.set(1);
            inverse = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, mType);
            // Direct path: inverts coeffMat · coeffMatᵀ, copies its lower triangle into inverse,
            // and returns coeffMatᵀ times inverse · y without iterating.
            if (!estimatedInitialInverse) {
                JLinAlg.Matrix mMt = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, mType);
                JLinAlg.mMtMultiply(coeffMat, coeffMat, mMt);
                mMt.zeroLimit = 1.E-12;
                JLinAlg.Matrix mMtInverse = mMt.getInverse();
                setCoeffRank(mMt.nRank);
                for (int i = 0; i < inverse.nRows; i++) {
                    for (int j = 0; j <= i; j++) {
                        inverse.setElement(i, j, mMtInverse.getElement(i, j));
                    }
                }
                xTmp = JLinAlg.mVMultiply(inverse, y, xTmp);
                // The lowered threshold lets later SR1 updates with small denominators still
                // apply.
                inverse.zeroLimit = 1.E-20;
                if (analyticMonitor != null) {
                    analyticMonitor.stop();
                }
                x0Tmp = JLinAlg.mVMultiply(mMt, xTmp, x0Tmp);
                deltaXTmp = JLinAlg.mtVMultiply(coeffMat, JLinAlg.vectSubtract(y, x0Tmp), x);
                double[] ret = JLinAlg.mtVMultiply(coeffMat, xTmp, x);
                return ret;

            } else {
                // Estimated start: a diagonal of reciprocals of rowDot(i, i), with 0 wherever that
                // value is near zero.
                for (int i = 0; i < inverse.nRows; i++) {
                    double d = coeffMat.rowDot(i, i);
                    if (Math.abs(d) > inverse.zeroLimit) {
                        d = 1 / d;
                    } else {
                        d = 0;
                    }
                    inverse.setElement(i, i, d);
                }
            }
        }


        deltaY = JLinAlg.VectCopy(y, deltaY);
        if (numericMonitor != null) {
            numericMonitor.start();
        }

        int iCycle=0;
        // Each cycle takes the step deltaXTmp = inverse · residual and its image deltaYTmp under
        // coeffMat · coeffMatᵀ. sigma = ⟨residual, image⟩ / ⟨image, image⟩ is the step length that
        // minimizes the residual along that image.
        while (JLinAlg.VLength(deltaY) > convergenceLimit) {
            deltaXTmp = JLinAlg.mVMultiply(inverse, deltaY, deltaXTmp);
            deltaYTmp = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, deltaXTmp), deltaYTmp);
            double sigma = JLinAlg.VDot(deltaY, deltaYTmp)/JLinAlg.VDot(deltaYTmp, deltaYTmp);
            double sigma0 = sigma;

            // When sigma is below 1e-3 in magnitude, the raw residual becomes the direction
            // instead, and sigma is recomputed for it.
            if (Math.abs(sigma) < 1E-3) {
                JLinAlg.VectScaleAndAdd(xTmp, sigma, deltaXTmp, x0Tmp);
                deltaY0 = JLinAlg.vectSubtract(y, JLinAlg.mVMultiply(coeffMat,
                        JLinAlg.mtVMultiply(coeffMat, x0Tmp), deltaYTmp), deltaY0);
                JLinAlg.VectCopy(deltaY, deltaXRef);
                deltaYRef = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, deltaXRef), deltaYRef);
                sigma = JLinAlg.VDot(deltaY, deltaYRef)/JLinAlg.VDot(deltaYRef, deltaYRef);
                JLinAlg.VectCopy(deltaXRef, deltaXTmp);
                JLinAlg.VectCopy(deltaYRef, deltaYTmp);
            }
            JLinAlg.VectScaleAndAdd(xTmp, sigma, deltaXTmp, xTmp);
            // Applies the SR1 secant update with the pair (image, step), so that inverse
            // afterwards maps deltaYTmp to deltaXTmp.
            inverse = updateSR1(deltaYTmp, deltaXTmp, inverse);
            // The residual is recomputed from y and xTmp rather than updated.
            deltaY = JLinAlg.vectSubtract(y, JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, xTmp), deltaYTmp), deltaY);
            iCycle++;
            if (verboseLevel > 0) System.err.println("Solver:\t"+iCycle+"\t"+JLinAlg.VLength(deltaY)
                    +" >\t"+convergenceLimit+"\t"+sigma0+"\t"+sigma);
            // After more than ten cycles per unknown, for example 31 cycles for y of length 3, the
            // solver switches to direct inversion and returns that result. The inverse then stays
            // stored for later calls.
            if (iCycle > y.length*10) {
                if (numericMonitor != null) {
                    numericMonitor.stop(iCycle);
                }
                if (analyticMonitor != null) {
                    analyticMonitor.start();
                }
                BitSet mType = new BitSet();
                mType.set(2);
                mType.set(1);
                inverse = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, mType);
                JLinAlg.Matrix mMt = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, mType);
                JLinAlg.mMtMultiply(coeffMat, coeffMat, mMt);
                mMt.zeroLimit = 1.E-12;
                JLinAlg.Matrix mMtInverse = mMt.getInverse();
                setCoeffRank(mMt.nRank);
                for (int i = 0; i < inverse.nRows; i++) {
                    for (int j = 0; j <= i; j++) {
                        inverse.setElement(i, j, mMtInverse.getElement(i, j));
                    }
                }
                xTmp = JLinAlg.mVMultiply(inverse, y, xTmp);
                inverse.zeroLimit = 1.E-20;
                if (analyticMonitor != null) {
                    analyticMonitor.stop();
                }
                x0Tmp = JLinAlg.mVMultiply(mMt, xTmp, x0Tmp);
                deltaXTmp = JLinAlg.mtVMultiply(coeffMat, JLinAlg.vectSubtract(y, x0Tmp), x);
                double[] ret = JLinAlg.mtVMultiply(coeffMat, xTmp, x);
                return ret;
            }

            if (iCycle % 1000 == 0) {
            }

        }
        if (numericMonitor != null) {
            numericMonitor.stop(iCycle);
        }
        x0Tmp = JLinAlg.mtVMultiply(coeffMat, xTmp, x);

        // The result is coeffMatᵀ times the accumulated z, written into x when x was given.
        double[] ret = JLinAlg.mtVMultiply(coeffMat, xTmp, x);
        return ret;
    }

    /**
     * Symmetric rank-one update a += e·eᵀ / ⟨e, x⟩ with e = y − a·x; for symmetric a, a·x then
     * equals y. Only the lower triangle within the matrix size is written. The update is skipped
     * when |⟨e, x⟩| is below a.zeroLimit. a is changed in place and returned.
     */
    public static JLinAlg.Matrix updateSR1(double[] x, double[] y, JLinAlg.Matrix a) {
        double[] e = JLinAlg.vectSubtract(y, JLinAlg.mVMultiply(a, x));
        if (e.length > a.nRows) {
            System.err.println("Size mismatch in SR1.");
        }
        double d = JLinAlg.VDot(e, x);
        if (Math.abs(d) < a.zeroLimit) {
            return a;
        }
        for (int i = 0; i < e.length; i++) {
            for (int j = 0; j <= i; j++) {
                if (i < a.nRows && j < a.nCols) {
                    double aij = a.getElement(i, j);
                    a.setElement(i, j, aij + e[i] * e[j] / d);
                }
            }
        }
        return a;
    }

    public double[] solve(JLinAlg.Matrix a, double[] y) {
        setCoeffMat(a);
        return solve(y);
    }

    /**
     * In this form x comes before y, unlike solve(y, x).
     */
    public double[] solve(JLinAlg.Matrix a, double[] x, double[] y) {
        setCoeffMat(a);
        return solve(y, x);
    }

    public JLinAlg.Matrix getCoeffMat() {
        return coeffMat;
    }

    /**
     * A new matrix keeps the stored inverse unless its row count differs.
     */
    public void setCoeffMat(JLinAlg.Matrix coeffMat) {
        this.coeffMat = coeffMat;
    }

    public JLinAlg.Matrix getInverse() {
        return inverse;
    }

    public void setInverse(JLinAlg.Matrix inverse) {
        this.inverse = inverse;
    }

    public boolean isEstimatedInitialInverse() {
        return estimatedInitialInverse;
    }

    /**
     * False makes the next solve without a stored inverse invert directly instead of iterating.
     */
    public void setEstimatedInitialInverse(boolean estimatedInitialInverse) {
        this.estimatedInitialInverse = estimatedInitialInverse;
    }

    public void setConvergence(double convergence) {

        this.convergence = convergence;
    }

    public double getConvergence() {
        return convergence;
    }

    public int getCoeffRank() {
        return coeffRank;
    }

    private void setCoeffRank(int coeffRank) {
        this.coeffRank = coeffRank;
    }

    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }

    public void setNumericMonitor(MonitorI numericMonitor) {
        this.numericMonitor = numericMonitor;
    }

    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }

    public void setAnalyticMonitor(Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }
}
