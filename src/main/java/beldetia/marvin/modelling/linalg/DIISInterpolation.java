/*
 * Computes weights that express a target vector as a combination of stored vectors, with the
 * weights summing to one. The vectors are reduced to differences from a center vector, and the
 * weights come from a least-squares solve over the Gram matrix of those differences. A full
 * subspace, centered on the non-excepted vector nearest the mean, is built on the first request
 * and kept until new vectors are set. When any radius or component limit is set, each request
 * first projects the target onto that subspace. It then builds a second, trimmed subspace around
 * the vector nearest that projection and solves there. The inner subspace objects read the outer
 * fields' settings each time they are built.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.util.DoubleIntQuickSort;

import java.util.BitSet;

/**
 * DIIS interpolation: expresses a vector as a linear combination of the given subspace vectors.
 * The subspace is built from the differences of the subspace vectors to the one nearest to a center,
 * optionally reduced by component count and radius limits, and the coefficients are obtained
 * from the inverse of the overlap matrix of the differences.
 */
public class DIISInterpolation {

    /**
     * Differential subspace around a center vector, used to compute the interpolation coefficients.
     */
    private class DIIS {
        private double[][] subspaceVectors = null;
        /**
         * Differences of the kept vectors from the center vector once createSubspace has run; row
         * k belongs to stored vector diffIndeces[k]. It stays null until the first build, and
         * getCoefficients uses that null as its signal to build.
         */
        private double[][] differences = null;
        private int centerIdx = -1;
        private int[] diffIndeces = null;
        /**
         * Holds the center vector plus any vector whose difference from it has squared length at
         * most zeroLimit; the center weight is later shared among all of them.
         */
        private BitSet centerSet = null;
        /**
         * Set only on the second-stage subspace, so the radius and component limits trim that one
         * and never the full subspace.
         */
        private boolean checkLimits = false;

        private void createSubspace(double[] center) {
            int nVector = subspaceVectors.length;
            double minLen = Double.MAX_VALUE;
            // Picks the non-excepted vector nearest the given point as the center; on ties the
            // lower index wins because the comparison is strict.
            for (int i=0; i< nVector; i++) {
                if (except != null && except.get(i)) {
                    continue;
                }
                double d = JLinAlg.VLength(JLinAlg.vectSubtract(center, subspaceVectors[i]));
                if (d < minLen) {
                    minLen = d;
                    centerIdx = i;
                }
            }
            boolean check = checkLimits && useRadius;
            // In this first pass the differences are taken from the given point, not from the
            // center vector, because they only feed the radius test. Excepted rows are
            // overwritten, since j does not advance for them.
            differences = new double[nVector-1][];
            diffIndeces = new int[differences.length];
            centerSet = new BitSet(subspaceVectors.length);
            int j = 0;
            for (int i=0; i< nVector; i++) {
                if (i != centerIdx) {
                    differences[j] = JLinAlg.vectSubtract(subspaceVectors[i], center);
                    if (except == null || !except.get(i)) {
                        diffIndeces[j] = i;
                        j++;
                    }
                } else {
                    /*
                    Let it there, to make set coeffient 1.
                     */
                    centerSet.set(i);
                }
            }
            int nC = j;

            // Limits apply only on the second stage. nC is first capped by the component maximum,
            // then cut to the differences within the radius, but never below the component
            // minimum.
            if (check) {
                if (nComponentsMaxLimit > 0) {
                    // Component limits count the center vector too, hence the minus one.
                    nC = Math.min(nC, nComponentsMaxLimit-1);
                }
                double[] diff = new double[j];
                for (int i=0; i< diff.length; i++) {
                    diff[i] = JLinAlg.VLength(differences[i]);
                }
                // differences is rebuilt below from diffIndeces, so only the index order set here
                // carries into the result.
                DoubleIntQuickSort diqs = new DoubleIntQuickSort(1, diff, diffIndeces);
                diqs.qsort();
                // A radius of zero, as when both radius limits are 0, turns the radius cut off in
                // the loop below.
                double radius = Math.max(radiusLimit, diff[0]*relativeRadiusLimit);
                // Example: nC 5 with only 2 within the radius and nComponentsMinLimit 4 keeps
                // min(5, max(2, 3)) = 3 differences.
                int nRadiusOK = 0;
                for (int i = 0; i < nC; i++) {
                    if (radius == 0.f || diff[i] <= radius) {
                        nRadiusOK++;
                    }
                }
                /*
                Accept at least as many vectors as absolutelly required.
                 */
                nC = Math.min(nC, Math.max(nRadiusOK, nComponentsMinLimit-1));
            }
            // Second pass: takes differences relative to the center vector for the first nC
            // indices. A near-zero difference marks a duplicate of the center in centerSet instead
            // of taking a row. Kept rows are compacted toward the front.
            j=0;
            for (int i=0; i<nC; i++) {
                differences[j] = JLinAlg.vectSubtract(subspaceVectors[diffIndeces[i]], subspaceVectors[centerIdx]);
                if (JLinAlg.VDot(differences[j], differences[j]) <= zeroLimit) {
                    centerSet.set(diffIndeces[i]);
                } else if (except == null || !except.get(diffIndeces[i])) {
                    diffIndeces[j] = diffIndeces[i];
                    j++;

                }
            }
            nC = j;

            // Trims both arrays to the kept count, so their lengths give the subspace dimension
            // used by the solves.
            if (differences.length > nC) {
                double[][] tmpDiff = differences;
                int[] tmpDiffIdx = diffIndeces;
                differences = new double[nC][];
                diffIndeces = new int[nC];
                for (int i=0; i< nC; i++) {
                    differences[i] = tmpDiff[i];
                    diffIndeces[i] = tmpDiffIdx[i];
                }

            }
        }

        /**
         * Maps v to projectedV, which is the center plus a combination of the differences weighted
         * by the inverse of the difference matrix applied to v minus the center. c needs one slot
         * per stored vector.
         */
        private double [] getCoefficients(double[] v, double[] c) {
            if (c == null) {
                c = new double[subspaceVectors.length];
            }
            double[]  projectedV = JLinAlg.VLinComb(JLinAlg.mtVMultiply(
                    new JLinAlg.Matrix(differences).getInverse(zeroLimit),
                    JLinAlg.vectSubtract(v, subspaceVectors[centerIdx])), differences, null);
            projectedV = JLinAlg.VectAdd(projectedV, subspaceVectors[centerIdx], projectedV);

            if (useRadius) {
                // The partial subspace shares the stored vectors but builds its own center and
                // differences around the projection, which leaves the full subspace intact for
                // later calls.
                DIIS partialDIIS = new DIIS();
                partialDIIS.subspaceVectors = subspaceVectors;
                partialDIIS.checkLimits = true;
                partialDIIS.createSubspace(projectedV);
                c = partialDIIS.getSimpleCoefficients(v, c);
            } else {
                c = getSimpleCoefficients(v, c);
            }
            return c;
        }

        /**
         * Fits v minus the center in the span of the differences by least squares through their
         * overlap matrix. Writing v ≈ center + Σ c0_k (x_k − center) gives weight c0_k to each x_k
         * and 1 − Σ c0_k to the center, so the weights sum to one.
         */
        private double[] getSimpleCoefficients(double[] v, double[] c) {
            if (c == null) {
                c = new double[subspaceVectors.length];
            } else {
                JLinAlg.VectClear(c);
            }
            c[centerIdx] = 1;
            double[] c0 = null;
            double[] dV = JLinAlg.vectSubtract(v, subspaceVectors[centerIdx]);
            System.err.println("Shortest metrid from center is "+JLinAlg.VDot(dV, dV)+" ("+zeroLimit+")");
            // The squared distance of v from the center also serves as the eigenvalue cut-off when
            // the rank of the overlap matrix is set.
            double eigenValueLimit = JLinAlg.VDot(dV, dV);
            // If v coincides with the center within zeroLimit, the fit is skipped and the center
            // alone carries weight one.
            if (JLinAlg.VDot(dV, dV) > zeroLimit) {
                BitSet mType = new BitSet();
                mType.set(2);
                mType.set(1);
                JLinAlg.Matrix overlap = new JLinAlg.Matrix(differences.length, differences.length, mType);
                // Only the upper triangle, where j >= i, is filled.
                for (int i=0; i< differences.length; i++) {
                    for (int j=i; j< differences.length; j++) {
                        overlap.setElement(i, j, JLinAlg.VDot(differences[i], differences[j]));
                    }
                }
                overlap.reDiagonalize(zeroLimit);

                JLinAlg.SetRank(overlap, eigenValueLimit);

                /*
                Drop eigenvalues to reduce rank on demand.
                 */
                while (nDimensionMaxLimit > 0 && overlap.nRank > nDimensionMaxLimit) {
                    // Each pass resets the rank using the first eigenvalue element as the limit,
                    // and repeats until the rank is at most nDimensionMaxLimit. A limit of 0 or
                    // less skips the loop.
                    JLinAlg.SetRank(overlap, overlap.aEVa.getElement(0,0), false);
                }

                double[] spVec = new double[differences.length];
                for (int i = 0; i< spVec.length; i++) {
                    spVec[i] = JLinAlg.VDot(dV, differences[i]);
                }
                JLinAlg.Matrix oInverse = overlap.getInverse();
                c0 = JLinAlg.mVMultiply(oInverse, spVec);

                // Example: c0 = (0.3, 0.2) gives those weights to their two vectors and 1 − 0.5 =
                // 0.5 to the center.
                for (int i = 0; i< c0.length; i++) {
                    c[diffIndeces[i]] = c0[i];
                    c[centerIdx] = c[centerIdx]-c0[i];
                }

            }

            /*
            Spread the center coefficient evenly over redundant centers (including zero length differentials).
            */
            int nCenter = centerSet.cardinality();
            System.err.println("Degree of 0D redundancy: "+nCenter);
            if (nCenter > 1) {
                // Example: a center weight of 0.5 with two members in centerSet gives 0.25 to
                // each, so the total stays the same.
                double cc = c[centerIdx]/nCenter;
                for (int i = 0; i < subspaceVectors.length; i++) {
                    if (centerSet.get(i)) {
                        c[i] = cc;
                    }
                }
            }
            return c;
        }
    }

    /**
     * Threshold for squared lengths and inversion, shared by every build and solve.
     */
    private double zeroLimit = 1.e-12;
    /**
     * A value of 0 turns each of these limits off; the component limits count the center vector.
     */
    private int nComponentsMaxLimit = 0;
    private int nComponentsMinLimit = 0;
    private int nDimensionMaxLimit = 0;
    private double radiusLimit = 0;
    private double relativeRadiusLimit = 0;

    /**
     * Length of the longest stored vector, used to size the mean in getCenter.
     */
    private int vectMaxLength = 0;

    private DIIS fullDIIS = null;
    /**
     * Switched on by the radius and component-limit setters and never switched off by them; it
     * enables the second-stage subspace.
     */
    private boolean useRadius = false;
    private BitSet except = null;

    public DIISInterpolation() {
        super();
    }

    public DIISInterpolation(double[][] subspaceVectors) {
        super();
        setSubspaceVectors(subspaceVectors);
    }

    /**
     * Returns the arithmetic mean of all stored vectors, excepted ones included.
     */
    private double[] getCenter(double[][] subspaceVectors, double[] center) {
        if (center == null) {
            center = new double[vectMaxLength];
        }
        int nVector = subspaceVectors.length;
        for (int i=0; i< nVector; i++) {
            center = JLinAlg.VectAdd(subspaceVectors[i], center, center);
        }
        center = JLinAlg.VectScale(center, 1.0/nVector, center);
        return center;
    }

    public double [] getCoefficients(double[] v) {
        return getCoefficients(v, null);
    }

    /**
     * Returns the DIIS coefficients that express the given vector as a combination of the subspace vectors.
     * It is possible that some of the coefficients will be negative.
     * @param v target vector
     * @param c array to fill with the coefficients, or null
     * @return the coefficients, or null if no subspace vectors have been set
     */
    public double [] getCoefficients(double[] v, double[] c) {
        if (fullDIIS == null) {
            return null;
        }
        // Builds the full subspace only on the first call after setSubspaceVectors, so limit or
        // except changes made later do not rebuild it.
        if (fullDIIS.differences == null) {
            fullDIIS.createSubspace(getCenter(fullDIIS.subspaceVectors, null));
        }
        return fullDIIS.getCoefficients(v, c);
    }

    public double getNComponentsMaxLimit() {
        return nComponentsMaxLimit;
    }

    public double getNComponentsMinLimit() {
        return nComponentsMinLimit;
    }

    public int getNDimensionMaxLimit() {
        return nDimensionMaxLimit;
    }

    public double getRadiusLimit() {
        return radiusLimit;
    }

    public double getRelativeRadiusLimit() {
        return relativeRadiusLimit;
    }

    public double[][] getSubspaceVectors() {
        if (fullDIIS == null) {
            return null;
        }
        return fullDIIS.subspaceVectors;
    }

    public double getZeroLimit() {
        return zeroLimit;
    }

    public boolean isUseRadius() {
        return useRadius;
    }

    public void setNComponentsMaxLimit(int componentsMaxLimit) {
        // Also switches on the two-stage path, as the other limit setters do, except
        // setNDimensionMaxLimit.
        this.useRadius = true;
        this.nComponentsMaxLimit = componentsMaxLimit;
    }

    public void setNComponentsMinLimit(int componentsMinLimit) {
        this.useRadius = true;
        this.nComponentsMinLimit = componentsMinLimit;
    }

    public void setNDimensionMaxLimit(int dimensionMaxLimit) {
        this.nDimensionMaxLimit = dimensionMaxLimit;
    }

    public void setRadiusLimit(double radiusLimit) {
        this.useRadius = true;
        this.radiusLimit = radiusLimit;
    }

    public void setRelativeRadiusLimit(double relativeRadiusLimit) {
        this.useRadius = true;
        this.relativeRadiusLimit = relativeRadiusLimit;
    }

    public void setSubspaceVectors(double[][] subspaceVectors) {
        // A fresh subspace object drops any earlier build, so the next getCoefficients rebuilds
        // around these vectors; the array is stored by reference.
        fullDIIS = new DIIS();
        vectMaxLength = 0;
        for (int i=0; i< subspaceVectors.length; i++) {
            if (subspaceVectors[i].length > vectMaxLength) {
                vectMaxLength = subspaceVectors[i].length;
            }
        }
        fullDIIS.subspaceVectors = subspaceVectors;
    }

    public void setZeroLimit(double zeroLimit) {
        this.zeroLimit = zeroLimit;
    }

    public BitSet getExcept() {
        return except;
    }

    /**
     * Enables/disables individual components. They still are involved in the fitting, but not in the interpoation.
     * Recommended to set only before getCoefficients is called.
     * @param except
     */
    public void setExcept(BitSet except) {
        this.except = except;
    }
}
