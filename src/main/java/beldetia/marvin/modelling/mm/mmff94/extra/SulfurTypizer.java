/*
 * Assigns sulfur atom types, and some formal charges, by testing each sulfur against a fixed
 * sequence of structural predicates in calculateSulfurTypes, where the first match wins. The
 * predicates read the inherited tables filled by init. Several of them score neighbours with
 * weighted counters so that a single total picks out one combination of bond types or charges.
 * Terminal sulfurs on phosphorus or sulfur look at the oxygens of that central atom to decide
 * whether to set a charge of -0.5. A sulfur that matches nothing gets type 15.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * AtomTypes: 15 16 17 18 72 74 44 73    
  *
 *
 */
public class SulfurTypizer extends AtomTypizer{
	
	public SulfurTypizer() {
		super();
	}
	
	public int getAtomicNumber() {
		return 16;
	}

	public void find(Molecule mol, int[] atomtypes, double[] formalCharges) {
		
		init(mol);
		this.formalCharges=formalCharges;
		
		for (int i=0; i<atomNo.length; i++) {
			if (atomNo[i] ==16) {
				atomtypes[i] = calculateSulfurTypes(i);
			}
		}
		
	}
	
	/**
	 * Order matters: the three- and four-coordinate oxidised forms are checked before ring
	 * aromaticity, and terminal sulfurs on P or S take type 72 before the anionic test, so the -1
	 * charge from isAnionicTerminalSulfur never reaches them.
	 */
	private int calculateSulfurTypes(int atom) {
		
		if(isSulfinateSulfur(atom)){
			return 73;
		}
		
		if(isSulfoxideSulfur(atom)){
			return 17;
		}
		
		if(isSulfateSulfur(atom) || isSulfoneSulfur_DoubleToC(atom)){
			return 18;
		}
		
		//5-membered;type44;
		if(is5ringAromaticSulfur(atom)){
			return 44;
		}
		
		if(isBondedToP_Sulfur(atom) || isBondedToS_Sulfur(atom)){
			// Collects the oxygens on the one neighbour; -0.5 is set when any of them is negative,
			// or when one is terminal and this sulfur carries -1; otherwise the charge stays as
			// passed in.
			int idxO[] = getNeighbourAtoms(ctab[atom][0],8);
			
			for(int i=0;i<idxO.length;i++){
				if(mol.getAtom(idxO[i]).getCharge() == -1){
					formalCharges[atom] = -0.5;
				}
				if (ctab[idxO[i]].length == 1 && mol.getAtom(atom).getCharge() == -1) {
					formalCharges[atom] = -0.5;
				}
			}
	
			return 72;
		}
		
		if(isTerminalThioSulfinateSulfur(atom)){
			formalCharges[atom]=-0.5;
			return 72;
		}
		if(isAnionicTerminalSulfur(atom)){
			formalCharges[atom]=-1;
			return 72;
		}
		
		
		
		
		if(isDoublyBondedToCarbon(atom)){
			return 16;
		}
		
		//type74  r5 or [SX2](CdO)CdO 
		if (isSulfinylSulfur(atom)) {
			return 74;
		}
		
		
		//type17_NT. isDoublyBondedToNitrogen
		if(isDoublyBondedToNitrogen(atom)){
			
			return 17;
		}
		
		return 15;
	}
	
	
	
	/*
	 * sulfate sulfur: [$(S(=O)(=O)(O)O),$([SX4](O)(O)(=O)=O)]
	 * --[$(S(=O)(=O)([!O])[!O]),$([SX4H0](!O)(!O)(=O)=O)]
	 */
	private boolean isSulfateSulfur(int atom) {
		if(ctab[atom].length!=4){
			return false;
		}
		// Any S=O double bond on a four-coordinate sulfur is enough; the other neighbours are not
		// inspected.
		int idxO[] = getNeighbourAtoms(atom, 8);
		for(int i=0;i<idxO.length;i++){
			MolBond bondSO = getBond(atom, idxO[i]);
			if(bondSO.getType() ==2){
				return true;
			}
		}
		return false;
		
	}
	/*
	 * aromatic sulfur: r5, [$([sX2]);r5] 
	 * 
	 */
	private boolean is5ringAromaticSulfur(int atom) {
		if (aromAtoms[atom] && mol.getSmallestRingSizeForIdx()[atom]==5) {
			return true;
		}
		
		return false;
	}
	
	/*
	 * terminal sulfur bonded to phosphorus
	 */
	private boolean isBondedToP_Sulfur(int atom) {
		
		if(ctab[atom].length!=1){
			return false;
		}
		if(atomNo[ctab[atom][0]]!=15){//<-P
			return false;
		}
		return true;
	}
	
	private boolean isBondedToS_Sulfur(int atom){
		if(ctab[atom].length!=1){
			return false;
		}
		if(atomNo[ctab[atom][0]]==16){//<-S
			return true;
		}
		return false;
	}
	
	private boolean isTerminalThioSulfinateSulfur(int atom){
		if(ctab[atom].length!=1){
			return false;
		}
		if(atomNo[ctab[atom][0]]!=6 && atomNo[ctab[atom][0]]!=16 ){//<-C or <-S
			return false;
		}
		
		int idxC = ctab[atom][0];
		// idx includes the sulfur under test. Example: a carbon bearing one S=C sulfur (+1) and
		// one terminal S(-1) (+2) sums to 3; two sulfurs of the same kind give 2 or 4.
		int idx[] = getNeighbourAtoms(idxC, 16);
		
		if(idx.length!=2){
			return false;
		}else{
			int check=0;
			for(int i=0;i<idx.length;i++){
				if(isDoublyBondedToCarbon(idx[i])){
					check++;
				}
				if(isAnionicTerminalSulfur(idx[i])){
					check+=2;
				}
			}
			
			if(check==3){
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isAnionicTerminalSulfur(int atom){
		
		if(ctab[atom].length!=1){
			return false;
		}
		
		if(mol.getAtom(atom).getCharge() == -1){
			return true;
		}
		
		return false;
	}
	
	
	/*
	 *type 17_NT
	 */
	private boolean isSulfoxideSulfur(int atom){
		if(ctab[atom].length!=3){
			return false;
		}
		
		int idxO[] = getNeighbourAtoms(atom, 8);
		int doubleBond=0;
		for(int i=0;i<idxO.length;i++){
			// Any negative oxygen rules out this type; exactly one S=O double bond among the three
			// neighbours is required.
			if(mol.getAtom(idxO[i]).getCharge()==-1 ){
				return false;
			}
			MolBond bondSO = getBond(atom, idxO[i]);
			if(bondSO.getType() ==2 ){
				doubleBond++;
			}
		}
		
		if(doubleBond==1){
			return true;
		}
		
		return false;
		
	}
	
	/*
	 * >S=CR2
	 */
	private boolean isDoublyBondedToCarbon(int atom){
		
		if(ctab[atom].length!=1){
			return false;
		}
		if(atomNo[ctab[atom][0]]!=6){//<-C
			return false;
		}else{
			MolBond bondSC = getBond(atom, ctab[atom][0]);
			if(bondSC.getType() ==2){
				return true;
			}
		}
		return false;
	}
	
	private boolean isDoublyBondedToNitrogen(int atom){
		// Unlike the other predicates, this one accepts any neighbour count.
		int idxN[] = getNeighbourAtoms(atom, 7);
		for(int i=0;i<idxN.length;i++){
			MolBond bondSN = getBond(atom, idxN[i]);
			if(bondSN.getType() ==2 ){
				return true;
			}
		}
		return false;
	}
	
	/*
	 * r5 [$(S(=O)=C),$([SX2](!O)=C)] CdS(dO)
	 */
	private boolean isSulfinylSulfur(int atom) {
		if(ctab[atom].length!=2){
			return false;
		}
		// A double-bonded O scores 1 and a double-bonded C scores 2, so with two neighbours only
		// one S=O plus one S=C reaches 3.
		int termA=0;
		for(int i=0;i<ctab[atom].length;i++){
			int nb = ctab[atom][i];
			MolBond bondSX = getBond(atom, nb);
			if(bondSX.getType()==2){
				if(atomNo[nb]==8){
					termA++;
				}
				if(atomNo[nb]==6){
					termA+=2;
				}
			}
		}
		
		if(termA==3){
			return true;
		}
		
		return false;
	}
	
	
	private boolean isSulfoneSulfur_DoubleToC(int atom){
		if(ctab[atom].length!=3){
			return false;
		}
		// A double-bonded C scores 1 and a double-bonded O scores 2; three neighbours reach 5 only
		// as one S=C and two S=O.
		int check=0;
		for(int i=0;i<ctab[atom].length;i++){
			int nb = ctab[atom][i];
			MolBond bondSX = getBond(atom, nb);
			if(bondSX.getType()==2){
				if(atomNo[nb]==6){
					check++;
				}
				if(atomNo[nb]==8){
					check+=2;
				}
			}
		}
		
		if(check==5){
			return true;
		}
		
		return false;
	}
	
	//sulfinate sulfur
	private boolean isSulfinateSulfur(int atom) {
		int terminalAtoms;
		if(ctab[atom].length!=3){
			return false;
		}
		terminalAtoms=0;
		// Only terminal O or S neighbours count: a charge of -1 adds 1 and a double bond adds 2,
		// so one anionic single-bonded atom plus one double-bonded atom gives 3, while two double
		// bonds give 4.
		for(int i=0;i<ctab[atom].length;i++){
			int nb = ctab[atom][i];
			if(ctab[nb].length!=1){
				continue;
			}
			if(atomNo[nb]==8 || atomNo[nb]==16 ){
				if(mol.getAtom(nb).getCharge()==-1){
					terminalAtoms++;
				}
				MolBond bondSX = getBond(atom, nb);
				if(bondSX.getType() ==2 ){
					terminalAtoms+=2;
				}
			}
		}
		if(terminalAtoms == 3){
			return true;
		}
		return false;
		
	}
	
}
