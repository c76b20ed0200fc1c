/*
 * Collects the atoms of the molecule that belong to any ring from getCSSR() into a bitset, and
 * creates an equation solver when useSolver is set.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class InternalCoordinateProjection {

	private Molecule mol;
	private BitSet ringAtoms = new BitSet();
	private boolean useSolver = true;
	private EquationSequenceSolver eSS = null;
	int[][] connectionTab;

	InternalCoordinateProjection(Molecule mol){

		this.mol = mol;
		// An atom that lies in several rings is simply set again.
		int[][] sSSR = mol.getCSSR();
		for (int i = 0; i < sSSR.length; ++i) {
			for (int j = 0; j < sSSR[i].length; ++j) {
				ringAtoms.set(sSSR[i][j]);
			}
		}
		if (useSolver) {
			eSS = new EquationSequenceSolver();
		}
	}

}
