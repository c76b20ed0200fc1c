package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.Vector;

/**
 * Implements the approximate solution of a sequence of linear equations
 * A_i*x_i = y where only A_1 is known.
 * <p> In the first step a Cholesky-decomposition
 * <code>
 * 	LDL* = A_1
 * </code>
 * is applied. For the consequent steps the inverse is approximated using
 * the <b>Symmetric Rank 1</b> algorithm
 * <code>
 * a_n+1 = a_n + e_n x e_n* / ( e_n* d_n )
 * </code>
 * where <br>
 * e_n is the error vector in equation n-th (the discrepancy between l.h.s. and r.h.s) <br>
 * d_n is the direction vector in solution space taken in step n <br>
 * a_n = A_n^(-1) <br>
 * <p>
 * During the cycles of solution (for a given equation) SR-1 updates are tried, until
 * convergence is reached. This update scheme implements the algorithm:
 * <pre>
 * 		do
 *			estimate solution x (see eq) using SR1-update
 * 			compute error vector e = y - A (.) x
 * 		while( e not small enough )
 * </pre>
 * If convergence is not reached in max(n, 100) cycles, the inverse is recalculated.
 */

public class SparseEquationSequenceSolver {

	private SparseArray[] coeffMat = null;
	private SparseArray[] inverse = null;

	private double	convergenceLimit = 0;
	private double	convergence = 1.0e-08;

	private int		verboseLevel = 0;
	private int		coeffRank = 0;

	private MonitorI	numericMonitor = null;
	private Monitor	analyticMonitor = null;

	private double		zeroLimit = 0;

	private Vector diisStorage = null;

	private boolean analyticInverse = true;

	/**
	 * Solve the matrix equation coeffMat * x = rhs.
	 * @param rhs the right hand side vector.
	 * @return result vector containing the roots of the equation set.
	 */
	public double[] solve(double[] rhs) {
		return solve(rhs, (double[])null);
	}

	/**
	 * Solve the matrix equation coeffMat * x = rhs.
	 * @param rhs the right hand side vector.
	 * @param guess initial guess for x.
	 * @return the result vector containing the roots of the equation set.
	 */
	public double[] solve(double[] rhs, double[] guess) {

		if(!U.isDoubleOK(rhs)) {
			ErrPrint.errPrint("NaN got in solve: ", rhs);
		}

		int		vLevel = verboseLevel;
		int		iCycle;

		// The tolerance scales with the right-hand side: |rhs| = 2 gives 2e-6.
		convergenceLimit = 1.0e-6 * JLinAlg.VLength( rhs );

		if ( coeffMat == null )
			throw new UnsupportedOperationException("Coefficient matrix has not"
			+ " been set in EquationSequenceSolver.solve().");
		if ( getCoeffRank() == 0 )
			setCoeffRank( coeffMat.length );
		// A stored inverse of another size cannot serve this matrix. It is dropped, which forces a
		// new Cholesky inverse.
		if ( (inverse != null) && (inverse.length != coeffMat.length ) )
			inverse = null;

		if ( guess == null )
			guess = new double[coeffMat.length];

		double[]	xTmp = new double[rhs.length];
		double[]	x0Tmp = new double[rhs.length];
		double[]	deltaY = new double[rhs.length];
		double[]	deltaY0 = new double[rhs.length];
		double[]	deltaXTmp = new double[rhs.length];
		double[]	deltaYTmp = new double[rhs.length];
		double[]	deltaXRef = new double[rhs.length];
		double[]	deltaYRef = new double[rhs.length];

		double	sigma;
		double		sigma0;
		boolean 	newInverse = false;

		// Without an inverse, the exact one is built from a Cholesky decomposition and x = A^-1
		// rhs is returned directly. Only later calls, which keep the inverse, iterate.
		if ( inverse == null ) {
			newInverse = true;
			if ( analyticMonitor != null )
				analyticMonitor.start();
			SparseArray[] mMt = coeffMat;
			zeroLimit = 1.0e-12;
			SparseCholeskyDecomposition sCD = new SparseCholeskyDecomposition();
			sCD.setAMat(coeffMat);
			inverse = sCD.getInverse();
			// null when the matrix is not positive definite.
			if(inverse == null) return null;
			if(!U.isDoubleOK(inverse)) {
			System.err.println("Nan found in inverse / solve");
			}
			setCoeffRank( mMt.length );
			xTmp = SparseArray.spMVMul(inverse, rhs, xTmp );
			// denominator limit for the subsequent SR1 updates
			zeroLimit = 1.0e-20;
			if ( analyticMonitor != null )
				analyticMonitor.stop();
			// residual of the decomposition, not evaluated further
			x0Tmp = SparseArray.spMVMul( mMt, xTmp, x0Tmp );
			JLinAlg.VLength( JLinAlg.vectSubtract( rhs, x0Tmp ) );
			return xTmp;
		}
		
		if(!U.isDoubleOK(inverse)) {
			System.err.println("Nan found in stored inverse / solve");
		}

		// x starts at zero, so the first residual equals rhs.
		deltaY = JLinAlg.VectCopy( rhs, deltaY );
		if( !U.isDoubleOK(inverse)) {
		System.err.println("Nan found in stored inverse #2 / solve");
		}
		if ( numericMonitor != null )
			numericMonitor.start();

		if( !U.isDoubleOK(inverse)) {
		System.err.println("Nan found in stored inverse #3 / solve");
		}
		diisStorage = new Vector();
		Vector xStorage = new Vector();
		iCycle = 0;
		do {
		if( !U.isDoubleOK(inverse)) {
			System.err.println("Nan found in inverse #2 / solve");
		}
			vLevel = verboseLevel;
		if( !U.isDoubleOK(deltaY) ) {
			System.err.println("NaN found in deltaY / solve");
		}

		if(!U.isDoubleOK(inverse)) {
			System.err.println("Nan found in inverse #3 / solve");
		}

			// history of residuals and solutions, limited to the last 14 steps
			if ( diisStorage.size() > 13 )
			{
				diisStorage.remove(0);
				xStorage.remove(0);
			}
			diisStorage.addElement( deltaY.clone() );
			xStorage.addElement( xTmp.clone() );

			double cLen = 0.0;
			double[]	c = null;
			do {
				cLen = 0.0;
				c = new double[5];
			} while( cLen > c.length );

			// Quasi-Newton step in solution space from the current residual. deltaYTmp = A
			// deltaXTmp is the change in A x that this step causes.
			deltaXTmp = SparseArray.spMVMul(inverse, deltaY, deltaXTmp );
		if( !U.isDoubleOK(deltaXTmp)) {
			System.err.println("NaN found in deltaXTmp / solve");
		}
			deltaYTmp = SparseArray.spMVMul(coeffMat, deltaXTmp, deltaYTmp );
		if( !U.isDoubleOK(deltaYTmp)) {
			System.err.println("NaN found in deltaYTmp / solve");
		}

		double dydy = JLinAlg.VDot(deltaYTmp, deltaYTmp);
		double dydyt = JLinAlg.VDot(deltaY, deltaYTmp);
		if( !U.isDoubleOK(JLinAlg.VDot(deltaYTmp, deltaYTmp)) ) {
			System.err.println("NaN found in deltaYTmp length / solve " + dydy + " " + dydyt);
		}

			// sigma minimizes |deltaY - sigma deltaYTmp|, e.g. deltaY = (2, 0) and deltaYTmp = (1,
			// 0) give 2. A zero deltaYTmp gives 0/0 = NaN, and then the inverse is rebuilt from
			// scratch.
			sigma = ( JLinAlg.VDot(deltaY, deltaYTmp)
				/ JLinAlg.VDot(deltaYTmp, deltaYTmp) );
			if ( Double.isNaN( sigma ) )	{
				inverse = null;
				return solve( rhs, guess );
			}

			sigma0 = sigma;
			// A step length below 0.001 means the step from the inverse barely helps. The residual
			// itself is then taken as the step, and sigma is recomputed for it.
			if ( Math.abs( sigma ) < 0.001 ) {
			vLevel++;
			JLinAlg.VectScaleAndAdd(xTmp, sigma, deltaXTmp, x0Tmp );
				deltaY0 = JLinAlg.vectSubtract( rhs,
					SparseArray.spMVMul(coeffMat, x0Tmp, deltaY0) );
			JLinAlg.VectCopy( deltaY, deltaXRef );
				deltaYRef = SparseArray.spMVMul(coeffMat, deltaXRef, deltaYRef);
				sigma = JLinAlg.VDot(deltaY, deltaYRef)
					/  JLinAlg.VDot(deltaYRef, deltaYRef);
			JLinAlg.VectCopy( deltaXRef, deltaXTmp );
			JLinAlg.VectCopy( deltaYRef, deltaYTmp );
			}
		JLinAlg.VectScaleAndAdd(xTmp, sigma, deltaXTmp, xTmp );
		if( !U.isDoubleOK(inverse)) {
			System.err.println("Nan found in inverse #4a / solve");
		}
			// The unscaled pair is passed, which satisfies deltaYTmp = A deltaXTmp, so SR1 pushes
			// the inverse toward mapping deltaYTmp to deltaXTmp. The inverse is changed in place
			// and kept for the next call.
			inverse = updateSR1(deltaYTmp, deltaXTmp, inverse, zeroLimit);
		if( !U.isDoubleOK(inverse)) {
			System.err.println("Nan found in inverse #4 / solve");
		}
			// deltaYTmp serves as a buffer here, so the SR1 update has to use it first.
			deltaY = JLinAlg.vectSubtract( 	rhs, SparseArray.spMVMul(
						coeffMat, xTmp, deltaYTmp ), deltaY );
			iCycle++;
			if ( verboseLevel>1 ) {
				System.err.println("Solver:\t" + iCycle +"\t" + JLinAlg.VLength(deltaY)
			+" >\t" + convergenceLimit + "\t" + sigma0 + "\t" + sigma);
			}
			// The cycle limit is max(n, 100): 100 for n = 40, 500 for n = 500. Within 1000 times
			// the tolerance, x is accepted but the inverse is dropped, so the next call rebuilds
			// it. Otherwise the solve restarts from a fresh inverse, or returns null when
			// isAnalyticInverse() is false.
			if ( iCycle > Math.max(coeffMat.length, 100) ) {
				if ( JLinAlg.VLength(deltaY) < convergenceLimit * 1.0e3 ) {
					inverse = null;
					break;
				}
				if ( numericMonitor != null )
					numericMonitor.stop(iCycle);
				if ( analyticMonitor != null ) {
					analyticMonitor.start();
				}
				BitSet mType = new BitSet();
				mType.set(2);
				mType.set(1);
				inverse = null;
				if(isAnalyticInverse()) return solve( rhs, guess );
				return null;
			}

		} while ( JLinAlg.VLength(deltaY) > convergenceLimit );
		if ( numericMonitor != null )
			numericMonitor.stop(iCycle);
		if(!U.isDoubleOK(xTmp)) {
			throw new RuntimeException("NaN found in xTmp");
		}
		return xTmp;
	}


	/**
	 * Implements the <b>Symmetric Rank 1</b> transformation of a
	 * constant matrix:
	 * <pre>
	 * 		a_n+1 = a_n + e_n x e_n / ( e_n . d_n )
	 * </pre>
	 * where <br>
	 * e_n is the error vector in the n-th iteration <br>
	 * d_n is the corresponding direction vector in the
	 * solution space and <br>
	 * a_n = A_n^(-1)
	 */

	public static SparseArray[] updateSR1(double[] x, double[] y,
										  SparseArray[] aMat,
										  double zerolimit ) {
		if(!U.isDoubleOK(y)) {
			System.err.println("NaN found in y / updateSR1");
		}
		if(!U.isDoubleOK(x)) {
			throw new RuntimeException("NaN found in x / updateSR1");
		}
		if(!U.isDoubleOK(aMat)) {
			System.err.println("Nan found in aMat #1 / updateSR1");
		}
		// e is the mismatch of the secant condition. x is the step in right-hand-side space and y
		// the step in solution space.
		double[] e = JLinAlg.vectSubtract(y,
				SparseArray.spMVMul(aMat, x, null));

		if(!U.isDoubleOK(e)) {
			throw new RuntimeException("NaN found in e");
		}

		// A longer e is only reported. The loop below reads e at aMat's row and column indices.
		if ( e.length > aMat.length ) {
			System.err.println(
			"Size mismatch in SR1.");
		}

		// A denominator below zerolimit, or NaN, leaves aMat unchanged.
		double d = JLinAlg.VDot(e, x);
		if( Math.abs(d) < zerolimit || !U.isDoubleOK(d) ) {
			return aMat;
		}

		// Only entries already stored in aMat are updated, so the sparsity pattern never grows.
		// Example: e = (1, 2) and d = 4 add 0.5 to a stored entry (0, 1). Values change in place
		// and the same array is returned.
		for ( int i = 0; i < aMat.length; i++) {
			SparseArray lin = aMat[i];
			int[] idx = lin.getIndeces();
			double[] val = lin.getValues();
			for(int j = 0; j < idx.length; j++) {
				val[j] += e[i] * ( e[idx[j]] / d );
		if(!U.isDoubleOK(val[j])) {
			System.err.println("val["+j+"]" + e[i]+ " " + e[j] + " " + d);
		}
			}
		if(!U.isDoubleOK(val)) {
			ErrPrint.errPrint(val);
		}
		}
		if(!U.isDoubleOK(aMat)) {
			System.err.println("Nan found in aMat #2 / updateSR1 d=" + d);
		}
		return aMat;
	}

	public double[] solve(SparseArray[] a, double[] b) {

		// Only the matrix is replaced. A kept inverse of the same size is reused and adapted by
		// SR1, so a sequence of related matrices is solved without a new decomposition.
		setCoeffMat(a);
		return solve(b);
	}

	public double[] solve(SparseArray[] a, double[] x, double[] b) {

		setCoeffMat(a);
		return solve(b, x);
	}

	public SparseArray[] getCoeffMat() {

		return coeffMat;
	}

	public void setCoeffMat(SparseArray[] coeffMat) {

		this.coeffMat = coeffMat;
	}

	public SparseArray[] getInverse() {

		return inverse;
	}

	public void setInverse(SparseArray[] inverse) {

		this.inverse = inverse;
	}

	public void setConvergence( double convergence ) {

		this.convergence = convergence;
	}

	public double getConvergence() {

		return this.convergence;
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

	/**
	 * @return Returns the analyticInverse.
	 */
	public boolean isAnalyticInverse() {

		return analyticInverse;
	}
	/**
	 * @param analyticInverse The analyticInverse to set.
	 */
	public void setAnalyticInverse(boolean analyticInverse) {

		this.analyticInverse = analyticInverse;
	}
}
