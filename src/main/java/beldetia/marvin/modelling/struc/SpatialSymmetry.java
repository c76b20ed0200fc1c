package beldetia.marvin.modelling.struc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.util.BitSet;

/**
 * This is a class to determine if a 3D general geometry
 * has a spatial symmetry group element or not.
 *
 */
public class SpatialSymmetry {

		Molecule mol		= null;
		double [][] coord	= null;
		double [][] symCoord= null;

		/**
		 * Largest allowed distance between an atom's inverted position and its partner.
		 */
		double matchLimit	= 0.5;

/**
 * When we transform the molecule to it's principal axes system,
 * then the 9 direction cosines of the vectors towards the principal
 * axes will be saved to this field.
 *
 */
		double [][] principals = null;


	private SpatialSymmetry(Molecule mol) throws InvalidAlgorithmParameterException {
		if( mol == null || mol.isEmpty() )
			throw new InvalidAlgorithmParameterException("Empty or null molecule is not allowed");

		this.mol = mol;

		setup();
	}

	private void setup() {
		principals = getPrincipals();
	}

	private double[][] getPrincipals() {		
		// Cached once both the axes and the transformed coordinates exist.
		if( principals != null && symCoord != null )
			return principals;

		BitSet type = new BitSet();
		type.set(1); // symmetric matrix
		JLinAlg.Matrix pt = new JLinAlg.Matrix(3,3,type); // Prinzipalachsen-Tensor

		coord = ConformerEquivalenceUtils.getMolCoordinates(mol);

		double [] x = new double[mol.getAtomCount()];
		double [] y = new double[mol.getAtomCount()];
		double [] z = new double[mol.getAtomCount()];
		for(int i = 0; i < coord.length; i++ ) {
			x[i] = coord[i][0];
			y[i] = coord[i][1];
			z[i] = coord[i][2];
		}

		// Unweighted mean of the positions, not a mass-weighted centre.
		double [] center = new double[3];
		int nAt = coord.length;
		center[0] = JLinAlg.VSum(x,false) / nAt;
		center[1] = JLinAlg.VSum(y,false) / nAt;
		center[2] = JLinAlg.VSum(z,false) / nAt;
		ErrPrint.errPrint("Center:",center);

		for(int i = 0; i < x.length; i++ ) {
			x[i] -= center[0];
			y[i] -= center[1];
			z[i] -= center[2];
		}
		ErrPrint.errPrint("X:",x);
		ErrPrint.errPrint("Y:",y);
		ErrPrint.errPrint("Z:",z);

		double [] xx = JLinAlg.VVMul(x,x);
		double [] yy = JLinAlg.VVMul(y,y);
		double [] zz = JLinAlg.VVMul(z,z);
		// Inertia tensor with unit masses: Ixx = sum(y^2 + z^2) and Ixy = -sum(x*y).
		pt.setElement(0,0,JLinAlg.VSum(yy,false)+JLinAlg.VSum(zz,false));
		pt.setElement(0,1,-JLinAlg.VDot(x,y));
		pt.setElement(0,2,-JLinAlg.VDot(x,z));
		pt.setElement(1,0,-JLinAlg.VDot(y,x));
		pt.setElement(1,1,JLinAlg.VSum(xx,false)+JLinAlg.VSum(zz,false));
		pt.setElement(1,2,-JLinAlg.VDot(y,z));
		pt.setElement(2,0,-JLinAlg.VDot(z,x));
		pt.setElement(2,1,-JLinAlg.VDot(z,y));
		pt.setElement(2,2,JLinAlg.VSum(xx,false)+JLinAlg.VSum(yy,false));

		// The eigenvector rows of aLEV become the principal axes.
		pt.diagonalize();
		pt.aEVa.Print("EigenValues");
		pt.aLEV.Print("EigenVectors:");


		double [][] principals = new double[3][];
		principals[0] = pt.aLEV.getRow(0);
		principals[1] = pt.aLEV.getRow(1);
		principals[2] = pt.aLEV.getRow(2);

		// Component j is the centred position projected on principal axis j.
		symCoord = new double[coord.length][3];
		for(int i = 0; i < symCoord.length; i++ ) {
			for(int j = 0; j < 3; j++ ) {
				symCoord[i][j] += x[i] * principals[j][0];
				symCoord[i][j] += y[i] * principals[j][1];
				symCoord[i][j] += z[i] * principals[j][2];
			}
		}

		return principals;
	}

	/**
	 * This method should return the principle axes transformed
	 * coordinates of the molecule.
	 * @return the transformed coordinates
	 */
	public double[][] getSymCoord() {
		if(symCoord!=null)
			return symCoord;

		getPrincipals();

		return symCoord;
	}

/**
 * This method attempts to find the rotation axes, which
 * transforms the iAt1-th atom onto the iAt2-th atom.
 * The atom matching is not performed yet, so the returned
 * map contains -1 for every atom.
 *
 * @param iAt1
 * @param iAt2
 * @return the atom map
 */
	private int [] findRotationMatch(int iAt1, int iAt2) {
		int [] map = new int[mol.getAtomCount()];

		symCoord = getSymCoord();

		double l1 = JLinAlg.VLength(symCoord[iAt1]);
		double l2 = JLinAlg.VLength(symCoord[iAt2]);
		double cosPhi = JLinAlg.VDot(symCoord[iAt1],symCoord[iAt2])/(l1*l2);
		double phi = Math.acos(cosPhi);

		// Fold from the angle between the two atoms about the centre: 120 degrees gives 3.
		int nRot = (int)Math.round(2*Math.PI/phi);
		System.err.println("The rotation is a " + nRot + " folded rotation.");

		phi = Math.PI / nRot;
		cosPhi = Math.cos(phi);
		double sinPhi = Math.sin(phi);

		JLinAlg.Matrix r = new JLinAlg.Matrix(3,3);
		double [] v = new double[3];
		for(int i = 0; i < v.length; i++ ) {
			v[i] = symCoord[iAt1][i] * symCoord[iAt1][i] + symCoord[iAt2][i] * symCoord[iAt2][i];
		}

		// The axis taken is the one along which both atoms have the smallest squared components;
		// i1 and i2 are the other two axes.
		int iAx = JLinAlg.VectMinIndex(3,v,0,true);	// Index minimalisation
		System.err.println("Axel of rotation is " + iAx);

		int i1 = 0;
		int i2 = 1;

		// For axis 2, the defaults i1 = 0 and i2 = 1 stay.
		switch( iAx ) {
			case 0:
				i1 = 1;
				i2 = 2;
				break;
			case 1:
				i2 = 2;
				break;
		}

		r.setElement(i1,i1,cosPhi);
		r.setElement(i1,i2,-sinPhi);
		r.setElement(i2,i2,cosPhi);
		r.setElement(i2,i1,sinPhi);
		r.setElement(iAx,iAx,1);

		BitSet used = new BitSet();

		for(int i = 0; i < map.length; i++ ) {
			map[i] = -1;
		}

		double maxDMin = 0;

		return map;
	}

	/**
	 * This is a simplified version of findRotationMatch(). In this case
	 * there is no need to search for the rotation axis
	 * as it is the inversion center itself. We should search
	 * for pairs of atoms, for which the following relation is fulfilled
	 *
	 * <MATH>
	 *     \vector{p}_i = - \vector{p}_j
	 * </MATH>
	 *
	 * @return the inversion map, or null if the match limit is exceeded
	 */
	private int [] findInversionMatch() {
		int [] map = new int[mol.getAtomCount()];

		symCoord = getSymCoord();

		BitSet used = new BitSet();

		for(int i = 0; i < map.length; i++ ) {
				map[i] = -1;
		}

		double maxDMin = 0;

		for(int i = 0; i < map.length; i++ ) {
			if( used.get(i) )
				continue;

			MolAtom ai = mol.getAtom(i);
			// Position of atom i after inversion through the centre.
			double [] ic = JLinAlg.VectScale(symCoord[i],-1);

			double dMin = Double.POSITIVE_INFINITY;
			int iMin = -1;

			for(int j = 0; j < map.length; j++ ) {
				if( used.get(j) )
					continue;

				MolAtom aj = mol.getAtom(j);
				// Only atoms of the same element can be partners.
				if( ai.getAtno() != aj.getAtno() )
					continue;

				double d = JLinAlg.VLength(JLinAlg.vectSubtract(ic,symCoord[j]));
				if( d < dMin ) {
					dMin = d;
					iMin = j;
				}
			}

			// maxDMin keeps the worst pairing distance.
			if( dMin > maxDMin )
				maxDMin = dMin;

			used.set(iMin);
			used.set(i);
			map[i]=iMin;
			// Pairs are stored both ways; an atom at the centre may pair with itself.
			map[iMin]=i;
		}

		System.err.println("MaxDMin: " + maxDMin);

		// One pair beyond the limit rejects the whole map.
		if( maxDMin > getMatchLimit() ) {
			System.err.println("Match limit exceeded for inversion.");
			return null;
		}

		if(used.cardinality()!=map.length)
			System.err.println("Internal error in inversion.");

		return map;
	}


/**
 * This method symmetrizes the structure using a methodology similar
 * to the KMI algorithm. In this case then the vector pairs should be
 * symmetrized around the symmetry operation,
 * and not the coordinate individually, as it is done at the KMI method.
 *
 * @return the symmetrized coordinates, or null if no inversion was found
 */
	public double[][] symmetrizeByInversion() {

		MMFF94 ff = null;
		GradientOptimization go = null;
		double [] grad = null;
		double [] variables = null;
		boolean ok = false;

		while( !ok ) {
			Molecule myMol = mol.cloneMolecule();
			int [] map = findInversionMatch();

			if( map == null )
				return null;

			BitSet used = new BitSet();
			for(int i = 0; i < map.length; i++ ) {

				// Each pair is handled once.
				if( used.get(i) || used.get(map[i]) )
					continue;

				double [] ic = JLinAlg.VectScale(symCoord[i],-1);
				double [] c2 = JLinAlg.VectCopy(symCoord[map[i]]);
				for(int j=0; j < c2.length; j++ ) {
						// The partner moves to the mean of itself and i's inverted position, and i
						// is set to exactly its inverse. Example: p_i = (1, 0, 0) and p_j = (-0.8,
						// 0.2, 0) give p_j = (-0.9, 0.1, 0) and p_i = (0.9, -0.1, 0).
						c2[j] = (c2[j]+ic[j])/2;
				}

				symCoord[map[i]]=c2;

				ic = JLinAlg.VectScale(c2,-1);
				symCoord[i]=ic;

				used.set(i);
				used.set(map[i]);
			}

			if( ff == null ) {
				// The force field is set up once, on the original coordinates; if init fails the
				// loop ends with the current symCoord.
				ConformerEquivalenceUtils.setMolCoordinates(myMol,coord);
				ff = new MMFF94();
				if(!ff.init(myMol))
					break;

				go = new GradientOptimization(ff);
				go.setVerboseLevel(2);
			}

			if( variables == null )
				variables = ff.getVariables();
			for(int i = 0; i < symCoord.length; i++ ) {
				for(int j = 0; j < 3; j++ ) {
					// Variables are flat x, y, z per atom, at index 3*i + j.
					variables[i*3+j] = symCoord[i][j];
				}
			}
			ff.setVariables(variables);
			double E = ff.getFunctionValue();
			if( Double.isNaN(E) )
				break;

			grad = ff.getFunctionGradient();
			double [] step = {1.0};
			try {
				// The loop ends only when the optimization converges in fewer than 100 outer
				// steps; otherwise the optimized geometry is matched and symmetrized again.
				if( go.run() )
					ok = go.getNumberOfOuterSteps() < 100;
			} catch (GradientOptimization.GradientOptimizationException e) {
				e.printStackTrace();
			}

			myMol = ff.getMoleculeWithLastUsedCoordinates();
			// The optimized coordinates feed the next inversion match.
			symCoord = ConformerEquivalenceUtils.getMolCoordinates(myMol);
		}

		return symCoord;
	}

	public static void main(String args[]) {
		long t0 = System.currentTimeMillis();

		Molecule mol = null;

		if( args.length == 0 ) {
			System.err.println(" First argument should be the name of a file containing a molecule.");
			System.exit(-1);
		}

		String fName = args[0];

		SpatialSymmetry ss = null;

		try {
			MolImporter mi = new MolImporter(fName);
			mol = mi.read();
		} catch (MolFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			ss = new SpatialSymmetry(mol);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		if( ss == null )
			System.exit(-1);

		// Writes the principal-axes coordinates into mol before matching.
		double [][] coord = ss.getSymCoord();
		ConformerEquivalenceUtils.setMolCoordinates(mol,coord);

		int [] map = ss.findInversionMatch();
		if( map == null ) {
			System.err.println("No inversion found.");
			System.exit(0);
		}

		ErrPrint.errPrint("Inversion map is:",map);

		coord = ss.symmetrizeByInversion();
		ConformerEquivalenceUtils.setMolCoordinates(mol,coord);

		System.out.println(mol.toFormat("sdf"));

		long dt = System.currentTimeMillis()-t0;
	}


	public double getMatchLimit() {
		return matchLimit;
	}

	public void setMatchLimit(double matchLimit) {
		this.matchLimit = matchLimit;
	}

}
