/*
 * Splits a molecule's atoms into classes by graph invariant and returns sets of atoms that sit
 * alone in their class. If every class has one atom, a single set comes back straight away.
 * Otherwise each member of the largest class in turn gets a fresh mass number on a clone. A new
 * instance then recurses on that clone, and the sets from all branches are pooled. The masses
 * BitSet is passed into each nested instance, so every level picks mass numbers not yet in use,
 * and getMaps turns pairs of the pooled sets into atom-to-atom maps.
 */
package beldetia.marvin.modelling.struc;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class recursively identifies the symmetric switches
 * present in a molecule. Equivalent atoms are distinguished
 * one by one through temporary mass changes, and the resulting
 * sets of single (unique) atoms are collected.
 */

public class RecursiveSymmetryPerception {
	
	Molecule mol = null;
	int[] grInv = null;
	String pointGroupName = "";
	/**
	 * Graph-invariant classes that hold more than one atom, each as an array of atom indices.
	 */
	int[][] equivalents = null;
	/**
	 * Cached result of process(); null until the first getSingles or getPointGroupName call.
	 */
	int[][] singles = null;
	/**
	 * Mass numbers currently handed out; the same BitSet is passed to every nested instance.
	 */
	BitSet masses = null;
	/**
	 * Mass numbers as they were at construction, used by resetMass to undo a change.
	 */
	int[] oldMassN = null;
	
	private final int grInvOpt = 2;
	
	/**
	 * Only records the original mass numbers; all analysis waits until a getter is called.
	 */
	public RecursiveSymmetryPerception(Molecule mol, BitSet masses) {
		this.mol = mol;
		this.masses = masses;
		// setup original masses
		oldMassN = new int[mol.getAtomCount()];
		for (int i=0; i < oldMassN.length; i++) {
			oldMassN[i] = mol.getAtom(i).getMassno();
		}
	}

	/**
	 * Reads each molecule from the file named in args[0] and prints its single sets and point
	 * group name to stderr.
	 */
	public static void main(String[] args) {
		String fName = args[0];
		try {
			MolImporter mi = new MolImporter(fName);
			Molecule m = null;
			while ((m = mi.read()) != null) {
				RecursiveSymmetryPerception rsp = new
					RecursiveSymmetryPerception(m, new BitSet());
				int[][] s = rsp.getSingles();
				System.err.println(
					"Number of single sets is: "
					+ s.length);
				for (int i=0; i < s.length; i++) {
					ErrPrint.errPrint("Singles #" + i
							+ " are:", s[i]);
				}
				System.err.println("Point group: "
						+ rsp.getPointGroupName());
			}
			mi.close();
		} catch (MolFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name starts as the empty literal, and process() runs while the field still holds that
	 * literal.
	 */
	public String getPointGroupName() {
		if (pointGroupName == "") {
			process();
		}
		return pointGroupName;
	}

	private void process() {
		ArrayList<int[]> singleVec =
				new ArrayList<int[]>();
		ArrayList<int[]> singleStore =
				new ArrayList<int[]>();
		// getGrinv returns the class count, and its class indices are used below as indexes into
		// an array of that size, so a count equal to the atom count means every atom is alone in
		// its class.
		int[] grInv = new int[mol.getAtomCount()];
		int nGrInv = mol.getGrinv(grInv, grInvOpt);
		if (nGrInv == grInv.length) {
			// C1 group with unique atoms
			pointGroupName = "C1";
			// generate single set
			int[] single = new int[grInv.length];
			// The set is indexed by class. For example, atoms 0, 1, 2 in classes 2, 0, 1 give
			// single = {1, 2, 0}.
			for (int i=0; i < single.length; i++) {
				single[grInv[i]] = i;
			}
			singles = new int[1][];
			singles[0] = single;
			return;
		}
		int nEq = 0;
		Vector<IntVector[]> equg = new
				Vector<IntVector[]>();
		IntVector[] eqg = new IntVector[nGrInv];
		// nEq is bumped only when a class grows from one atom to two, so a class of three atoms
		// counts once.
		for (int i=0; i < grInv.length; i++) {
			if (eqg[grInv[i]] == null) {
				eqg[grInv[i]] = new IntVector();
			} else if (eqg[grInv[i]].size() == 1) {
				nEq++;
			}
			eqg[grInv[i]].add(i);
		}
		equg.add(eqg);
		equivalents= new int[nEq][];
		nEq = 0;
		for (int i=0; i < eqg.length; i++) {
			if (eqg[i].size() > 1) {
				equivalents[nEq] = eqg[i].toArray();
				nEq++;
			}
		}
		
		// construct the single atom vector
		IntVector single = new IntVector();
		// Atoms that are the only member of their class.
		for (int i=0; i < eqg.length; i++) {
			if (eqg[i].size() == 1) {
				single.add(eqg[i].get(0));
			}
		}
		
		// Indexed by atom: single atoms map to themselves and all others hold -1.
		int[] map = getNullMap(null);
		int[] s = single.toArray();
		for (int i=0; i < s.length; i++) {
			map[s[i]] = s[i];
		}
		
		// With more than three single atoms the stored set is replaced by one indexed by class
		// number rather than by atom, filled like the set built above.
		if (single.size() > 3) {
			pointGroupName = "C1";
			// no further action required
			singleStore.add(map);
			singles = new int[singleStore.size()][];
			for (int i=0; i < singles.length; i++) {
				singles[i] = singleStore.get(i);
			}
			
			// singles indexed by graph invariant class
			int[] griSingles = new int[nGrInv];
			griSingles = getNullMap(griSingles);
			for (int i=0; i < eqg.length; i++) {
				if (eqg[i].size() == 1) {
					int iAt = eqg[i].get(0);
					griSingles[grInv[iAt]] = iAt;
				}
			}
			// only one set is stored here, so replace it directly
			if (singles.length == 1) {
				singles[0] = griSingles;
			}
			
			return;
		}
		
		// mapping matrix for the different relations possible
		// index relates to the start of the map
		// the map can be in any order and doesn't need to be
		// a complete set
		HashMap<Integer,int[][]> mapMap = new HashMap<Integer,int[][]>();
		
		
		// The strict > keeps the first class found when several share the largest size.
		int mEq = 0;
		int iEq = -1;
		int iNext = -1;
		for (int i=0; i < equivalents.length; i++) {
			if (equivalents[i].length > mEq) {
				mEq = equivalents[i].length;
				iEq = i;
			}
		}
		
		if (iEq > -1) {
			eqg = new IntVector[equivalents[iEq].length];
			// Masses are changed on this clone, not on mol, and each is reset before the next
			// member is tried.
			Molecule m = mol.cloneMolecule();
			for (int i=0;
					i < equivalents[iEq].length; i++) {
				if (!single.contains(equivalents[iEq][i])) {
					iNext = equivalents[iEq][i];
				}
				if (iNext > -1) {
					// set singles
					single.clear();
					// recurse one more level
					// change mass of iNext
					// and set back later
					this.setNewMass(m, iNext);
					RecursiveSymmetryPerception rsp =
							new RecursiveSymmetryPerception(m, masses);
					// singleStore keeps growing across members, so each mapMap entry is a snapshot
					// of everything collected so far.
					singles = rsp.getSingles();
					for (int j=0; j < singles.length; j++) {
						singleStore.add(singles[j]);
					}
					if (mapMap.containsKey(iNext)) {
						singles = mapMap.get(iNext);
						for (int j=0; j < singles.length; j++) {
							singleStore.add(singles[j]);
						}
					}
					singles = new int[singleStore.size()][];
					for (int k=0; k < singles.length; k++) {
						singles[k] = singleStore.get(k);
					}
					mapMap.put(iNext, singles);
					// Restoring here means only one atom per level carries a changed mass at a
					// time.
					resetMass(m, iNext);
				}
			}
		}

		int nKey = mapMap.size();
		int[] eqAtoms = new int[nKey];
		int keyIdx = 0;
		for (Integer integer : mapMap.keySet()) {
			int iAt = integer.intValue();
			eqAtoms[keyIdx] = iAt;
			keyIdx++;
		}
		
		// The final result is every set gathered from all recursive branches.
		singles = new int[singleStore.size()][];
		for (int i=0; i < singles.length; i++) {
			singles[i] = singleStore.get(i);
		}
		
		// correct singles accordingly
		if (singleVec.size() > 0) {
			int[][] sComb =
					new int[singleVec.get(0).length][singleVec.size()];
			for (int i=0; i < singleVec.size(); i++) {
				int[] sC = singleVec.get(i);
				for (int j=0; j < s.length; j++) {
					sComb[j][i] = sC[j];
				}
			}
			for (int i=0; i < sComb.length; i++) {
				ErrPrint.errPrint("" + i + ":", sComb[i]);
			}
		}
	}
	
	/**
	 * Fills the given array with -1, or a new array sized to the atom count when null.
	 */
	private int[] getNullMap(int[] map) {
		if (map == null) {
			map = new int[mol.getAtomCount()];
		}
		for (int i=0; i < map.length; i++) {
			map[i] = -1;
		}
		return map;
	}

	public int[][] getSingles() {
		if (singles == null) {
			process();
		}
		return singles;
	}
	
	/**
	 * Builds one identity map plus one map per unordered pair of sets, n(n-1)/2+1 in all; with n =
	 * 3 that is 4. Pair (i, j) sends atom singles[i][k] to singles[j][k] wherever set i has an
	 * atom, and every other entry stays -1.
	 */
	public int[][] getMaps() {
		int[][] singles = getSingles();
		if (singles != null) {
			int[][] maps = new int[singles.length*(singles.length-1)/2+1][];
			for (int i=0; i < maps.length; i++) {
				maps[i] = getNullMap(null);
			}
			// add identity
			for (int i=0; i < maps[0].length; i++) {
				maps[0][i] = i;
			}
			int ij = 1;
			for (int i=0; i < singles.length; i++) {
				for (int j=i+1; j < singles.length; j++) {
					for (int k=0; k < singles[i].length; k++) {
						if (singles[i][k] != -1) {
							maps[ij][singles[i][k]] = singles[j][k];
						}
					}
					ij++;
				}
			}
			return maps;
		}
		return null;
	}

	/**
	 * Rounds the atomic mass, adds one, then steps past numbers already taken. For example, 12.011
	 * rounds to 12 and gives 13, or 14 if 13 is taken.
	 */
	private void setNewMass(Molecule m, int iAt) {
		int mass = (int) Math.round(m.getAtom(iAt).getMass());
		mass++;
		while (masses.get(mass)) {
			mass++;
		}
		masses.set(mass);
		m.getAtom(iAt).setMassno(mass);
	}
	
	/**
	 * Frees the changed number and restores the mass number recorded at construction.
	 */
	private void resetMass(Molecule m, int iAt) {
		int mass = m.getAtom(iAt).getMassno();
		masses.clear(mass);
		m.getAtom(iAt).setMassno(oldMassN[iAt]);
	}
}
