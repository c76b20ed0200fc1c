/*
 * Assigns an integer type to each atom of atomic number 6 in a molecule and writes it into the
 * caller's array. find calls init before reading the inherited arrays. A carbon's type is then
 * chosen by its neighbour count. One, two and four neighbours map to fixed values or ring-size
 * checks. Three neighbours go through an ordered chain of tests on aromaticity, oxygen or sulfur
 * pairs with charges, nitrogen patterns and bond types to heteroatoms. Aromatic carbons in
 * five-membered rings get further checks on ring nitrogen charges and on donor heteroatoms next to
 * the carbon or one step away from it.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.common.util.IntVector;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class CarbonTypizer extends AtomTypizer {

	public int getAtomicNumber(){
		return 6;
	}
	
	/**
	 * atomtypes must be at least as long as atomNo. Entries for atoms other than carbon keep
	 * whatever value they already held. formalCharges is stored before the typing loop starts.
	 */
	public void find(Molecule mol, int[] atomtypes, double[] formalCharges ){
		init( mol );
		this.formalCharges = formalCharges;
		for( int i = 0; i < atomNo.length; i++ ){
			if( atomNo[i] != 6 ) continue;
			atomtypes[i] = calculateCarbonTypes( i );
		}
	}
	
	/**
	 * The neighbour count is the length of the atom's connection-table row. A carbon with zero or
	 * more than four neighbours gets 0. For example, three neighbours goes to calcC_3.
	 */
	private int calculateCarbonTypes( int atom ){
		int coordNr = ctab[atom].length;
		switch( coordNr ){
			case 1: return calcC_1( atom );
			case 2: return calcC_2( atom );
			case 3: return calcC_3( atom );
			case 4: return calcC_4( atom );
			default: return 0;
		}
	}
	
	private int calcC_1( int atom ){
		return 60;
	}
	
	private int calcC_2( int atom ){
		return 4;
	}
	
	/**
	 * Smallest ring size 4 gives 20, size 3 gives 22, and any other size gives 1.
	 */
	private int calcC_4( int atom ){
		if( mol.getSmallestRingSizeForIdx()[atom] == 4 ){
			return 20;
		}else if( mol.getSmallestRingSizeForIdx()[atom] == 3 ){
			return 22;
		}else{
			return 1;
		}
	}
	
	/**
	 * The tests run in a fixed order and the first match wins, so reordering them changes the
	 * results. For example, a non-aromatic carbon with two single-neighbour oxygens whose charges
	 * sum to -1 returns 41 before the carbonyl test could give 3.
	 */
	private int calcC_3( int atom ){
		
		if( aromAtoms[atom] ){
			return calcAromRingCarbon( atom );
		}
		else if( isCarboxylateCarbon( atom ) || isThioCarboxylateCarbon( atom ) ){
			return 41;
		}
		else if( isGuanidiniumCarbon( atom ) ){
			return 57;
		}
		else if( 	isCarbonylCarbon( atom ) || 
					isImineTypeCarbon( atom ) ||
					isThioEsterCarbon( atom ) ||
					isDoublyBondedtoPCarbon( atom )){
			return 3;
		}
		else if( mol.getSmallestRingSizeForIdx()[atom] == 4 ){
			return 30;
		}
		else{
			return 2;
		}
	}
	
	/**
	 * Only carbons whose smallest ring is five-membered are examined further; all others get 37.
	 * Each five-membered ring of the atom that passes isAromatic_ is checked in turn, and the
	 * first rule that fires returns.
	 */
	private int  calcAromRingCarbon( int atom ){
		
		// five-membered aromatic rings
		if( mol.getSmallestRingSizeForIdx()[atom] == 5 ){
			int[] ringIdxs = mol.getSSSRIdxesForAtoms()[atom];
			int ringIdx;
			for( int i = 0; i < ringIdxs.length; i++ ){
				ringIdx = ringIdxs[i];
				int[] ringAtoms = sssr[ringIdx];
				if( ringAtoms.length != 5 ) continue;
				if( !isAromatic_( ringAtoms ) )continue;
				if(isImidazolCarbon( atom )){
					return 80;
				}
				// Ring members bonded to the atom go into alpha; the remaining ring members go
				// into beta.
				IntVector nb_atoms = new IntVector( ctab[atom] );
				IntVector alphaV = new IntVector( 2 );
				IntVector betaV = new IntVector( 2 );
				for( int j = 0; j < ringAtoms.length; j++ ){
					if( ringAtoms[j] != atom ){
						if( nb_atoms.contains( ringAtoms[j] ) ){
							alphaV.add( ringAtoms[j] );
						}else{
							betaV.add( ringAtoms[j] );
						}
					}
					// negatively charged ring nitrogen
					if( 	atomNo[ringAtoms[j]] == 7 && 
							mol.getAtom( ringAtoms[j] ).getCharge() == -1 ){
						// The check covers every ring atom and returns before alpha and beta are
						// used at all.
						return 78;
					}
				}
				int[] alpha = alphaV.toArray();
				int[] beta = betaV.toArray();
				
				// If a beta ring atom passes isImidazolCarbon and has two nitrogen neighbours
				// inside this ring, the atom gets 78.
				for( int k = 0; k < beta.length; k++ ){
					if( isImidazolCarbon( beta[k] ) ){
						int[] idxN = getNeighbourAtoms( beta[k], 7 );
						IntVector ring = new IntVector( ringAtoms );
						int nitrogenInRing = 0;
						for( int j = 0; j < idxN.length; j++ ){
							if(ring.contains( idxN[j] )){
								nitrogenInRing++;
							}
						}
						if(nitrogenInRing == 2){
							return 78;
						}
					}
				}
				
				// donor heteroatom in alpha position
				for( int k = 0; k < alpha.length; k++ ){
					// A donor is a neutral three-neighbour nitrogen that is not an N-oxide, or any
					// oxygen or sulfur. Alpha is tested before beta, so a ring with both kinds
					// returns 63.
					if(	(	atomNo[alpha[k]] == 7 && 
							ctab[alpha[k]].length == 3 && 
							mol.getAtom( alpha[k] ).getCharge() == 0 &&
							!isNOxideNitrogen( alpha[k] ) ) ||
						atomNo[alpha[k]] == 8 ||
						atomNo[alpha[k]] == 16 ) {
						return 63;
					}
				}
				
				// donor heteroatom in beta position
				for( int k = 0; k < beta.length; k++ ){
					if(	(	atomNo[beta[k]] == 7 && 
							ctab[beta[k]].length == 3 && 
							mol.getAtom( beta[k] ).getCharge() == 0 &&
							!isNOxideNitrogen( beta[k] ) ) ||
						atomNo[beta[k]] == 8 ||
						atomNo[beta[k]] == 16 ) {
						return 64;
					}
				}
			}
			// This is reached when no ring produced a type. An atom in exactly one SSSR ring gets
			// 78; an atom shared by several rings falls through to 37.
			if(ringIdxs.length == 1){
				return 78;
			}
		}
		return 37;
	}
	
	/**
	 * True when the nitrogen has an oxygen neighbour that has no other neighbour and is joined by
	 * bond type 2.
	 */
	private boolean isNOxideNitrogen( int atom ){
		int[] idxO = getNeighbourAtoms( atom, 8 );
		for( int i = 0; i < idxO.length; i++ ){
			if( ctab[idxO[i]].length != 1  )continue;
			MolBond bondNO = getBond( atom, idxO[i] );
			if( bondNO.getType() == 2 ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * At least two nitrogen neighbours are needed, and any neutral nitrogen joined by a bond type
	 * other than 1 rejects the atom. Exactly one +1 nitrogen joined by type 2 must be found. For
	 * example, N(+1, type 2) with N(0, type 1) gives a count of 1 and true; two such +1 nitrogens
	 * give 2 and false.
	 */
	private boolean isImidazolCarbon( int atom ){
		int[] idxN = getNeighbourAtoms( atom, 7 );
		int charge;
		if(idxN.length < 2)return false;
		charge = 0;
		for ( int k = 0; k < idxN.length; k++ ) {
			MolBond bondCN = getBond( atom, idxN[k] );
			if( mol.getAtom( idxN[k] ).getCharge() == 1 && bondCN.getType() == 2){
				charge++;
			}
			if( mol.getAtom( idxN[k] ).getCharge() == 0 && bondCN.getType() != 1){
				return false;
			}
		}
		if(charge == 1){
			return true;
		}
		return false;
	}
	
	private boolean isCarboxylicAcid( int atom ){
		int[] idxO = getNeighbourAtoms( atom, 8 );
		if(idxO.length == 2){
			for( int i = 0; i < idxO.length; i++ ){
				MolBond bondCO = getBond( atom, idxO[i] );
				if( ctab[idxO[i]].length == 1 && bondCO.getType() == 2 )continue;
				if( ctab[idxO[i]].length == 2 && bondCO.getType() == 1 )continue;
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A single oxygen neighbour joined by bond type 2 is enough. The next three tests apply the
	 * same rule to nitrogen, sulfur and phosphorus.
	 */
	private boolean isCarbonylCarbon( int atom ){
		int[] idxO = getNeighbourAtoms( atom, 8 );
		for( int i = 0; i < idxO.length; i++ ){
			MolBond bondCO = getBond( atom, idxO[i] );
			if( bondCO.getType() == 2 )return true;
		}
		return false;
	}
	
	private boolean isImineTypeCarbon( int atom ){
		int[] idxN = getNeighbourAtoms( atom, 7 );
		for( int i = 0; i < idxN.length; i++ ){
			MolBond bondCN = getBond( atom, idxN[i] );
			if( bondCN.getType() == 2 )return true;
		}
		return false;
	}
	
	private boolean isThioEsterCarbon( int atom ){
		int[] idxS = getNeighbourAtoms( atom, 16 );
		for( int i = 0; i < idxS.length; i++ ){
			MolBond bondCS = getBond( atom, idxS[i] );
			if( bondCS.getType() == 2 )return true;
		}
		return false;
	}
	
	private boolean isDoublyBondedtoPCarbon( int atom ){
		int[] idxP = getNeighbourAtoms( atom, 15 );
		for( int i = 0; i < idxP.length; i++ ){
			MolBond bondCP = getBond( atom, idxP[i] );
			if( bondCP.getType() == 2 )return true;
		}
		return false;
	}
	
	/**
	 * Needs exactly two oxygen neighbours, each with no other neighbour, whose charges sum to -1.
	 * Charges 0 and -1 give true; charges -1 and -1 sum to -2 and give false. The sulfur test
	 * below applies the same rule.
	 */
	private boolean isCarboxylateCarbon( int atom ){
		int[] idxO = getNeighbourAtoms( atom, 8 );
		int sumCharge;
		if(idxO.length == 2){
			sumCharge = 0;
			for( int i = 0; i < idxO.length; i++ ){
				if(ctab[idxO[i]].length != 1)return false;
				sumCharge += mol.getAtom( idxO[i] ).getCharge();
			}
			if(sumCharge == -1){
				return true;
			}
		}
		return false;
	}
	
	private boolean isThioCarboxylateCarbon( int atom ){
		int[] idxS = getNeighbourAtoms( atom, 16 );
		int sumCharge;
		if(idxS.length == 2){
			sumCharge = 0;
			for( int i = 0; i < idxS.length; i++ ){
				if(ctab[idxS[i]].length != 1)return false;
				sumCharge += mol.getAtom( idxS[i] ).getCharge();
			}
			if(sumCharge == -1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Needs two or three nitrogen neighbours whose charges sum to +1, with exactly one of them
	 * joined by bond type 2. That nitrogen must itself have three neighbours; otherwise the test
	 * rejects at once.
	 */
	private boolean isGuanidiniumCarbon( int atom ){
		int[] idxN = getNeighbourAtoms( atom, 7 );
		int charge;
		int doubleBondCount;
		if(idxN.length == 2 || idxN.length == 3){
			charge = 0;
			doubleBondCount = 0;
			for ( int i = 0; i < idxN.length; i++ ) {
				charge = charge + mol.getAtom( idxN[i] ).getCharge();
				MolBond bondCN = getBond( atom, idxN[i] );
				if( bondCN.getType() == 2){
					if(ctab[idxN[i]].length != 3)return false;
					doubleBondCount++;
				}
			}
			if( charge == 1 && doubleBondCount == 1){
				return true;
			}
		}
		return false;
	}
}
