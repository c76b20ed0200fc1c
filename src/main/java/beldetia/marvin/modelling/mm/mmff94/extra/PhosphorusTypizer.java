/*
 * Assigns each phosphorus atom a type from its neighbour count alone: two, three or four
 * neighbours give 75, 26 and 25, and any other count gives 0. formalCharges is stored but never
 * written here.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.struc.Molecule;

/**
 * AtomTypes: 75(2) ,26(3) 25(4);
 *  
 *
 */
public class PhosphorusTypizer extends AtomTypizer{
	
	public PhosphorusTypizer() {
		super();
	}
	
	public int getAtomicNumber() {
		return 15;
	}


	public void find(Molecule mol, int[] atomtypes, double[] formalCharges) {
		
		init(mol);
		this.formalCharges=formalCharges;
		
		for (int i=0; i<atomNo.length; i++) {
			if (atomNo[i] ==15) {
				atomtypes[i] = calculatePhosphorusTypes(i);
			}
		}
		
	}
	
	private int calculatePhosphorusTypes(int atom) {
		
		if (ctab[atom].length==2) {
			return 75;
		}
		
		if (ctab[atom].length==3) {
			return 26;
		}
		
		if (ctab[atom].length==4) {
			return 25;
		}
		
		return 0;
	}

}
