package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Abstract class for atom type correction methods.
 */
public abstract class AtomTypizer {
   
   /** Molecule object */
   protected Molecule mol;
   
   /** Bond type numbers */
   protected static final int SINGLE_BOND=1, DOUBLE_BOND=2, TRIPLE_BOND=3;

   /** Atomic numbers */
   protected static final int H=1, C=6, N=7, O=8, P=15, S=16, HALOGEN=-17, METAL=-8;
   
   /** Current atomic formal charges */
   protected double[] formalCharges;
   
   /** Atomic numbers */
   protected int[] atomNo = null;
   
   /** Connection table */
   protected int[][] ctab = null;
   
   /** Bond table values */
   protected int[][] btab = null;
   
   /** Bond table */
   protected BondTable btab_ = null;
   
   /** SSSR rings of the molecule */
   protected int[][] sssr = null;
   
   /** Lists of aromatic atoms */
   protected boolean[] aromAtoms = null;
   
   /**
    * Atomic number of the atom for which the specified atom type corrections are valid.
    * @return atomic number
    */
   public abstract int getAtomicNumber();
   
   /**
    * Examines the molecule's atoms looking for atom patterns requiring atom type corrections.
    * @param mol   molecule object
    * @param mmffTypes   Current MMFF atom types 
    * @param charges   Current atomic charges
    */
   public abstract void find(Molecule mol, int[] mmffTypes, double[] charges);
   
   /**
    * Initializes auxilliary variable lists.
    * 
    * @param mol   molecule object
    */
   protected void init(Molecule mol) {
      // Order matters. calcAromAtoms reads atomNo, ctab, btab_ and sssr, so all of them must be
      // set before it runs.
      this.mol = mol;
      
      // atomic numbers of the atoms
      atomNo = new int[mol.getAtomCount()];
      
      for(int i=0; i<atomNo.length; i++) {
         atomNo[i] = mol.getAtom(i).getAtno();
      }
      
      // clone copies only the outer array, so the neighbour rows are the same arrays returned by
      // getCtab.
      ctab = (int[][]) mol.getCtab().clone();
      
      btab_ = mol.getBondTable();
      btab = btab_.getMatrixArray();
      
      sssr = (int[][]) mol.getSSSR();
      
      calcAromAtoms();
      
      mol.calcHybridization();
   }
   
   /**
    * Returns true if the specified ring is aromatic, i.e. all of its bonds
    * are aromatic bonds.
    */
   protected boolean isAromatic(int[] ring) {
      // Ring atoms must be listed in bond order. Element 0 is the closing bond between the last
      // and first atoms, and element i joins atoms i-1 and i.
      MolBond[] ringBonds = new MolBond[ring.length];
      ringBonds[0] = mol.getBond(btab[ring[0]][ring[ring.length-1]]);
      for(int i=1; i<ringBonds.length; i++) {
         ringBonds[i] = mol.getBond(btab[ring[i-1]][ring[i]]);
      }
      
      for(int i=0; i<ringBonds.length; i++) {
         if(((MolBond)ringBonds[i]).getType() != MolBond.AROM) {
            return false;
         }
      }
      
      return true;
   }
   
   /**
    * Returns true if the specified ring is aromatic, i.e. each ring atom in the
    * specified ring is a carbo- or heterocyclic aromatic atom with at most
    * three neighbours.
    */
   protected boolean isAromatic_(int[] ring) {
      // Depends on aromAtoms filled by init.
      for(int i=0; i<ring.length; i++) {
         if( aromAtoms[ring[i]] == false ) {
            return false;         // non-aromatic atom found
         }
         // ring atoms with more than three neighbours are rejected
         if( ctab[ring[i]].length > 3 ) {
            return false;
         }
      }

      return true;
   }
   
   /**
    * Returns the bond between the two specified atoms.
    * 
    * @param atom0   first atom
    * @param atom1   second atom
    * @return the bond
    */
   protected MolBond getBond(int atom0, int atom1) {
      return mol.getBond(btab[atom0][atom1]);
   }
   
   /**
    * An atom is flagged when any SSSR ring containing it passes isAromaticRing. In fused systems,
    * one qualifying ring is enough.
    */
   private void calcAromAtoms() {
      aromAtoms = new boolean[atomNo.length];
      
      // look for aromatic ring atoms
      for(int i=0; i<sssr.length; i++) {
         if(isAromaticRing(sssr[i])) {
            for(int j=0; j<sssr[i].length; j++) {
               aromAtoms[sssr[i][j]] = true; 
            }
         }
      }
   }
   
   private boolean isAromaticRing(int[] atoms) {
      // find aromatic ring bonds of six- and five-membered rings
      IntVector bondTypes = new IntVector();
      
      // bondTypes[i] is the bond between atoms[i] and atoms[i+1], and the last entry wraps to
      // atoms[0].
      for(int i=0; i<atoms.length; i++) {
         int a1 = atoms[i], a2;
         if(i+1 == atoms.length) {
            a2 = atoms[0];
         } else {
            a2 = atoms[i+1];
         }
         int bondType = mol.getBond(btab_.getBondIndex(a1, a2)).getType();
         bondTypes.add(bondType);
      }
      
      // Only Kekule single and double bonds are counted, and only rings of five or six atoms can
      // pass. For example, bonds already typed MolBond.AROM count as neither.
      if(atoms.length == 6) {        // six-membered rings
         if(bondTypes.count(SINGLE_BOND) == 3 && bondTypes.count(DOUBLE_BOND) == 3 &&
               bondTypes.get(0) == bondTypes.get(2) && bondTypes.get(0) == bondTypes.get(4)) {
            // fully aromatic Kekule-form
            return true;
         } else if(bondTypes.count(SINGLE_BOND) == 4 && bondTypes.count(DOUBLE_BOND) == 2) {
            // aromatic Kekule-form with aromatic substituent
            int doubleBondIdx0 = bondTypes.indexOf(DOUBLE_BOND);
            int doubleBondIdx1 = bondTypes.indexOf(DOUBLE_BOND, doubleBondIdx0+1);
            
            // Doubles at i and i+2 leave bond i+4 (mod 6) as the candidate fused bond. For
            // example, doubles 0 and 2 give bond 4 (atoms[4]-atoms[5]), and doubles 2 and 4 give
            // bond 0.
            if(doubleBondIdx1-doubleBondIdx0 == 2){   // double bonds separated by one single bond
               // determine the ring bond that is expected to be shared with an aromatic ring
               int aromaticBondIdx;
               if(doubleBondIdx0 < 2){
                  aromaticBondIdx = doubleBondIdx0 + 4;
               } else {
                  aromaticBondIdx = doubleBondIdx0 - 2;
               }
               
               int a1 = aromaticBondIdx, a2 = aromaticBondIdx+1;
               if(aromaticBondIdx == 5)   a2 = 0; 
               
               // This ring has only two double bonds, so it cannot itself pass isAromaticBond. The
               // test succeeds only through another SSSR ring.
               if(isAromaticBond(btab_.getBondIndex(atoms[a1], atoms[a2]))) {
                  return true;
               }
            }
            
            // Doubles 0 and 4 or 1 and 5 are separated by bond 5 across the closure. The candidate
            // is idx0+2, so doubles 0 and 4 give bond 2, and a2 never needs wrapping.
            if(doubleBondIdx1-doubleBondIdx0 == 4) {  // double bonds separated by one single bond across the ring closure
               int aromaticBondIdx = doubleBondIdx0+2;
               int a1 = aromaticBondIdx, a2 = aromaticBondIdx+1;
               
               if(isAromaticBond(btab_.getBondIndex(atoms[a1], atoms[a2]))) {
                  return true;
               }
            }
         }
      }
      
      if(atoms.length == 5) {        // five-membered aromatic rings
         int aromaticBondIdx = -1;
         
         if(bondTypes.count(SINGLE_BOND) == 3 && bondTypes.count(DOUBLE_BOND) == 2) {
            int doubleBondIdx0 = bondTypes.indexOf(DOUBLE_BOND);
            int doubleBondIdx1 = bondTypes.indexOf(DOUBLE_BOND, doubleBondIdx0+1);
            int r = doubleBondIdx1-doubleBondIdx0;
            // r of 1 means neighbouring bonds, and r of 4 means bonds 0 and 4, which meet at
            // atoms[0].
            if(r > 1 && r != 4){                // double bonds are not adjacent, not even across the ring closure
               // This is the sum of the two bond indices, not a bond index. The switch below turns
               // it into an atom.
               aromaticBondIdx = doubleBondIdx0+doubleBondIdx1;
            } else {
               return false;
            }
         } else if( bondTypes.count(SINGLE_BOND) == 4 && bondTypes.count(DOUBLE_BOND) == 1 ) {
            // With one double bond at d, the bonds not touching it are d+2 and d+3 (mod 5). An
            // aromatic one of these stands in for the second double bond, and if both qualify the
            // second wins.
            int doubleBondIdx = bondTypes.indexOf(DOUBLE_BOND);
            
            int[] aromBonds = new int[2];
            for(int i=0; i<aromBonds.length; i++) {
               // d+i+2 reaches at most 7, so subtracting 5 once brings it back into 0..4.
               aromBonds[i] = doubleBondIdx+i+2; if(aromBonds[i] > 4) { aromBonds[i] -= 5; }
               
               int a1 = aromBonds[i], a2 = aromBonds[i]+1;
               if(aromBonds[i] == 4)  a2 = 0;
               
               if(isAromaticBond(btab_.getBondIndex(atoms[a1], atoms[a2]))){
                  aromaticBondIdx = doubleBondIdx+aromBonds[i];
               }
            }
            
            if(aromaticBondIdx == -1)  return false;    // no aromatic ring bond found in this atom sequence
         } else {
            return false;
         }
         
         // define the ring atom outside both double bonds from the sum of their indices
         int singleBondAtom = -1;
         // The sums of all non-adjacent bond pairs are 2 to 6, so every reachable value is
         // covered. For example, doubles 1 and 3 sum to 4 and leave atoms[0] outside both.
         switch(aromaticBondIdx){
            case 4:
               singleBondAtom = 0;
               break;
            case 5:
               singleBondAtom = 3;
               break;
            case 6:
               singleBondAtom = 1;
               break;
            case 3:
               singleBondAtom = 2;
               break;
            case 2:
               singleBondAtom = 4;
               break;
         }
         
         // check the bonded atom
         int singleAtomNo = atomNo[atoms[singleBondAtom]];
         // Accepts O, S with two neighbours, neutral N with three neighbours, or N with charge -1
         // and two neighbours.
         if(singleAtomNo == O ||
               (singleAtomNo == S && ctab[atoms[singleBondAtom]].length == 2) ||
               (singleAtomNo == N && ctab[atoms[singleBondAtom]].length == 3 && mol.getAtom(atoms[singleBondAtom]).getCharge() == 0) ||
               (singleAtomNo == N && ctab[atoms[singleBondAtom]].length == 2 && mol.getAtom(atoms[singleBondAtom]).getCharge() == -1)) {
            
            return true;
         }
      }
      
      return false;
   }
   
   private boolean isAromaticBond(int bondIdx) {
      // Only SSSR rings are searched, and a bond in no ring returns false. The first qualifying
      // ring decides.
      int[][] ringBonds = mol.getSSSRBonds();
      
      // bond types within the sssr ring
      for(int i=0; i<ringBonds.length; i++) {
         for(int j=0; j<ringBonds[i].length; j++) {
            if(ringBonds[i][j] == bondIdx) { // the bond is in a ring
               // The copy is overwritten with bond types, so the molecule's SSSR bond list is left
               // unchanged.
               IntVector ring = new IntVector(ringBonds[i]);
               for(int k=0; k<ring.size(); k++) {
                  int bondtype = mol.getBond(ring.get(k)).getType();
                  ring.set(k, bondtype);
               }
               
               // Any six-membered ring with three single and three double bonds qualifies, since
               // both branches below return true.
               if(ring.size() == 6 && ring.count(SINGLE_BOND) == 3 && ring.count(DOUBLE_BOND) == 3) {  // six-membered aromatic rings
                  if(ring.get(0) == ring.get(2) && ring.get(0) == ring.get(4)) {    // fully aromatic Kekule-form ring
                     return true;
                  } else {                // aromatic Kekule-form ring with aromatic substituent(s)
                     return true;
                  }
               } else if(ring.size() == 5 && ring.count(SINGLE_BOND) == 3 &&
                     ring.count(DOUBLE_BOND) == 2) {  // five-membered aromatic rings
                  
                  // no adjacent double bonds
                  int doubleBondIdx0 = ring.indexOf(DOUBLE_BOND);
                  int doubleBondIdx1 = ring.indexOf(DOUBLE_BOND, doubleBondIdx0+1);
                  int r = doubleBondIdx1-doubleBondIdx0;
                  if(r > 1 && r != 4){  // double bonds are not adjacent, not even across the ring closure
                     return true;
                  }
               }
            }
         }
      }
      
      return false;
   }
   
   /**
    * Returns the atom numbers of the neighbour atoms specified with an atomic
    * number.
    * @param atom   index of the atom whose neighbours are examined
    * @param type   atomic number of the neighbour atom looked for
    * @return neighbour atom numbers
    */
   protected int[] getNeighbourAtoms(int atom, int type) {
      // Matches the exact atomic number. The negative HALOGEN and METAL constants never equal a
      // real one. The result follows ctab order and is empty when nothing matches.
      int[] nb = ctab[atom];
      IntVector ret = new IntVector();

      for(int i=0; i<nb.length; i++) {
         if(atomNo[nb[i]] == type) {
            ret.add(nb[i]);
         }
      }

      return ret.toArray();
   }
}
