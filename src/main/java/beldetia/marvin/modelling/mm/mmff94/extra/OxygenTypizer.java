/*
 * Assigns oxygen atom types and, on some branches, integer or fractional formal charges. find
 * fills the inherited tables through init, keeps the caller's charge array, and sends each oxygen
 * to calculateOxygenTypes, which branches on neighbour count. Terminal oxygens first go through
 * isO_32, which looks past the single neighbour at that atom's other terminal oxygens to split a
 * shared negative charge. Two-coordinate oxygens are tested for a double bond, then for ring
 * membership in isO_59, then for two hydrogen neighbours. Non-oxygen entries in atomtypes and
 * formalCharges, and charges on branches that set none, keep whatever the caller passed in.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
* Oxygen atom types: 6, 7, 32, 35, 49, 51, 59, 70
*
*/


public class OxygenTypizer extends AtomTypizer{

	public OxygenTypizer(){
		super();
	}
	public int getAtomicNumber() {
		return 8;
	}
	
	/**
	 * Both arrays are indexed like atomNo and must be at least that long.
	 */
	public void find(Molecule m, int[] atomtypes, double[] formalCharges){
		init(m);
		this.formalCharges=formalCharges;
		
		for(int i=0;i<atomNo.length;i++) {
			if ( atomNo[i] == 8 ) {
				atomtypes[i] = calculateOxygenTypes(i);
			}
			
		}
	}
	
	private int calculateOxygenTypes(int atom){
		
		// Neighbour count picks the branch; an oxygen with no neighbours or more than three gets
		// type 0.
		int coordNr = ctab[atom].length;
		switch(coordNr){
		
			case 3:
				
					formalCharges[atom]=1;
					return 49;
		
			case 2:
				//oxonium oxygen with a double bond
				for(int i=0;i<2;i++){
					
					// In this branch the first two entries are all the neighbours there are; bond
					// type 2 is read as a double bond.
					MolBond bond = mol.getBond(btab[atom][ctab[atom][i]]);
					if (bond.getType() == 2){
						formalCharges[atom]=1;
						return 51;
					}
				}
				
				// Order matters here: an oxygen with a double bond is typed 51 before the ring or
				// water tests run.
				if (isO_59(atom)){
					return 59;
				}
				if(isO_water(atom)){
					return 70;
				}
				
				return 6;
		
			case 1:
					
				// isO_32 runs first, so a carboxylate or nitro oxygen is typed 32 even when its
				// own bond is single; only the remaining single-bonded terminal oxygens become 35.
				if(isO_32(atom)){
					return 32;
				}
				
				int nb = ctab[atom][0];
				MolBond bond = mol.getBond(btab[atom][nb]);
				//Alkoxide -O(-)
				if (bond.getType() == 1){
					formalCharges[atom]=-1;
					return 35;
				}
				//cation C#O(+)
				if (bond.getType() == 3 && atomNo[nb]==6){
					formalCharges[atom]=1;
					return 49;
				}
				// A triple bond to anything other than carbon falls through to here, as does a
				// double bond.
				return 7;
		
			default: 
					return 0;
			
		}
		
	}
	
	
	
	
	/*
	 * type 32: terminal oxygen on C, N, P, S or Cl sharing the negative
	 * charge with other terminal atoms of the same central atom
	 * (carboxylate, nitro/N-oxide, phosphate, sulfate/sulfonate, perchlorate).
	 */
	
	private boolean isO_32(int atom){
		
		
		int nb = ctab[atom][0];
		// Branches on the element of the single neighbour; only Cl, S, P, N and C can yield true.
		switch(atomNo[nb]){
			
			case 17://O4
				int o13_term=0;
				for(int i=0;i<ctab[nb].length;i++){
					int nb13 = ctab[nb][i];
					if(nb13 !=atom && atomNo[nb13]==8 && ctab[nb13].length == 1){
						o13_term++;
					}
				}
				
				// Perchlorate example: Cl with four terminal oxygens counts three others, so each
				// oxygen carries -1/4.
				if(o13_term==3){
					formalCharges[atom]=-0.25;
					return true;
				}
				
				return false;
				
			case 16://O4
				
				// Four-coordinate sulfur returns true whether or not a second other terminal
				// oxygen is found; the -0.333 charge is set only when two are.
				if(ctab[nb].length==4){
					int nb13_O_count=0;
					for(int i=0;i<ctab[nb].length;i++){
						int nb13 = ctab[nb][i];
						if(nb13 !=atom && atomNo[nb13]==8 && ctab[nb13].length == 1){
							nb13_O_count++;
							if(nb13_O_count==2){
								formalCharges[atom]=-0.333;
								return true;
							}
						}
					}
					
					return true;
				}
				
				if(ctab[nb].length==3){
					for(int i=0;i<ctab[nb].length;i++){
						int nb13 = ctab[nb][i];
						if(nb13 !=atom){
							if(atomNo[nb13]==16 && ctab[nb13].length==1){
								formalCharges[atom]=-0.5;
								return true;
							}
							if(atomNo[nb13]==8 && ctab[nb13].length==1){
								MolBond bond0 = mol.getBond(btab[atom][nb]);
								MolBond bond1 = mol.getBond(btab[nb][nb13]);
								// When both S=O bonds are double, no charge is written; one single
								// and one double bond split -1 over the two oxygens.
								if(bond0.getType() ==2 && bond1.getType()==2){
									return true;
								}
								if ((bond0.getType() == 1 && bond1.getType() == 2) || 
										(bond0.getType() == 2 && bond1.getType() == 1)) {
									
									formalCharges[atom]=-0.5;
									return true;
								}
							}
						}
					}
				}
				return false;
				
				
			case 15://O3;O4
				
				int nb13_O_count=0;
				for(int i=0;i<ctab[nb].length;i++){
					int nb13 = ctab[nb][i];
					if(nb13 !=atom){
						if(atomNo[nb13]==16 && ctab[nb13].length==1){
							formalCharges[atom]=-0.5;
							return true;
						}
						if(atomNo[nb13]==8 && ctab[nb13].length==1){
							nb13_O_count++;
						}
					}
				}
				
				// Phosphate example: P with four terminal oxygens counts three others, which is at
				// least 2, giving -0.667; with one other the charge is -0.5; with none the result
				// is true and no charge is set.
				if(nb13_O_count==1){
					formalCharges[atom]=-0.5;
				}
				if(nb13_O_count>=2){
					formalCharges[atom]=-0.667;
				}
				
				return true;
				
			case 7:
				
				if(ctab[nb].length<=2){
					return false;
				}
				
				nb13_O_count=0;
				for(int i=0;i<ctab[nb].length;i++){
					int nb13 = ctab[nb][i];
					if(nb13 !=atom && atomNo[nb13]==8 && ctab[nb13].length == 1){
						nb13_O_count++;
						if(nb13_O_count==2){
							formalCharges[atom]=-0.333;
							return true;
						}
					}
				}
				//N, -O(-) can't have 32 type
				MolBond bond = mol.getBond(btab[atom][nb]);
				// With no other terminal oxygen, a single bond and a neutral nitrogen, the oxygen
				// is not type 32.
				if(nb13_O_count==0 && bond.getType()==1 && mol.getAtom(nb).getCharge()==0 ){
					return false;
				}else{
					
					return true;
				}
				
			case 6:
				
			 	if(ctab[nb].length!=3){
					return false;
				}
			 	
				// Carboxylate example: a three-coordinate carbon with a second terminal oxygen
				// gives -0.5 to this one.
				for(int i=0;i<ctab[nb].length;i++){
					int nb13 = ctab[nb][i];
					if(nb13 != atom && atomNo[nb13]==8 && ctab[nb13].length == 1){
						formalCharges[atom]=-0.5;
				 		return true;
				 	}
				 }
				return false;
				
			default: 
				
				return false;
					
		}
		
	}
	
	
	//check ring C(sp2)1cccco; 5-membered ring aromatic atoms
	private boolean isO_59(int atom){
		// The first ring that contains the atom decides if that ring is not five-membered; a
		// five-membered ring that fails the test lets the search go on to later rings.
		for (int[] ring: sssr) {
			for (int i=0; i<ring.length ; i++) {
				if (atom == ring[i]) {
					if (ring.length != 5 ) return false;
					MolBond bond0 = mol.getBond(btab[atom][ctab[atom][0]]);
					MolBond bond1 = mol.getBond(btab[atom][ctab[atom][1]]);
					
					// && binds tighter than ||, so either the atom is flagged aromatic or both of
					// its bonds have type 4.
					if (aromAtoms[atom] || bond0.getType() == 4 && bond1.getType() == 4 ){
						return true;
					}
				}
			}
		}
				
		
		return false;
	}
	
	
	
	private boolean isO_water(int atom){
		
		// Relies on the caller having already established exactly two neighbours.
		int nb0 = ctab[atom][0];
		int nb1 = ctab[atom][1];
		if (atomNo[nb0]==1 && atomNo[nb1]==1){
			return true;
		}
		
		return false;
	}
	
}
