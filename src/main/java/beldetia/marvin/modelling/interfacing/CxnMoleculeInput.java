/*
 * Wraps either a whole Molecule or a SelectionMolecule as input to a calculation. It splits the
 * input into connected fragments, maps atoms between fragment and original indexes, and builds
 * Fragment objects for the builder. Fragment lists, the atom-to-fragment map, the single-fragment
 * status and the two Fragment variants are computed on first use and cached in fields without
 * reset. Coordinates are offered as one conformer with no energy. Results are written back to the
 * wrapped Molecule as coordinates, dimension 3 and an energy property.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

public class CxnMoleculeInput implements CalculationInput {

	/**
	 * Inverts the fragment index arrays into a per-atom fragment number. Fragments [0, 2] and [1]
	 * give {0, 1, 0}. An atom listed in two fragments throws. An atom in no fragment keeps -1.
	 */
	@Override
	public int[] getAtomToFrag() {
		if (atomToFrag == null) {
			findFrags();
			atomToFrag = new int [ getAtomCount() ];
			for (int i=0;i<atomToFrag.length;i++) { atomToFrag[i] = -1; }
			for (int i=0;i<infrags.length;i++) {
				int ai[] = infrags[i].getFragIndex();
				for (int j=0;j<ai.length;j++) {
					if (atomToFrag[ ai[j] ] != -1) {
						throw new UnsupportedOperationException();
					}
					atomToFrag [ ai[j] ] = i;
				}
			}
		}
		return atomToFrag;
	}

	public CxnMoleculeInput(Molecule m) {
		this.mol = m;
	}
	public CxnMoleculeInput(SelectionMolecule m) {
		this.selMol = m;
	}
	public CxnMoleculeInput(SelectionMolecule m, int fi[]) {
		this.selMol = m;
		this.fragIndex = fi;
	}

	@Override
	public int[] getFragIndex() {
		return fragIndex;
	}

	private Molecule mol = null;
	private SelectionMolecule selMol = null;

	int singleFragStatus = 0;		//0-undef 1-true 2-false

	/**
	 * Each entry is the index, in the graph this fragment was split from, of the atom at the same
	 * position here.
	 */
	private int fragIndex[] = null;		//null unless this input was created for a fragment

	private boolean isSelMolPresent() {
		return selMol != null;
	}
	private boolean isMolPresent() {
		return mol != null;
	}
	public Molecule getMol() {
		return mol;
	}
	public SelectionMolecule getSelMol() {
		return selMol;
	}
	public int getAtomCount() {
		if (isMolPresent()) return getMol().getAtomCount();
		if (isSelMolPresent()) return getSelMol().getAtomCount();
		throw new UnsupportedOperationException();
	}

	private int atomToFrag[] = null;

	private CxnMoleculeInput infrags[] = null;

	/**
	 * Each fragment gets the parent's dimension and an array mapping its atoms to the parent's
	 * indexes via indexOf, then is wrapped in its own instance.
	 */
	@Override
	public CalculationInput [] findFrags() {
		if (infrags == null) {
			MoleculeGraph orig = null;
			SelectionMolecule frags[];
			if (isMolPresent()) {
				//convert to SelectionMolecule array
				orig = getMol();
				frags = getMol().findFrags();
				for (int i=0;i<frags.length;i++) { frags[i].setDim( getMol().getDim() ); }
			}
			else if (isSelMolPresent()) {
				orig = getSelMol();
				frags = (SelectionMolecule[])(getSelMol().findFrags(SelectionMolecule.class));
				for (int i=0;i<frags.length;i++) { frags[i].setDim( getSelMol().getDim() ); }
			}
			else {	throw new UnsupportedOperationException(); }

			infrags = new CxnMoleculeInput [frags.length];

			for (int i=0;i<infrags.length;i++) {
				//prepare the int array of original atom indexes
				int ai[] = new int [ frags[i].getAtomCount() ];
				for (int j=0;j<ai.length;j++) {
					ai[j] = orig.indexOf( frags[i].getAtom(j) );
				}
				infrags[i] = new CxnMoleculeInput (frags[i], ai);
			}
		}
		return infrags;

	}

	public MoleculeGraph getMoleculeGraph() {
		if (isMolPresent()) return getMol();
		if (isSelMolPresent()) return getSelMol();
		throw new UnsupportedOperationException();
	}

	/**
	 * A stack-based walk over the connection table starts from atom 0. The input is one fragment
	 * only if every atom is reached. With 4 atoms, bonds 0-1 and 1-2, and atom 3 unbonded, 3 atoms
	 * are visited, so the status becomes 2.
	 */
	@Override
	public boolean isSingleFrag() {
		if (singleFragStatus == 0) {
			//determine it
			MoleculeGraph m = getMoleculeGraph();

			BitSet visited = new BitSet( m.getAtomCount() );
			visited.set(0);
			int atomsToVisit[] = new int [m. getAtomCount() ];
			atomsToVisit[0] = 0;
			int atomsToVisitSize = 1;
			int ctab[][] = m.getCtab();

			while (atomsToVisitSize > 0) {
				atomsToVisitSize -= 1;
				int ai = atomsToVisit [atomsToVisitSize];
				for (int i=0;i<ctab[ai].length;i++) {
					int a = ctab[ai][i];
					if (!visited.get(a)) {
						visited.set(a);
						atomsToVisit[ atomsToVisitSize++ ] = a;
					}
				}
			}

			singleFragStatus = 			(visited.cardinality() == m.getAtomCount()) ? 1 : 2;
		}
		return (singleFragStatus == 1);
	}

	/**
	 * Writes conformer 0 into the wrapped Molecule and marks it 3D. Optionally it stores every
	 * conformer with its energy. It uses mol, so it needs the Molecule constructor.
	 */
	public void storeConformer (MultipleConformerResult res, boolean fillConfDesc) {
		ConformersDescriptor.writeCoords(mol, res.getCoordinates(0), true);
		mol.setDim(3);
		if (fillConfDesc) {
			ConformersDescriptor.createAndStoreConformersDescriptor(mol, res.getCoordinates(), res.getEnergy());
		}
	}

	public static String ENERGYPROPLABEL = "Energy";
	public static String ENERGYPROPABORTEDVALUE = "CLEAN3D_ABORTED";
	public static String ENERGYPROPFAILEDVALUE = "CLEAN3D_FAILED";

	public void storeEnergy(double e) {
		// Rounds to two decimals before storing as text: -12.3456 becomes rint(-1234.56) / 100 =
		// -12.35.
		String ps = ""+ (Math.rint(e*100)/100.0);
		mol.setProperty(ENERGYPROPLABEL, ps);
	}
	public void storeEnergyAborted() {
		mol.setProperty(ENERGYPROPLABEL, ENERGYPROPABORTEDVALUE);
	}
	public void storeEnergyFailed() {
		mol.setProperty(ENERGYPROPLABEL, ENERGYPROPFAILEDVALUE);
	}
	public void removeEnergyProperty() {
		mol.setProperty(ENERGYPROPLABEL, null);
	}

	/**
	 * Checks each fragment separately using fragment-local atom indexes and that fragment's bond
	 * table. Each atom pair within a fragment is tested once, and pairs in different fragments are
	 * not compared.
	 */
	public boolean isMolecule3D() {
		//does it have 3D (z) coordinates?
		if (getMol().getDim() != 3) { return false; }

		//do all fragments have sane atomic coords
		Molecule m = getMol();
		MoleculeGraph mols [] = m.findFrags(SelectionMolecule.class);
		for (int fragNo=0;fragNo<mols.length;fragNo++) {
			beldetia.struc.SelectionMolecule frag = (beldetia.struc.SelectionMolecule)(mols[fragNo]);
			BondTable btab = frag.getBondTable();

			double ca[][] = new double [ frag.getAtomCount() ][3];
			for (int i=0;i<ca.length;i++) {
				MolAtom a = frag.getAtom(i);
				ca[i][0] = a.getX();
				ca[i][1] = a.getY();
				ca[i][2] = a.getZ();
			}

			if (! U.isDoubleOK(ca)) { return false; }

			for (int i=1;i<frag.getAtomCount();i++) { for (int j=0;j<i;j++) {
				double d = V.vectLen(ca[i], ca[j]);
				if (btab.getBondIndex(i, j) == -1) {
					if (d < 1.0) {	//nonbonded atom pairs must be at least 1 Ang apart
						return false;
					}
				}
				else {
					if (d < 0.6 || d > 5.0) {	//bonded atom pairs must be 0.6 - 5.0 Ang
						return false;
					}
				}
			}}
		}
			
		return true;
	}

	private Fragment selMolFragH = null;
	private Fragment selMolFragNonH = null;
	/**
	 * Builds one Fragment with added hydrogens and one without, each only on its first request, so
	 * settings passed later have no effect on an already cached variant. Hydrogens go onto a copy
	 * so the selection itself is left unchanged. Requires the SelectionMolecule constructor.
	 */
	public Fragment getSelMolFrag(boolean hydrogenize, CleanSettings settings) {
		if ( (hydrogenize ? selMolFragH : selMolFragNonH ) == null) {
			//prepare the Fragment object and put it in.

			debugPrintout debug = CleanArgs.getDebug();
			
			Molecule tmp = new Molecule();
			getSelMol().clonecopy(tmp);
			if (getAtomCount() != tmp.getAtomCount()) { throw new UnsupportedOperationException(); }

			if (hydrogenize) {
				if (!tmp.hydrogenize(true)) {
					throw new UnsupportedOperationException("Hydrogenize failed");
				} 
			}

			// The copy must still be one connected fragment holding every atom, or the count check
			// below throws.
			SelectionMolecule selmol = tmp.findFrags()[0];  		//we have the old original atomcount.
			if (selmol.getAtomCount() != tmp.getAtomCount()) { throw new UnsupportedOperationException(); }

			myMolecule mymol = new myMolecule(selmol, debug, settings);

	    if (debug != null) {
	    	mymol.placeApplet("Molecule");
				debug.incLevel("MyMole details");
				mymol.printout( debug );
				debug.decLevel();
	    }

			// Stereo criteria are built from the same connection table, bond data and bonds as the
			// myMolecule, so both agree on atom numbering.
			StereoCriteriaList stereo = new StereoCriteriaList (selmol, settings, mymol.ctab, mymol.bat, mymol.bonds);

			if (debug != null) {
				stereo.printout(debug, mymol);
			}

			Fragment f = new Fragment(mymol, settings);
			f.setStereo(stereo);

			if (hydrogenize) {
				selMolFragH = f;
			}
			else {
				selMolFragNonH = f;
			}
		}
		return hydrogenize ? selMolFragH : selMolFragNonH;
	}

	/**
	 * Copies x, y and z of each atom into a new n-by-3 array from whichever graph is wrapped.
	 */
	public double[][] getSingleFragCoordinates() {
		double ret [][] = new double [getAtomCount()] [3];
		if (isSelMolPresent()) {
			SelectionMolecule sm = getSelMol();
			for (int i=0;i<ret.length;i++) {
				ret[i][0] = sm.getAtom(i).getX();
				ret[i][1] = sm.getAtom(i).getY();
				ret[i][2] = sm.getAtom(i).getZ();
			}
		}
		else {
			Molecule sm = getMol();
			for (int i=0;i<ret.length;i++) {
				ret[i][0] = sm.getAtom(i).getX();
				ret[i][1] = sm.getAtom(i).getY();
				ret[i][2] = sm.getAtom(i).getZ();
			}
		}
		return ret;
	}

	@Override
	public double[][] getCoordinates(int conf) {
		// Only conformer 0 exists here; any other index throws.
		if (conf != 0) { throw new IndexOutOfBoundsException(); }
		return getSingleFragCoordinates();
	}
	@Override
	public double[][][] getCoordinates() {
		return new double [][][] { getSingleFragCoordinates() };
	}
	@Override
	public double getEnergy(int conf) {
		throw new UnsupportedOperationException();
	}
	@Override
	public double[] getEnergy() {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean isEnergyAvailable() {
		return false;
	}
	@Override
	public boolean isCoordinatesAvailable() {
		return true;
	}
	@Override
	public CalculationInput getInputDescriptor() {
		return this;
	}


}
