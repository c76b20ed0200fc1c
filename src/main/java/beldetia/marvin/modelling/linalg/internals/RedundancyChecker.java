/*
 * Splits an array of internal coordinates into a non-redundant subset and the inverse of its G
 * matrix. purge() repeatedly builds the B matrix of the coordinates not yet marked redundant,
 * optionally mass-weights it, forms G = B·Bᵀ and runs a sparse Cholesky decomposition. The first
 * coordinate whose pivot fails is marked redundant and the loop retries until an inverse is
 * obtained. Results are read through getNrq() and getgInverse(); call setMasses before enabling
 * mass weighting.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.SparseCholeskyDecomposition;

import java.security.InvalidAlgorithmParameterException;
import java.util.BitSet;

/**
 * A tool to separate the redundant internal coordinates from a set of internal coordinates.
 * 
 */

public class RedundancyChecker {

	/**
	 * q is the full input; nrq is rebuilt on every pass of purge and holds the last accepted
	 * subset, in the same order as q.
	 */
	InternalCoordinate[] q = null;
	InternalCoordinate[] nrq = null;
	/**
	 * Null until purge succeeds; purge loops on this field and getgInverse uses it to decide
	 * whether purge still has to run.
	 */
	SparseArray[] gInverse = null;
	InternalCoordinate.BMatrixLine[] bMat = null;
	private int verboseLevel = 0;
	private boolean massweighting = false;
	double[] masses = null;



	public RedundancyChecker(InternalCoordinate[] q) {
		this.q = q;
	}

	public void purge() throws InvalidAlgorithmParameterException {
		if (q == null) {
			throw new InvalidAlgorithmParameterException("RedundancyCheundantscker has not been setup correctly, input q is null.");
		}
		InternalCoordinateSystem ics = new InternalCoordinateSystem();
		BitSet redundants = new BitSet();
		int i = 0;
		// Each pass either stores the inverse or adds exactly one index of q to redundants, so nrq
		// shrinks by one per failed pass.
		while (gInverse == null) {
			nrq = new InternalCoordinate[q.length - redundants.cardinality()];
			int nRed = 0;
			// Copies q into nrq while skipping marked indices; nRed counts how many have been
			// skipped so far, so nrq[i] is q[i+nRed].
			for (i = 0; i < nrq.length; ++i) {
				while (redundants.get(i+nRed)) {
					++nRed;
				}
				if (i+nRed < q.length) {
					nrq[i] = q[i+nRed];
				} else {
					throw new UnsupportedOperationException("Internal arror in purge of RedundancyChecker.");
				}
			}
			ics.setInternalCoordinates(nrq);
			bMat = ics.getBMatrix();
			// Divides the three Cartesian entries of each atom in every B row by that atom's mass;
			// masses is indexed by atom index.
			if (isMassweighting()) {
				for (i = 0; i < bMat.length; ++i) {
					int[] idx = bMat[i].getAtomIndeces();
					double[] val = bMat[i].getLineArray();
					for (int j = 0; j < idx.length; ++j) {
						int k = idx[j];
						val[j*3] = val[j*3]/masses[k];
						val[j*3+1] = val[j*3+1]/masses[k];
						val[j*3+2] = val[j*3+2]/masses[k];
					}
				}
			}
			SparseArray[] gMat = InternalCoordinateTools.getSparseBBt(bMat);
			SparseCholeskyDecomposition sCD = new SparseCholeskyDecomposition();
			sCD.setAMat(gMat);
			SparseArray[] ltMat = sCD.decompose();
			for (i = 0; i < ltMat.length; ++i) {
				// A row is accepted only if it exists, starts with its own diagonal index and has
				// a pivot above 1e-8; the first row that fails stops the scan.
				if (ltMat[i] == null || ltMat[i].getIndeces().length == 0 || ltMat[i].getIndeces()[0] != i || ltMat[i].getValues()[0] <= 0.00000001) {
					break;
				}
			}
			int iFail = -1;
			if (i < ltMat.length) {
				iFail = i;
			}
			int nshft = 0;
			nRed = 0;
			// Maps the failing nrq index back to q. Example: q has 5 entries and redundants is
			// {1}, so nrq is q0,q2,q3,q4; iFail=1 gives nRed=1 and marks q index 2.
			for (i = 0; i <= iFail; ++i) {
				while (redundants.get(i+nRed)) {
					++nRed;
				}
			}
			if (iFail >= 0) {
				while (redundants.get(iFail+nRed+nshft)) {
					++nshft;
				}
				redundants.set(iFail+nRed+nshft);
			} else {
				// All pivots passed, but the inverse can still fail; in that case the
				// decomposition's failing index is mapped back to q in the same way.
				gInverse = sCD.getInverse();
				if (gInverse == null) {
					iFail = sCD.getFailingIndex();
					nRed = 0;
					for (i = 0; i <= iFail; ++i) {
						while (redundants.get(i+nRed)) {
							++nRed;
						}
					}
					while (redundants.get(iFail+nRed+nshft)) {
						++nshft;
					}
					redundants.set(iFail+nRed+nshft);
				}
			}
		}
		if (getVerboseLevel() > 0) {
			if (verboseLevel > 1) {
			}
		}
	}

	/**
	 * Runs purge lazily on first access, so this call can throw if q was null.
	 */
	public SparseArray[] getgInverse() throws InvalidAlgorithmParameterException {
		if (gInverse == null) {
			purge();
		}
		return gInverse;
	}

	public InternalCoordinate[] getNrq() {
		return nrq;
	}

	public boolean isMassweighting() {
		return massweighting;
	}

	/**
	 * Enabling requires masses to be set first; disabling is always allowed.
	 */
	public void setMassweighting(boolean massweighting) throws InvalidAlgorithmParameterException {
		if (massweighting && masses == null) {
			throw new InvalidAlgorithmParameterException("No mass weighting with no masses in RedundancyChecker");
		}
		this.massweighting = massweighting;
	}

	public double[] getMasses() {
		return masses;
	}

	public void setMasses(double[] masses) {
		this.masses = masses;
	}

	public int getVerboseLevel() {
		return verboseLevel;
	}

	public void setVerboseLevel(int verboseLevel) {
		this.verboseLevel = verboseLevel;
	}

}
