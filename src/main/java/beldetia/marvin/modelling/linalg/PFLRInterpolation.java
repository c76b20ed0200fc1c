package beldetia.marvin.modelling.linalg;

import beldetia.util.DoubleIntQuickSort;

import java.util.BitSet;

/**
 * Performs a projective and fast linear response based (PFLR) interpolation
 * for test vectors with the related responses in a multi-dimensional linear
 * parameter space.
 *
 */
public class PFLRInterpolation
{
    /**
     * Shared by every DIIS object, since DIIS is an inner class and reads this field of the
     * enclosing instance. It is passed to each JLinAlg vector call made here.
     */
    private BitSet selection = null;

    /**
     * DIIS (Direct Inversion in Iterative Subspace) interpolation
     * @category Internal
     */
    private class DIIS
    {
	// ------------ Fields --------------------------------
	// In the description of fields comments as follows:
	// State(S): vector indicating the state of the object
	// Property(P): other characteristics of the object

	private double[][] subspaceVectors = null;
	//Community:(in JavaDoc)
	//{Set } subspaceVectors
	//Possible Real subspaceVectors 2D array of Real 1D arrays
	//Label Set of vectors spanning the subspace for DIIS interpolation
	//End
	// S
	private double[][] differences = null;
	//Community:(in JavaDoc)
	//{Set } differences
	//Possible Real differences 2D array of Real 1D arrays
	//Label Differences of the subspace vectors from the subspace vector
	// nearest to the center vector
	//End
	// -
	private int centerIdx = -1;
	//Community:(in JavaDoc)
	//{Set } centerIdx
	//Possible Real centerIdx Non-negative int
	//Label Index of the subspace vector set as a DIIS center
	//End
	// S
	private int[] diffIndeces = null;
	//Community:(in JavaDoc)
	//{Set } diffIndeces
	//Possible Real diffIndeces Non-negative int 1D array
	//Label Indeces of the difference vectors in the original vector set
	//End
	// -
	private BitSet centerSet = null;
	//Community:(in JavaDoc)
	//{Set } centerSet
	//Possible Real centerSet set array
	//Label Indeces of the subspace vectors related to center vector
	//End
	// -
	private boolean checkLimits = false;
	//Community:(in JavaDoc)
	//{Set } checkLimits
	//Default Real false
	//Possible Real checkLimits boolean
	//Label Flag showing if radius limit check is needed
	//End
	// P

	// ------------ Command methods -----------
	private void createSubspace(double[] center)
    	//Community:(in JavaDoc) On input: empty
    	//Community:(in JavaDoc) On output: non empty
    	//Community:(in JavaDoc) (except for centerIdx)
        //Description:(in JavaDoc)
        //
        // Simple array utility for DIIS interpolation.
	//
        // First determinate the subspace vector nearest to the center vector.
        //
        // Form the differences of the other vectors from this nearest vector,
        // keeping only those whose squared norm is greater than zeroLimit.
        // If radius limits are checked, the number of differences is constrained.
	//
        // AlgorithmEnd

    	{
            // Needs at least one subspace vector. With none, the differences array below gets a
            // negative size and throws. Zero limit, limits and except are read from the enclosing
            // instance at the time of the call.
            int nVector = subspaceVectors.length;

            // first define the subspace vector nearest to the center vector
            double minLen = Double.MAX_VALUE;
            // Strict < keeps the lowest index on ties. If every vector is excepted, centerIdx
            // keeps its previous value, which is -1 on a fresh DIIS.
            for(int i=0; i<nVector; i++)
            {
                if((except==null) || !except.get(i))
                {
                    double d = JLinAlg.VLength(JLinAlg.vectSubtract(center, subspaceVectors[i]), selection);
                    if(d<minLen)
                    {
                        minLen = d;
                        centerIdx = i;
                    }
                }
            }
            // The fullDIIS object never sets checkLimits, so limits only apply in the partial DIIS
            // built inside getCoefficients.
            boolean check = checkLimits && useRadius;
            // Sized for every vector but the nearest one. The array is shrunk at the end once the
            // kept count is known.
            differences = new double[nVector-1][];
            diffIndeces = new int[differences.length];
            centerSet = new BitSet(subspaceVectors.length);
            // subtract center vector element by element from all other vectors
            int j = 0;
            for(int i=0; i<nVector; i++)
            {
                if(i!=centerIdx)
                {
                    // These differences are taken from the center argument, not from the nearest
                    // vector. They only feed the radius sort below and are recomputed later. An
                    // excepted vector is written to slot j without advancing j, so the next
                    // allowed vector overwrites it.
                    differences[j] = JLinAlg.vectSubtract(subspaceVectors[i], center, selection);
                    if((except==null) || !except.get(i)) // allowed only
                    {
                        diffIndeces[j] = i;
                        j++;
                    }
                } else {
                    centerSet.set(i);
                }
            }
            // nC is the count of allowed vectors other than the nearest one.
            int nC = j;
            if(check)
            {
                // limit subspace dimension if necessary
                if (nComponentsMaxLimit>0)
                    nC = Math.min(nC, nComponentsMaxLimit-1);
                // calculate the vector lengths
                double[] diff = new double[j];
                for(int i=0; i<diff.length; i++)
                    diff[i] = JLinAlg.VLength(differences[i], selection);
                // sort the array and from the closer vectors select those inside the radius,
                // but at least nComponentsMinLimit-1 and not more than nC vectors
                DoubleIntQuickSort diqs = new DoubleIntQuickSort(1, diff, diffIndeces);
                diqs.qsort();
                // With no allowed differences, diff is empty and diff[0] throws. Example:
                // radiusLimit 0.5, diff[0] 0.2 and relativeRadiusLimit 3 give max(0.5, 0.6) = 0.6.
                double radius = Math.max(radiusLimit, diff[0] * relativeRadiusLimit);
                int nRadiusOK = 0;
                for(int i=0; i<nC; i++)
                {
                    // A radius of 0, from both limits being 0, accepts every vector.
                    if((radius == 0) || (diff[i] <= radius))
                        nRadiusOK++;
                }
                // The min limit can raise the count but never above nC. Example: nC 4, nRadiusOK 1
                // and min limit 3 give min(4, max(1, 2)) = 2.
                nC = Math.min(nC, Math.max(nRadiusOK, nComponentsMinLimit-1));
            }
            j = 0;
            for(int i=0; i<nC; i++)
            {
                // Recomputed against the nearest subspace vector, the real plane origin used by
                // getCoefficients.
                differences[j] = JLinAlg.vectSubtract(subspaceVectors[diffIndeces[i]], subspaceVectors[centerIdx], selection);
                if(JLinAlg.VDot(differences[j], differences[j], selection) <= zeroLimit)
                {
                    // A vector within zeroLimit of the nearest one becomes a copy of the center
                    // rather than a direction. This keeps the overlap matrix free of zero rows.
                    centerSet.set(diffIndeces[i]);
                } else
                if((except==null) || !except.get(diffIndeces[i])) // allowed only
                {
                    diffIndeces[j] = diffIndeces[i];
                    j++;
                }
            }
            nC = j;
            // Later code sizes the overlap from differences.length and indexes diffIndeces by it,
            // so both must hold exactly the kept entries.
            if(differences.length>nC)
            {   // make arrays smaller
                double[][] tmpDiff = differences;
                int[] tmpDiffIdx = diffIndeces;
                differences = new double[nC][];
                diffIndeces = new int[nC];
                for(int i=0; i<nC; i++)
                {
                    differences[i] = tmpDiff[i];
                    diffIndeces[i] = tmpDiffIdx[i];
                }
            }
    	}

    /**
     * Returns one weight per subspace vector. The projection is built first so that, with radius
     * limits on, the partial subspace is centred on the point of the plane nearest to v.
     */
    private double[] getCoefficients(double[] v, double[] c)
        //Description:(in JavaDoc)
        //Get coefficients for reconstructing vector in interpolation.
        //Preconditions:
        //Differences must been already calculated.
        //AlgorithmEnd
    	{
    		// project the given vector onto the plane defined by the differences
            if(c==null)
                c = new double[subspaceVectors.length];
    		// The plane passes through subspaceVectors[centerIdx], hence the subtraction here and
    		// the add-back below.
    		double[] projectedV = JLinAlg.VLinComb(JLinAlg.mtVMultiply(new JLinAlg.Matrix(differences).
                getInverse(zeroLimit), JLinAlg.vectSubtract(v, subspaceVectors[centerIdx], selection)), differences, null);
    		// add back subspacevector
                projectedV = JLinAlg.VectAdd(projectedV, subspaceVectors[centerIdx], projectedV, selection);
		boolean check = useRadius;
                if(check)
                {
                    // A fresh DIIS per call shares the subspaceVectors array but has its own
                    // differences, centerIdx and centerSet. The cached state of this object is
                    // left untouched.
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
     * The weights always sum to 1. The center starts at 1 and each c0[i] added to a vector is
     * subtracted from the center. Example: c0 = {0.3, 0.2} gives 0.5 for the center, then 0.3 and
     * 0.2.
     */
    private double[] getSimpleCoefficients(double[] v, double[] c)
        //Community:(in JavaDoc) Preconditions: Differences must been already calculated.
        //Description:(in JavaDoc)
        //
        // Get coefficients for reconstructing vector in interpolation.
        //
        // This simple method should be used when only an approximate
        // linear transformation of the differencevectors into a new subspace
	// could be made e.g. due to ill conditioned overlap matrix of the
	// difference vectors.
	//
        // Handles the case where target is in same space as our best guess
	// (nearest location gives 0, 0 ..).
        //
        // Preconditions:
	// Differences must been already calculated.
        //
        // AlgorithmEnd
    	{
            // A caller-supplied c is cleared and must hold at least subspaceVectors.length
            // entries.
            if(c==null)
            {
                c = new double[subspaceVectors.length];
            } else {
                JLinAlg.VectClear(c);
            }
            c[centerIdx] = 1;
            double[] dV = JLinAlg.vectSubtract(v, subspaceVectors[centerIdx], selection);
            // The squared distance from v to the center also serves as the rank threshold handed
            // to SetRank.
            double eigenValueLimit = JLinAlg.VDot(dV, dV, selection);

            // When v lies within zeroLimit of the center, the result is weight 1 on the center
            // alone.
            if(JLinAlg.VDot(dV, dV, selection)>zeroLimit)
            {
                // handle problem where target is in same space as our best guess
                // (nearest location gives 0, 0 ..)
                BitSet mType = new BitSet();
                mType.set(2);
                mType.set(1);
                JLinAlg.Matrix overlap = new JLinAlg.Matrix(differences.length, differences.length, mType);

                for(int i=0; i<differences.length; i++)
                {
                    for(int j=i; j<differences.length; j++)
                    {
                        overlap.setElement(i, j, JLinAlg.VDot(differences[i], differences[j], selection));
                    }
                }
                overlap.reDiagonalize(zeroLimit);
                JLinAlg.SetRank(overlap, eigenValueLimit);
                // neglect the smallest eigenvalues until allowed number of dimensions is reached
                double[] c0 = null;
                // The loop ends only if each SetRank call lowers nRank.
                while( (nDimensionMaxLimit>0) && (overlap.nRank > nDimensionMaxLimit) )
                {
                    JLinAlg.SetRank(overlap, overlap.aEVa.getElement(0, 0), false);
                }
                // calculate coefficients of the linear transformation
                // solve A*B = dV by multiplying both sides with the inverse of A
                // -> B = (A^-1)*dV
                double[] spVec = new double[differences.length];
                // spVec is the right-hand side of overlap * c0 = spVec, the normal equations for
                // dV in the difference basis.
                for(int i=0; i<spVec.length; i++)
                    spVec[i] = JLinAlg.VDot(dV, differences[i], selection);
                JLinAlg.Matrix oInverse = overlap.getInverse();
                c0 = JLinAlg.mVMultiply(oInverse, spVec);
                // c0, differences and diffIndeces all have the same length after createSubspace
                // shrinks them.
                for(int i=0; i<c0.length; i++)
                {
                    c[diffIndeces[i]] = c0[i];
                    c[centerIdx] -= c0[i];
                }
            }
            int nCenter = centerSet.cardinality();
            // Near-duplicates of the center share its weight equally, so the sum stays 1. Example:
            // 0.5 over 2 copies gives 0.25 each.
            if(nCenter>1)
            {
                double cc = c[centerIdx] / nCenter;
                for(int i=0; i<subspaceVectors.length; i++)
                {
                    if(centerSet.get(i))
                        c[i] = cc;
                }
            }
            return c;
    	}

    }

    /**
     * Get the selection bitset.
     */
    public BitSet getSelection()
    {
	return selection;
    }

    /**
     * Sets selectionmask the parameter.
     */
    public void setSelection(BitSet selection)
    {
	// Stored by reference, so later changes to the BitSet affect later calls.
	this.selection = selection;
    }

    
    // ------------ Fields --------------------------------
    // In the description of fields comments as follows:
    // State(S): vector indicating the state of the object
    // Property(P): other characteristics of the object

    /**
     * Values below this limit are considered as zero.
     */
    private double zeroLimit = 1.0E-12d;

    /**
     * Maximum number of subspace elements used for the interpolation.
     * Value less than 1 means unlimited number.
     */
    private int nComponentsMaxLimit = 0;

    /**
     * Minimum number of subspace elements used for the interpolation.
     * Value less than 1 means unlimited number, but it is not very sensible.
     */
    private int nComponentsMinLimit = 0;

    /**
     * Maximum number of subspace dimensions used for the interpolation.
     * Value less than 1 means unlimited number.
     */
    private int nDimensionMaxLimit = 0;

    /**
     * Maximum radius length [in Euclidean metrics] to the subspace elements
     * used to constrain the active space. A subspace vector is used if it
     * is inside the radius. If the value is 0.0 then no radius based
     * constraint will be involved into the subspace-constraint.
     */
    private double radiusLimit = 0.0d;

    /**
     * Relative maximum radius length to the subspace elements
     * used to constrain the active space. A subspace vector is used if it
     * is inside the radius determined by its relative length to the radius
     * of the smallest subspace vector set as the center of interpolation.
     * If the value is 0.0 then no radius constraint will be used.
     */
    private double relativeRadiusLimit = 0.0d;

    /**
     * The length of the longest vector in the subspace. It is needed to create
     * the center of the subspace.
     */
    private int vectMaxLength = 0;

    /**
     * The DIIS object containing all subspace vectors.
     */
    private DIIS fullDIIS = null;

    /**
     * If any radius limit parameter was set then this member is true
     * auto-matically.
     * If it is false, the full subspace vector set is used for the
     * interpolation. Otherwise the subspace size will be limited.
     */
    private boolean useRadius = false;

    /**
     * Bitset which specify which elements should be not used when calculate the coefficients.
     */
    private BitSet except = null;

    /**
     * If true, the interpolation plane center vector will set to the center of the vectors
     * (instead of taking the first subspace vector as a starting point).
     */
    private boolean useCenter = false;

    public boolean isUseCenter() {
    	return useCenter;
    }
    
    /**
     * Only read when the full subspace is first built. After the first getCoefficients call it has
     * no effect until setSubspaceVectors is called again.
     */
    public void setUseCenter(boolean useCenter) {
    	this.useCenter = useCenter;
    }
    

    // ------------ Public methods -------------------------

    /**
     * Creates an empty rfl object.
     */
    public PFLRInterpolation()
    {
    }

    /**
     * Creates a new rfl object with fixed PFLR interpolation subspace
     *
     * @param subspaceVectors is an array of test vectors
     */
    public PFLRInterpolation(double[][] subspaceVectors)
    {
	setSubspaceVectors(subspaceVectors);
    }

    /**
     * Calculates the "mean vector", starting from the vectorset
     *
     * @param subspaceVectors is the input vectors
     * @param center is the result vector
     */
    private double[] getCenter(double[][] subspaceVectors, double[] center)
    {
        // Excepted vectors are included in the mean. Example: {1, 2} and {3, 4} give {2, 3}.
        if(center==null)
            center = new double[vectMaxLength];
        int nVector = subspaceVectors.length;
        for(int i=0; i<nVector; i++)
            center = JLinAlg.VectAdd(subspaceVectors[i], center, center, selection);
        center = JLinAlg.VectScale(center, 1.0/nVector, center);
	return center;
    }

    /**
     * Results are coefficients of the differences for the interpolation
     *
     * @param v is the vector
     */
    public double[] getCoefficients(double[] v)
    {
    	return getCoefficients(v, null);
    }

    /**
     * Results are coefficients of the differences for the interpolation
     *
     * @param v is the vector
     * @param c is the coefficients vector
     */
    public double[] getCoefficients(double[] v, double[] c)
    {
	// Returns null until subspace vectors are set.
	if(fullDIIS==null)
	    return null;
        // The full subspace is built once and cached. Later changes to except, zeroLimit or
        // useCenter do not rebuild it.
        if(fullDIIS.differences == null)
        {
            if(isUseCenter())
                fullDIIS.createSubspace(getCenter(fullDIIS.subspaceVectors, null));
            else
                fullDIIS.createSubspace(fullDIIS.subspaceVectors[0]);
        }
	return fullDIIS.getCoefficients(v, c);
    }

    /**
     * Gets the componentsmaxlimit.
     *
     * Maximum number of interpolation subspace elements
     *
     */
    public double getNComponentsMaxLimit()
    {
	// The int field is widened to double.
	return nComponentsMaxLimit;
    }

    /**
     * Gets the componentsminlimit.
     *
     * Minimum number of interpolation subspace elements
     *
     */
    public double getNComponentsMinLimit()
    {
	return nComponentsMinLimit;
    }

    /**
     * Gets the dimensionmaxlimit.
     *
     * Maximum interpolation subspace dimension
     *
     */
    public int getNDimensionMaxLimit()
    {
	return nDimensionMaxLimit;
    }

    /**
     * Gets the radiuslimit.
     *
     * Maximum radius length (in Euclidean metrics)to the subspace vectors
     * used to constrain the active space. A subspace vector is used if it
     * is inside the radius.
     *
     */
    public double getRadiusLimit()
    {
	return radiusLimit;
    }

    /**
     * Gets the relativeradiuslimit.
     *
     * Maximum relative radius length inside a subspace vector is used
     * for the interpolation constraint.
     *
     */
    public double getRelativeRadiusLimit()
    {
	return relativeRadiusLimit;
    }

    /**
     * Gets the subspacevectors.
     */
    public double[][] getSubspaceVectors()
    {
	if(fullDIIS==null)
	    return null;
	return fullDIIS.subspaceVectors;
    }

    /**
     * Gets the zerolimit.
     * Returns just the parameter value.
     */
    public double getZeroLimit()
    {
	return zeroLimit;
    }

    /**
     * Returns just the parameter value.
     */
    public boolean isUseRadius()
    {
	return useRadius;
    }

    /**
     * Sets the componentsmaxlimit. Some usage constraints giving sensible.
     * Maximum number of interpolation subspace elements.
     */
    public void setNComponentsMaxLimit(int componentsMaxLimit)
    //Community:(in JavaDoc) Default Real 0
    {
	// Any component or radius setter turns useRadius on for good. Setting a limit back to 0 does
	// not turn it off.
	useRadius = true;
	nComponentsMaxLimit = componentsMaxLimit;
    }

    /**
     * Sets the componentsminlimit.
     * Minimum number of interpolation subspace elements
     */
    public void setNComponentsMinLimit(int componentsMinLimit)
    //Community:(in JavaDoc) Default Real 0
    {
	useRadius = true;
	nComponentsMinLimit = componentsMinLimit;
    }

    /**
     * Sets the dimensionmaxlimit. Some usage constraints giving sensible.
     * Maximum interpolation subspace dimension.
     */
    public void setNDimensionMaxLimit(int dimensionMaxLimit)
    //Community:(in JavaDoc) Default Real 0
    {
	// Does not touch useRadius, because the dimension limit is applied in getSimpleCoefficients on
	// both paths.
	nDimensionMaxLimit = dimensionMaxLimit;
    }

    /**
     * Sets the radiuslimit directly.
     * Maximum radius length (in Euclidean metrics) to the subspace vectors
     * used to constrain the active space. A subspace vector is used if it
     * is inside the radius.
     */
    public void setRadiusLimit(double radiusLimit)
    //Community:(in JavaDoc) Default Real 0.0d
    {
	useRadius = true;
	this.radiusLimit = radiusLimit;
    }

    /**
     * Sets the relative radiuslimit.
     * Maximum relative radius length inside a subspace vector is used
     * for the interpolation constraint.
     */
    public void setRelativeRadiusLimit(double relativeRadiusLimit)
    //Community:(in JavaDoc) Default Real 0.0d
    {
	useRadius = true;
	this.relativeRadiusLimit = relativeRadiusLimit;
    }

    /**
     * Define the vectors of the interpolation subspace
     *
     * @param subspaceVectors is an array of test vectors
     */
    public void setSubspaceVectors(double[][] subspaceVectors)
    {
	// A new DIIS drops the cached differences, so the next getCoefficients rebuilds them. The
	// array is kept by reference, and a null argument throws on the length read.
	fullDIIS = new DIIS();
	vectMaxLength = 0;
	// Vectors may differ in length, and getCenter sizes the mean from the longest one.
	for(int i=0; i<subspaceVectors.length; i++)
	{
	    if(subspaceVectors[i].length>vectMaxLength)
		vectMaxLength = subspaceVectors[i].length;
        }
	fullDIIS.subspaceVectors = subspaceVectors;
    }

    /**
     * Sets the zerolimit.
     * Value zero is acceptable.
     */
    public void setZeroLimit(double zerolimit)
    //Community:(in JavaDoc) Default Real 1.0e-12d
    {
	// Read on every call, but duplicate filtering in the cached full subspace keeps the value in
	// force when it was built.
	zeroLimit = zerolimit;
    }

    /**
     * Gets the except.Returns just the parameter value.
     */
    public BitSet getExcept()
    {
	return except;
    }

    /**
     * Sets the except.
     */
    public void setExcept(BitSet except)
    {
	// Affects the partial subspace at once, but the cached full subspace only after
	// setSubspaceVectors.
	this.except = except;
    }

}
