/*
 * Projects a Cartesian velocity vector onto the motions spanned by a set of internal coordinates
 * for the given molecule. projectVelocities builds or reuses an internal coordinate system, forms
 * its mass-weighted B matrix and the sparse product G = B·Bᵀ, then solves G·x = B·v and maps x
 * back with Bᵀ. When the solver returns null, a RedundancyChecker reduces the coordinates to a
 * non-redundant set and the solve is repeated. The coordinate system is cached in cIcs, so setting
 * cIcs or failedInit beforehand changes how the first call builds it.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.SparseEquationSequenceSolver;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateTools;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.linalg.internals.NICS;
import beldetia.marvin.modelling.linalg.internals.NaturalInternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.RedundancyChecker;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class InternalCoordinateProjection {
	private Molecule mol;
	private BMatrix bmat;
	/**
	 * Set bit for every atom index that appears in any SSSR ring; it is filled once in the
	 * constructor.
	 */
	private BitSet ringAtoms = new BitSet();

	private boolean useSolver = true;
	private boolean naturals = true;

	private EquationSequenceSolver eSS = null;
	private SparseEquationSequenceSolver sESS = null;

	private int projectionRank = 0;
	private JLinAlg.Matrix inverse = null;
	/**
	 * Working coordinate system for the current call; it is copied into cIcs once built so later
	 * calls reuse it.
	 */
	private InternalCoordinateSystem icsp = null;
	int[][] connectionTab;

	private MonitorI numericMonitor = null;
	private Monitor analyticMonitor = null;

	private int verbose = 0;
	private long timeStore=0;

	private boolean natDone = false;
	private boolean failedInit = false;
	private InternalCoordinateSystem cIcs = null;



	InternalCoordinateProjection(Molecule m) {
		mol=m;
		int[][] r = m.getSSSR();
		for (int i=0;i<r.length;i++) {
			for (int j=0;j<r[i].length;j++) {
				ringAtoms.set(r[i][j]);
			}
		}
		if (useSolver) {
			eSS = new EquationSequenceSolver();
		}
	}



	public static InternalCoordinate.BMatrixLine[] getCoolBMatrix(InternalCoordinateSystem ics) {
		return ics.getBMatrix();
	}



	/**
	 * Returns Bᵀ(B·Bᵀ)⁻¹B·v, the part of speeds lying in the row space of B; speeds must match the
	 * B matrix's Cartesian column count, and the result has the same length as speeds.
	 */
	public double[] projectVelocities(double[] speeds) throws Exception {
		if (getcIcs()!=null) {
			icsp = getcIcs();
			natDone = true;
		}
		if (!natDone) {
			InternalCoordinate[] ci;
			try {
				// failedInit selects the NaturalInternalCoordinateSystem generator instead of
				// NICS.
				if (isFailedInit()) {
					icsp = NaturalInternalCoordinateSystem.generate(mol);
				} else {
					icsp = NICS.generate(mol);
				}
				natDone = true;
			} catch (Exception ee) {
				ee.printStackTrace();
				icsp = new InternalCoordinateSystem(mol);
				ci = InternalCoordinateSystem.getCoolInternals(mol,icsp.getLinearBondAngleLimit());
				icsp.setInternalCoordinates(ci);
				natDone = true;
			}
		}
		if (natDone) {setcIcs(icsp);}

		if (natDone) {
			// Cartesian coordinates are reloaded on every call because the molecule's geometry may
			// have changed since the last projection.
			icsp.setCartesianCoordinates(ConformerEquivalenceUtils.getMolCoordinates(mol,(double[]) null));
			long t0,t;
			t0 = System.currentTimeMillis();

			double[] masses = new double[mol.getAtomCount()];
			for (int i=0;i<masses.length;i++)	{
				masses[i] = mol.getAtom(i).getMass();
			}
			SparseArray[] gInverse = null;
			icsp.setMasses(masses);
			// Mass weighting is on only while the B matrix is built, then switched off again.
			icsp.setMassWeighted(true);
			InternalCoordinate.BMatrixLine[] bMat = icsp.getBMatrix();
			icsp.setMassWeighted(false);
			t = System.currentTimeMillis();
			t0 = t;


			SparseArray[] gMat = null;
			gMat = InternalCoordinateTools.getSparseBBt(bMat);
			t = System.currentTimeMillis();
			int nNZ=0;
			// nNZ counts the stored nonzeros of G, summed over its sparse rows.
			for (int i=0;i<gMat.length;i++) {nNZ+=gMat[i].getIndeces().length;}
			t0 = t;


			double[] spdq=new double[bMat.length];
			// spdq holds B·v, the velocities along each internal coordinate.
			spdq = InternalCoordinateTools.bMul(bMat,speeds,spdq);
			if (sESS==null)	 {
				sESS = new SparseEquationSequenceSolver();
				if (gInverse!=null) {
					sESS.setInverse(gInverse);
				}
			}
			sESS.setCoeffMat(gMat);
			double[] spqi=null;
			try {
				sESS.setAnalyticInverse(true);
				spqi = sESS.solve(spdq);
				sESS.setAnalyticInverse(true);
				if (spqi==null) {
					// solver failed: retry with a non-redundant set of internals
					RedundancyChecker rc = new RedundancyChecker(icsp.getInternalCoordinates());
					rc.setMasses(masses);
					rc.setMassweighting(true);
					rc.purge();

					SparseArray[] gInv = rc.getgInverse();
					// The current mass-weighting flag is kept so it can be restored after the
					// reduced B matrix is built.
					boolean massWeighting = icsp.isMassWeighted();
					// From here on the system holds only the non-redundant coordinates, so they
					// are also used by later calls through the cached system.
					icsp.setInternalCoordinates(rc.getNrq());
					icsp.setMassWeighted(true);
					bMat = icsp.getBMatrix();
					SparseArray[] g = InternalCoordinateTools.getSparseBBt(bMat);
					spdq = InternalCoordinateTools.bMul(bMat,speeds,spdq);
					sESS.setInverse(gInv);
					sESS.setCoeffMat(g);
					spqi = sESS.solve(spdq);

					// If the solver still returns null, the checker purges again and its G inverse
					// is applied directly, x = G⁻¹·(B·v).
					if (spqi == null) {
						rc.purge();
						gInv = rc.getgInverse();

						spqi = SparseArray.spMVMul(gInv, spdq, spqi);
					}
					icsp.setMassWeighted(massWeighting);
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			double[] spx0=new double[speeds.length];

			spx0 = InternalCoordinateTools.bTMul(bMat,spqi,spx0);
			// Rank is the number of internal coordinates after any purge, not a computed matrix
			// rank.
			setProjectionRank(icsp.getInternalCoordinates().length);
			return spx0;
		} else {
			System.err.println("icsp is null, new definition.");
			throw new RuntimeException("This should not happen");
		}

	}





	public int getProjectionRank() {
		return projectionRank;
	}

	private void setProjectionRank(int projectionRank) {
		this.projectionRank = projectionRank;
	}

	public void setNumericMonitor(MonitorI numericMonitor) {
		this.numericMonitor = numericMonitor;
	}

	public MonitorI getNumericMonitor() {
		return numericMonitor;
	}


	public void setAnalyticMonitor(Monitor analyticMonitor) {
		this.analyticMonitor = analyticMonitor;
	}

	public Monitor getAnalyticMonitor() {
		return analyticMonitor;
	}

	/**
	 * Compares the given Cartesians with those stored in q via JLinAlg.press and prints a message
	 * when the result exceeds 1e-12; type 8 combined internals are checked through each component
	 * instead.
	 */
	public static void chkCoordinates(double[] coords, InternalCoordinate q) {
		double[] c = null;
		// combined internals are checked through their components
		if (q.getType()==8) {
			Internals.GeneralCombinedInternal bq = (Internals.GeneralCombinedInternal) q;
			InternalCoordinate[] qs = bq.getComponentInternals();
			for (int i=0;i<qs.length;i++) {chkCoordinates(coords,qs[i]);}
			return;
		}
		c = q.getCartesianCoordinates();
		double s2 = JLinAlg.press(coords,c);
		if (s2>1e-12) {System.err.println("Cartesians does not match for coordinate (" + s2 + ") "+q.toString());}
	}
	/**
	 * Applies the single-coordinate check to each internal coordinate of the system.
	 */
	public static void chkCoordinates(double[] coords, InternalCoordinateSystem qs) {
		InternalCoordinate[] q = qs.getInternalCoordinates();
		for (int i=0;i<q.length;i++) {
			chkCoordinates(coords,q[i]);
		}
	}






	public int getVerbose() {
		return verbose;
	}

	public void setVerbose(int verbose) {
		this.verbose = verbose;
	}






	public boolean isNaturals() {
		return naturals;
	}

	public void setNaturals(boolean naturals) {
		this.naturals = naturals;
	}






	public boolean isFailedInit() {
		return failedInit;
	}

	public void setFailedInit(boolean failedInit) {
		this.failedInit = failedInit;
	}






	public InternalCoordinateSystem getcIcs() {
		return cIcs;
	}

	/**
	 * Supplying a system here makes projectVelocities skip coordinate generation and use it
	 * directly.
	 */
	public void setcIcs(InternalCoordinateSystem cIcs) {
		this.cIcs = cIcs;
	}
}
