package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * <P>A class containing method for handling single conformers and conformer sets
 * within a molecule. Also handles overlapping assignments of conformers.</P>
 */
public class ConformerEquivalenceUtils {
    double tolerance          = 0.10;

    Molecule baseMolecule     = null;

    double[][] baseCoord      = null;

    Vector selectedConformers = null;

    /**
     * Class holding constitution and conformational information.
     */
    public class Conformer {
        public Molecule m  = null;
        public double[][] coords = null;

        public double energy = 0.0;

        Conformer(Molecule mC, double[][] cCoords, double cEnergy) {
            // The molecule is cloned and stripped of properties and dimension. coords.clone()
            // copies only the outer array, so the per-atom rows stay shared with the caller.
            m      = (Molecule)mC.cloneMolecule();
            m.clearProperties();
            m.setDim(0);
            coords = (double[][])cCoords.clone();
            energy = cEnergy;
        }
    }

    Substructure3DSearch cSS = null;

    JQuatFit jQF = null;

    /**
     * Constructor, tolerance is set to be 0.1.
     * @param bM Molecule acting as constitution and position reference.
     */
    public ConformerEquivalenceUtils(Molecule bM) {
        init(bM,0.0);
    }

    /**
     * Constructor
     * @param bM Molecule acting as constitution and position reference.
     * @param tol geometry matching tolerance (used only if positive)
     */
    public ConformerEquivalenceUtils(Molecule bM, double tol) {
        init(bM,tol);
    }

    void init(Molecule bM, double tol) {
        baseMolecule = (Molecule)bM.cloneMolecule();
        baseMolecule.clearProperties();
        baseCoord    = getMolCoordinates(baseMolecule);
        cSS = new Substructure3DSearch();
        cSS.setQuery(baseMolecule);
        jQF = new JQuatFit(baseCoord);

        // A non-positive tol keeps the default 0.10. The one-argument constructor passes 0.0 to
        // get this.
        if (tol > 0.0) {
            tolerance = tol;
        }
        // The base molecule is stored as the first selected conformer, so later additions are also
        // compared against it.
        selectedConformers = new Vector();
        selectedConformers.addElement(
        new Conformer(baseMolecule,getMolCoordinates(baseMolecule),getMolEnergy(baseMolecule)));
    }

    /**
     * Stores a given coordinate array and ties it to the base position.
     * @param coord base coordinate array
     */
    public void setBaseCoordinates(double[][] coord) {
        // baseCoord is replaced only when the atom count matches. The molecule's atom positions
        // are written in either case.
        if (coord.length == baseCoord.length) {
            baseCoord = coord;
        }
        setMolCoordinates(baseMolecule,coord);
    }

    /**
     * Get coordinate-array of a molecule.
     * @param m the original molecule
     * @return double[][] dimensions [atomCount][3]
     */
    public static double[][] getMolCoordinates(Molecule m) {
        return getMolCoordinates(m,(double[][])(double[][])null);
    }

    /**
     * Get coordinate-array of a molecule.
     * @param m the original molecule
     * @param coord coordinates array, allocated if null
     * @return for 2D array it returns double[atomCount][3]
     */
    public static double[][] getMolCoordinates(Molecule m, double[][] coord) {
        DPoint3[] c = m.getPoints();
        if (coord == null) {
            coord = new double[c.length][3];
        }
        for (int i = 0; i < coord.length; i++) {
            coord[i][0] = c[i].x;
            coord[i][1] = c[i].y;
            coord[i][2] = c[i].z;
        }
        return coord;
    }

    /**
     * Get coordinate-array of a molecule.
     * @param m the original molecule
     * @param coord coordinates array, allocated if null
     * @return 1D double array based on x0,y0,z0 x1,y1,z1,...
     */
    public static double[] getMolCoordinates(Molecule m, double[] coord) {
        // A longer array is accepted, and entries past 3 * atomCount are left untouched.
        DPoint3[] c = m.getPoints();
        if (coord==null) coord=new double[c.length*3]; 
        if (coord.length<c.length*3) throw 
          new UnsupportedOperationException(
            "Given coord array is too short in GetMolCoordinates.");
        for (int i = 0; i < c.length; i++) {
             coord[i * 3]   = c[i].x;     
             coord[i * 3+1] = c[i].y;
             coord[i * 3+2] = c[i].z;
        }
        return coord;
    }

    /**
     * Get the energy property of a molecule, works only if
     * a numeric string can be found in "ENERGY" property.
     * @param m molecule we need to extract the energy from
     * @return double double value (0.0 if the property is missing)
     */
    public static double getMolEnergy(Molecule m) {
        // A present but non-numeric ENERGY value makes Double.valueOf throw NumberFormatException.
        String eString = m.getProperty("ENERGY");
        if (eString == null) return 0.0;
        double energy = Double.valueOf(eString).doubleValue();
        return energy;
    }

    /**
     * Store a coordinate array in a given molecule. (molecule itself is a reference)
     * @param m   the molecule
     * @param coord  double[][] array [atomCount][3]
     */
    public static void setMolCoordinates(Molecule m, double[][] coord) {
        DPoint3 c = new DPoint3();
        for (int i = 0; i < coord.length; i++) {
            c.x = coord[i][0];
            c.y = coord[i][1];
            c.z = coord[i][2];
            m.getAtom(i).setLocation(c);
        }
    }

    /**
     * Store a coordinate array in a given molecule. (molecule itself is a reference)
     * @param m   the molecule
     * @param coord  double[3xatomCount] array [x0,y0,z0,x1,y1,z1,...]
     */
    public static void setMolCoordinates(Molecule m, double[] coord) {
        MolAtom a = null;
        for (int i = 0; i < m.getAtomCount(); i++) {
            a = m.getAtom(i);
            a.setX(coord[i * 3]);
            a.setY(coord[i * 3 + 1]);
            a.setZ(coord[i * 3 + 2]);
        }
    }

	
	/**
	 * Extract coordinates from multi conformer molecule.
	 * 
	 * @param m
	 *            extract this
	 * @return double[][][] array [cycle][atom][x,y,z] (for 2D m coordinates
	 *         will have z=0)
	 */
	public static double[][][] getMolCoordinateArray(Molecule m) {
		if (m.getFragCount() > 1) {
			System.err.println("More than one fragments found.");
			return null;
		}
		// Without a descriptor, the current atom positions are returned as a single cycle.
		if (!ConformersDescriptor.check(m)) {
			System.err.println("No valid conformer descriptor found.");
			double[][][] coords = new double[1][][];

			coords[0] = getMolCoordinates(m);

			return coords;
		}
		ConformersDescriptor cD = ConformersDescriptor
				.getConformersDescriptor(m, false);
		double[][][] tmpCoord = cD.getCoords();
		if ((tmpCoord == null) || (tmpCoord[0] == null)) {
			return null; // no coordinates
		}
		// switch order of array indices
		double[][][] coords = new double[tmpCoord[0].length][tmpCoord.length][3];
		for (int i = 0; i < coords.length; i++) {
			for (int j = 0; j < coords[i].length; j++) {
				coords[i][j][0] = tmpCoord[j][i][0];
				coords[i][j][1] = tmpCoord[j][i][1];
				coords[i][j][2] = tmpCoord[j][i][2];
			}
		}
		return coords;
	}

	/**
	 * Get all conformers from the input molecule, call on single molecule
	 * (multiple fragments are not allowed!).
	 * 
	 * @param m
	 *            extract conformer info from this
	 * @return the list of stored conformers
	 */
	public static Molecule[] getFullConformers(Molecule m) {
		if (m.getFragCount() > 1) {
			System.err.println("More than one fragments found.");
			return null;
		}
		if (!ConformersDescriptor.check(m)) {
			Molecule[] mols = new Molecule[1];
			mols[0] = m;
			return mols;
		}
		return ConformersDescriptor.getConformers(m, false);
	}

	/**
	 * Same as getFullConformers but these conformers do not contain the
	 * Clean3DConformersDescriptor anymore.
	 * @param m
	 *            extract conformer info from this
	 * @return the list of stored conformers
	 */
	public static Molecule[] getSimpleConformers(Molecule m) {
		if (m.getFragCount() > 1) {
			System.err.println("More than one fragments found.");
			return null;
		}
		if (!ConformersDescriptor.check(m)) {
			Molecule[] mols = new Molecule[1];
			mols[0] = m;
			return mols;
		}
		Molecule[] conformers = ConformersDescriptor.getConformers(m, false);
		for (int i = 0; i < conformers.length; i++) {
			// Clearing the stored descriptor leaves each conformer as a plain single-geometry
			// molecule.
			conformers[i].setPropertyObject("Clean3DConformersDescriptor", null);
		}
		return conformers;
	}

    /**
     * Store a coordinate array in a given molecule. (the given molecule is modified and returned)
     * @param m   the molecule
     * @param coords  double[][][] array [cycle][atom][x,y,z]
     * @param energies  double[] assign energy to cycle
     * @return Molecule plus conformers info based on the the array
     */
    public static Molecule setMolCoordinateArray(Molecule m, 
                                                 double[][][] coords, 
                                                 double[] energies) {
        if (m.getFragCount() > 1) {
            System.err.println("More than one fragments found.");
            return null;
        }
        new ConformersDescriptor(m);
        ConformersDescriptor.createAndStoreConformersDescriptor(m,coords,energies);
        return m;
    }

    /**
     * Extract energies of each cycle from multi conformer molecule.
     * @param m  extract this
     * @return double[] array [cycle]
     */
    public static double[] getMolEnergyArray(Molecule m) {
        if (m.getFragCount() > 1) {
            System.err.println("More than one fragments found.");
            return null;
        }
        if (!ConformersDescriptor.check(m)) {
            System.err.println("No valid conformer descriptor found.");
            double[] energies = new double[1];
            energies[0] = getMolEnergy(m);
            return energies;
        }
        ConformersDescriptor cD = ConformersDescriptor.getConformersDescriptor(m,false);
        double[][] tmpE = cD.getEnergy();

        // Only the first row of the descriptor's energy table is used, giving one energy per
        // cycle.
        double[] E = tmpE[0];
        return E;
    }

    /**
     * Store conformers in a given molecule. (the given molecule is modified and returned)
     * @param m   the molecule
     * @param conformers  conformers providing coordinates and energies
     * @return Molecule plus conformers info based on the the array
     */
    public static Molecule setMolConformers(Molecule m, Conformer[] conformers) {
        // The rows are taken from the conformers as they are, not copied.
        double[][][] coords = new double[conformers.length][][];
        double[] energies   = new double[conformers.length];

        for (int i = 0; i < conformers.length; i++) {
            coords[i]   = conformers[i].coords;
            energies[i] = conformers[i].energy;
        }

        new ConformersDescriptor(m);
        ConformersDescriptor.createAndStoreConformersDescriptor(m,coords,energies);
        return m;
    }

    /**
     * Evaluates the distribution according to the energy column based on the
     * appropriate Boltzmann factor with given temperature. Uses
     * getConformerEquilibrium(energies,0.001987,T) to evaluate.
     * @param m input molecule with multiple conformers on it
     * @param T  temperature in Kelvins
     * @return equilibrium distribution
     * according to the appropriate Boltzmann factor
     */
     
    public static double[] getConformerEquilibrium(Molecule m, double T) { 
        double[] energies = getMolEnergyArray(m);
        return getConformerEquilibrium(energies,0.001987,T);
    }

    public static double[] getConformerEquilibrium(Molecule[] m, double T) { 
        double[] energies=new double[m.length];
        for (int i=0;i<energies.length;i++) 
          energies[i]=getMolEnergy(m[i]);
        return getConformerEquilibrium(energies,0.001987,T);
    }

    /**
     * Universal gas constant in Joules ( <B>8.314472</B> )<BR>
     * Universal gas constant in Kcal (   <B>0.001987</B> )<BR>
     */
    public final static double
        /** Joules  */  R_joule = 8.314472,    /** Kcal  */
        /***********/  R_kcal  = 0.001987;

    /**
     * Generate Boltzmann distribution based on gas law under
     * temperature T and gas constant R relative to the lowest energy.
     * @param energies energies of the conformers
     * @param R R constant used
     * @param T Temperature
     * @return double[energies.length] array with distribution elements summing up
     * to 1.0
     */
    public static double[] getConformerEquilibrium(double[] energies,
                                                   double R, double T) {
        double[] eq = new double[energies.length];
        double lowestEnergy  = energies[0];
        for (int i = 1; i < energies.length; i++) {
            if (lowestEnergy > energies[i]) {
                lowestEnergy = energies[i];
            }
        }
        double sEq = 0;
        for (int i = 0; i < energies.length; i++) {
            eq[i]  =  Math.exp((lowestEnergy - energies[i])/(R*T));
            sEq   +=  eq[i];
        }
        for (int i = 0; i < energies.length; i++) {
            eq[i]  /= sEq;
        }
        ErrPrint.errPrint("Populations:",eq);
        return eq;
    }

    /**
     * Builds one Conformer per cycle, pairing cycle i's coordinates with energy i. Returns null
     * when the molecule has several fragments or no coordinates.
     */
    public Conformer[] getMolConformers(Molecule m) {
        double[][][] coords = getMolCoordinateArray(m);
        double[]     energies  = getMolEnergyArray(m);
        if (coords == null) return null;

        Conformer[] cStore = new Conformer[coords.length];

        for (int i = 0; i < coords.length; i++) {
            cStore[i] = new Conformer(m,coords[i],energies[i]);
        }
        return cStore;
    }

    /**
     * Returns true only if the base molecule is found in m and no stored conformer matches the new
     * geometry within tolerance.
     */
    public boolean addConformer(Molecule m, double[][] coords, double energy) {
        double[][] newCoords = null;
        cSS.setTarget(m);
        if (cSS.findFirst()) {
            int[] matchInd = cSS.getResult();
            defaultIndeces(coords.length);

            Substructure3DSearch S3S = new Substructure3DSearch();
            S3S.setQuery(m);
            S3S.setQueryCoordinates(coords);
            S3S.setIgnoreGeometryMatching(false,tolerance);
            S3S.setIgnoreExactMatching(false);

            ErrPrint.errPrint(matchInd);

            // The base conformer is always at index 0, so a geometry equal to the base is also
            // rejected. The loop stops at the first match.
            for (int i = 0; i < selectedConformers.size(); i++) {
                Conformer cAct = (Conformer)selectedConformers.elementAt(i);
                S3S.setTarget(cAct.m);
                S3S.setTargetCoordinates(cAct.coords);

                if (S3S.findFirst()) {
                    System.err.println("Conformer is already stored.");
                    return false;
                }
            }

            // Row i of the input is stored at index matchInd[i]. The rows are shared with the
            // caller, not copied.
            newCoords = new double[coords.length][];
            for (int i = 0; i < coords.length; i++) {
                newCoords[matchInd[i]] = coords[i];
            }

            selectedConformers.addElement(new Conformer(m,newCoords,energy));
            return true;
        }
        return false;
    }

    public boolean addConformer(Conformer mC) {
        return(addConformer(mC.m, mC.coords, mC.energy));
    }

    /**
     * Returns molecule atom coordinates aligned to the atoms found in the coord
     * using Substructure3DSearch and JQuatFit on the fuse-sites and given position.
     * @param m   base molecule used for the position search
     * @param coord    actual coordinates
     * @param involvedAtoms   atoms through which the base alignment is done
     * @return double[][][], first index scans through possible choices of the positions, the
     * other two goes as the coord matrix.
     */
    public static double[][][] getFuseCoordinatePositions(Molecule m,
                                                          double[][] coord,
                                                          int[] involvedAtoms) {

        if (coord == null) return null;
        if (CleanArgs.verboseLevel > 0) {
            CleanArgs.verbose("Enter getFuseCoordinatePositions.");
        }
        double[][][] resCSet = null;

        Substructure3DSearch tSSS = new Substructure3DSearch();
        tSSS.setMolecules(m,m);
        tSSS.setHighPriorityQueryAtoms(involvedAtoms);
        tSSS.setIgnoreExactMatching(false);

        if (!(tSSS.search())) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Too many possibilities in Substructure3DSearch");
            }
            return null;
        }

        int nTry = tSSS.getResultCount();
        if (CleanArgs.verboseLevel > 0) {
            CleanArgs.verbose("Initial search is done in getFuseCoordinatePositions, found: "+nTry);
        }
        // A single mapping can only reproduce coord, so no alignment is needed.
        if (nTry == 1) {
            resCSet = new double[1][][];
            resCSet[0] = coord;
            return resCSet;
        }

        // Gives up above 1000 mappings, because each mapping is fitted against every position
        // accepted so far.
        if (nTry > 1000) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Too many possibilities ("+nTry+") found Substructure3DSearch.");
            }
            return null;
        }
        
        Vector resCVect = new Vector();

        Substructure3DSearch gSSS = new Substructure3DSearch();
        gSSS.setMolecules(m,m);
        gSSS.setIgnoreGeometryMatching(false,0.1);
        gSSS.setIgnoreExactMatching(false);
        gSSS.setQueryCoordinates(coord); //will be updated
        resCVect.addElement(coord);
        for (int i = 0; i < nTry; i++) {
            int[] tMatch = tSSS.getResult(i); //maps result to query
            //match given coordinates
            int[] fMatch = (int[])tMatch.clone();
            for (int j = 0; j < fMatch.length; j++) {
                fMatch[j] = -1;
            }
            for (int j = 0; j < involvedAtoms.length; j++) {
                fMatch[involvedAtoms[j]] = involvedAtoms[j];
            }
            //see whether this position has a new element of interest
            boolean foundMatch = false;
            //reorder coordinates in order to match gSSS query indexing
            double[][] nextCoord= new double[coord.length][coord[0].length];
            for (int j = 0; j < coord.length; j++) {
                nextCoord[j] = (double[])coord[tMatch[j]].clone();
            }
            JQuatFit jQF = new JQuatFit(nextCoord);
            gSSS.setQueryCoordinates(nextCoord);
            int[][] match = new int[2][];
            match[0] = involvedAtoms;
            match[1] = involvedAtoms;
            for (int j = 0; j < resCVect.size(); j++) {
                double fit = jQF.quatfit((double[][])resCVect.elementAt(j),match);
                // The cheap quaternion fit on the involved atoms runs first. The full geometry
                // search runs only when the RMS-style fit is under 0.1. Both thresholds are fixed
                // and do not use the instance tolerance.
                foundMatch = (fit < 0.1);
                if (foundMatch) {
                    gSSS.setTarget(m);
                    gSSS.setTargetCoordinates((double[][])resCVect.elementAt(j));
                    gSSS.setFrozenMatch(fMatch);
                    foundMatch = gSSS.findFirst();
                    if (foundMatch) {
                        break;
                    }
                }
            }

            if (!foundMatch) {
                int[] list  = new int[involvedAtoms.length]; 
                for (int ia = 0; ia < list.length; ia++) {
                    list[ia] = tMatch[involvedAtoms[ia]];
                }
                if (CleanArgs.verboseLevel > 1) {
                    CleanArgs.verbose("Adding new position.");
                }
                resCVect.addElement(nextCoord);
            }
        }
        resCSet = new double[resCVect.size()][][];
        for (int i = 0; i < resCSet.length; i++) { //fill res coord matrix
            resCSet[i] = (double[][])resCVect.elementAt(i);
        }
        if (CleanArgs.verboseLevel > 0) {
            CleanArgs.verbose("Leave getFuseCoordinatePositions.");
        }
        return resCSet;
    }

    public static int[] defaultIndeces(int n) {
        int[] indeces = new int[n];
        for (int i = 0; i < n; i++) {
            indeces[i] = i;
        }
        return indeces;
    }

    public static Molecule subset(Molecule mol, BitSet keep){
       Molecule ret = mol.cloneMolecule();
       // Atoms are removed from the highest index down so that lower indices stay valid after each
       // removal.
       for(int j = mol.getAtomCount()-1;j>=0;j--)
         if(!keep.get(j)) ret.removeAtom(j);
       return ret;
    }
}
