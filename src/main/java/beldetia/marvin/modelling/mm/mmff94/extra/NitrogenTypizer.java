/*
 * Assigns integer type codes to the nitrogen atoms of a molecule and writes formal charges for
 * some of them into the caller's array. find calls init, then for every atom with atomic number 7
 * calls calculateNitrogenTypes. That method fills the neighbour caches (nb, nb_13, nb_atoms,
 * nb_13atoms) for the current atom and then branches on its neighbour count to calcN_1, calcN_2,
 * calcN_3 or calcN_4. Those branches and the is... predicates read the cached fields, so they hold
 * only for the atom being typed. Some predicates write formalCharges themselves, so a charge can
 * be recorded as a side effect of a test.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.common.util.IntVector;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class NitrogenTypizer extends AtomTypizer {

    /**
     * Neighbour indices of the nitrogen being typed, assigned from ctab[atom] by reference, so it
     * is the same array as the ctab row.
     */
    private int[] nb;
    /**
     * Row k lists the neighbours of nb[k] with the typed nitrogen removed, so these are the atoms
     * two bonds away, grouped by the neighbour they hang from.
     */
    private int[][] nb_13;
    /**
     * Atomic numbers in the same order as nb, so position k here describes nb[k]; the searches
     * below use this to find neighbours by element.
     */
    private IntVector nb_atoms;
    /**
     * Atomic numbers in the same layout as nb_13, so nb_13atoms[k] describes nb_13[k] entry by
     * entry.
     */
    private IntVector[] nb_13atoms;
    
    public NitrogenTypizer() {
    };

    public int getAtomicNumber() {
        return 7;
    }
    
    /**
     * Only positions whose atomNo is 7 are written in atomtypes; all other entries keep their old
     * values. formalCharges is kept in a field so the helpers can write into it, and init runs
     * before the loop reads atomNo.
     */
    public void find(Molecule mol, int[] atomtypes, double[] formalCharges) {
        this.init(mol);
        this.formalCharges = formalCharges;
        for (int i=0; i<this.atomNo.length; i++) {
            if (this.atomNo[i] == 7){
                atomtypes[i] = calculateNitrogenTypes(i);
            }
        }
    }

    /**
     * Rebuilds all four neighbour caches for this atom before any branch reads them, then picks a
     * branch by the length of ctab[atom]. A nitrogen with no entries or more than four falls into
     * the empty default case and gets 0.
     */
    private int calculateNitrogenTypes(int atom) {
                this.nb = this.ctab[atom];
                
                this.nb_13 = new int[nb.length][];
                for (int i=0; i<this.nb_13.length; i++) {
                    IntVector nb_13_vect = new IntVector(ctab[nb[i]]);
                    // Removing the centre matters: otherwise every second-shell list would contain
                    // this nitrogen, and tests such as contains(7) in calcN_3 would always
                    // succeed.
                    nb_13_vect.removeElement(atom);
                    nb_13[i] = nb_13_vect.toArray();
                }             
                
                this.nb_atoms = new IntVector(nb.length);
                for (int i=0; i<nb.length; i++) {
                    nb_atoms.add(atomNo[nb[i]]);
                }
                this.nb_13atoms = new IntVector[nb_13.length];
                for (int i=0; i<nb_13atoms.length; i++) {
                    nb_13atoms[i] = new IntVector(nb_13[i].length);
                    for (int j=0; j<nb_13[i].length; j++) {
                        nb_13atoms[i].add(atomNo[nb_13[i][j]]);
                    }
                }
                int coordNr;
                coordNr = ctab[atom].length;
                
                switch(coordNr) {
                        case 1: {
                            return calcN_1(atom);
                        }
                        
                        case 2: {
                        return calcN_2(atom);
                    }
                        case 3: {
                        
                        
                        return calcN_3(atom);
                        
                        }
                        
                        case 4: {
                            return calcN_4(atom);
                        }
                        
                        default: {
                    }
                    
                }
                return 0;
        }
        
        
        
        
        
    /**
     * Only the first nitrogen neighbour (nbN[0]) is examined. If any atom bonded to it is flagged
     * in aromAtoms the type is 42, otherwise 47; with no nitrogen neighbour the type is 42. The
     * loop also visits the typed nitrogen itself, since it is one of nbN[0]'s neighbours.
     */
    private int calcN_1(int atom) {
            int[] nbN = getNeighbourAtoms(atom, 7);
            if (nbN.length > 0) {
                for (int i=0; i<ctab[nbN[0]].length; i++) {
                    if (aromAtoms[ctab[nbN[0]][i]]) {
                        return 42;
                    }
                }
                return 47;
            }
            return 42;
        }
        
    /**
     * Aromatic ring membership comes first, and the first SSSR ring that contains the atom and
     * passes isAromatic_ is handed to calcN_2_ring. Next a stored charge of -1 gives 62. After
     * that each neighbour is checked in order for sulfur, terminal oxygen, terminal carbon and
     * terminal nitrogen patterns, and the first match returns.
     */
    private int calcN_2(int atom) {
                for (int i=0; i<sssr.length; i++) {
                    for (int atomIdx : sssr[i]) {
                        if ((atomIdx == atom) && isAromatic_(sssr[i])) {
                            return calcN_2_ring(atom, sssr[i]);
                        }
                    }
                }
              
            if (mol.getAtom(atom).getCharge() == -1) {
                formalCharges[atom] = -1.0;
                    return 62;
            }
            
            
            for (int i=0; i<nb.length; i++) {
                if (atomNo[nb[i]] == 16) {
                    // btab is indexed by both atom indices to get the bond index that mol.getBond
                    // takes.
                    MolBond bondS = mol.getBond(btab[atom][nb[i]]);
                    if (bondS.getType() == MolBond.DOUBLE) {
                        int[] nb_S = ctab[nb[i]];
                        for (int j=0; j<nb_S.length; j++) {
                            // Terminal here means the oxygen has exactly one entry in ctab, which
                            // is the sulfur.
                            if ((atomNo[nb_S[j]] == 8) && (ctab[nb_S[j]].length == 1)) {
                                MolBond bondSO = mol.getBond(btab[nb[i]][nb_S[j]]);
                                if (bondSO.getType() == MolBond.DOUBLE) {
                                    return 48;
                                }
                            }
                            
                        }
                    } else if (bondS.getType() == MolBond.SINGLE) {
                        // With two neighbours, the other partner is whichever of nb[0] and nb[1]
                        // is not at position i.
                        MolBond bondOther = null;
                        int atomOther = 0;
                        if (i==0) {
                            atomOther = nb[1];
                        } else {
                            atomOther = nb[0];
                        }
                        bondOther = mol.getBond(btab[atom][atomOther]);
                        
                        int[] nb_S = ctab[nb[i]];
                        for (int j=0; j<nb_S.length; j++) {
                            if ((atomNo[nb_S[j]] == 8) && (ctab[nb_S[j]].length == 1)) {
                                MolBond bondSO = mol.getBond(btab[nb[i]][nb_S[j]]);
                                // Type 43 needs this N-S bond to be single, the sulfur to have a
                                // double-bonded terminal oxygen, and the other neighbour to be a
                                // sulfur joined to the nitrogen by a double bond.
                                if (bondSO.getType() == MolBond.DOUBLE && bondOther.getType() == MolBond.DOUBLE && atomNo[atomOther] == 16) {
                                      return 43;
                                      
                                 }     
                            }
                        }
                    }
                }
                
                if ((atomNo[nb[i]] == 8) && (ctab[nb[i]].length == 1)) {
                    MolBond bondO = mol.getBond(btab[atom][nb[i]]);
                    if (bondO.getType() == MolBond.DOUBLE) {
                        return 46;
                    }
                }
                    
                if ((atomNo[nb[i]] == 6) && (ctab[nb[i]].length == 1)) {
                    MolBond bondC = mol.getBond(btab[atom][nb[i]]);
                    if (bondC.getType() == MolBond.TRIPLE) {
                            return 61;
                    }
                }
                
                if ((atomNo[nb[i]] == 7) && (ctab[nb[i]].length == 1)) {
                    MolBond bondN = mol.getBond(btab[atom][nb[i]]);
                    if (bondN.getType() == MolBond.TRIPLE) {
                        // A terminal nitrogen joined by a triple bond gives the same type as the
                        // terminal carbon case, but also sets a +1 charge on this atom.
                        formalCharges[atom] = 1.0;
                        return 61;
                    }
                }
                
            }
                
                // Reached when no neighbour pattern matched. nb has exactly two entries here
                // because this branch is only entered when the atom has two neighbours.
                MolBond bond0 = mol.getBond(btab[atom][nb[0]]);
                MolBond bond1 = mol.getBond(btab[atom][nb[1]]);
                if ((bond0.getType() == MolBond.DOUBLE) && (bond1.getType() == MolBond.DOUBLE)) {
                    return 53;
                }
                
                return 9;
            }
        
    /**
     * A six-membered ring gives 38 with no further test. In a five-membered ring, alpha holds the
     * nitrogen's two neighbours and beta the two ring atoms that are neither the nitrogen nor its
     * neighbours. Any ring size other than 5 or 6 returns -2.
     */
    private int calcN_2_ring(int atom, int[] ring) {
                if (ring.length == 6) {
                    return 38;
                }
                
                
                else if (ring.length == 5) {
                    
                    int[] alpha = nb;
                    int[] beta = new int[2];
                    int betaIdx = 0;
                    for (int i=0; i<ring.length; i++) {
                        // The anion check is made inside the collecting loop, so any ring nitrogen
                        // with a stored -1 charge returns before beta is complete.
                        if (atomNo[ring[i]] == 7 && mol.getAtom(ring[i]).getCharge() == -1) {
                            return calcN_2_ring_arom_anion(atom, ring);
                        }
                        if ((ring[i] != atom) && (ring[i] != alpha[0]) && (ring[i] != alpha[1])) {
                            beta[betaIdx] = ring[i];
                            betaIdx++;
                        }
                    }
     
                    for (int i=0; i<alpha.length; i++) {
                        // Because && binds tighter than ||, this reads as (three-neighbour
                        // uncharged N) or O or S, the same grouping as the bracketed beta test. A
                        // match next to the nitrogen gives 65, a match one atom further gives 66,
                        // and no match gives 79.
                        if (atomNo[alpha[i]] == 7 && ctab[alpha[i]].length == 3 && mol.getAtom(alpha[i]).getCharge() == 0 ||
                        atomNo[alpha[i]] == 8 ||
                        atomNo[alpha[i]] == 16) {
                                return 65;
                        }
                    }
                    for (int i=0; i<beta.length; i++) {
                        if ((atomNo[beta[i]] == 7 && ctab[beta[i]].length == 3 && mol.getAtom(beta[i]).getCharge() == 0) ||
                        atomNo[beta[i]] == 8 ||
                        atomNo[beta[i]] == 16) {
                            return 66;
                        }
                    }
                    return 79;
                                
                    
                    
                }
                return -2;
            }
            
        
        
    /**
     * Spreads a charge of -1 evenly over the ring nitrogens: two nitrogens in the ring give -0.5
     * here, three give -0.333. A count outside 1 to 4 leaves formalCharges unchanged, and the type
     * is 76 in every case.
     */
    private int calcN_2_ring_arom_anion(int atom, int[] ring) {
    
    
        int N_count = 0;
        for (int i=0; i<ring.length; i++) {
            if (atomNo[ring[i]] == 7) {
                N_count++;
            }
        }
        switch (N_count) {
            case 1: {
                formalCharges[atom] = -1.0;
                break;
            }
            case 2: {
                formalCharges[atom] = -0.5;
                break;
            }
            case 3: {
                formalCharges[atom] = -0.333;
                break;
            }
            case 4: {
                formalCharges[atom] = -0.25;
                break;
            }
            default: break;
        }
        
        
        
        return 76;
    }
                    
        
    /**
     * The tests run in a fixed order and the first match wins, so an atom that fits several
     * patterns takes the earliest one; reordering them changes results. The ring search below only
     * runs for atoms that are not nitro, nitrate or N-oxide nitrogens.
     */
    private int calcN_3(int atom) {
                if (isNitrateNitrogen(atom) || isNitroGroupNitrogen(atom)) {
                    return 45;
                } else {
            
            
        if (isNoxideNitrogen(atom)) {
            // The smallest ring size for the atom separates aromatic N-oxides in six-membered
            // rings (69) from those in five-membered rings (82). Non-aromatic N-oxides, and those
            // in rings of other sizes, get 67.
            if (aromAtoms[atom] && (mol.getSmallestRingSizeForIdx()[atom] == 6)) {
                        return 69;
            } else if (aromAtoms[atom] && mol.getSmallestRingSizeForIdx()[atom] == 5) {
                        return 82;
            } else {
                        return 67;
            }
        }
        
        for (int i=0; i<sssr.length; i++) {
            for (int atomIdx : sssr[i]) {
                if ((atomIdx == atom) && isAromatic_(sssr[i])) {
                    return calcN_3_aromRing(atom, sssr[i]);
                }
            }
        }
        if (isGuanidiniumNitrogen(atom)) {
                return 56;
        }
        if (isNCNplusNitrogen(atom)) {
                formalCharges[atom] = 0.5;
                return 55;
        }
        if (isIminiumNitrogen(atom)) {
            formalCharges[atom] = 1;
            return 54;
        }
        // A sulfonamide nitrogen and a nitrogen attached to a cyano group get the same type, 43.
        if (isSulfonAmideNitrogen(atom) || isAttachedToCyanoGroup(atom)){
                return 43;
        }
        int idx;
        // idx is advanced past each hit before the next search, so the loop visits each carbon
        // neighbour in turn, and idx is the shared position in nb, nb_13 and nb_13atoms.
        for (idx=0; (idx=nb_atoms.indexOf(6, idx)) != -1; idx++) {
            // A carbon neighbour that also carries a double-bonded oxygen gives 10, for example
            // N-C(=O). The loop below with sulfur does the same for C=S.
            if (nb_13atoms[idx].contains(8)) {
                int idxC = nb[idx];
                int[] idxO = getNeighbourAtoms(idxC, 8);
                for (int i=0; i<idxO.length; i++) {
                    if (idxO[i] != atom) {
                        MolBond bondCO = getBond(idxC, idxO[i]);
                        if (bondCO.getType() == MolBond.DOUBLE) {
                            return 10;
                        }
                    }
                }
            }
            if (nb_13atoms[idx].contains(16)) {
                int idxC = nb[idx];
                int[] idxS = getNeighbourAtoms(idxC, 16);
                for (int i=0; i<idxS.length; i++) {
                    if (idxS[i] != atom) {
                        MolBond bondCS = getBond(idxC, idxS[i]);
                        if (bondCS.getType() == MolBond.DOUBLE) {
                                return 10;
                        }
                    }
                }
            }
        }
        for (idx=0; (idx=nb_atoms.indexOf(7, idx)) != -1; idx++) {
                if (nb_13atoms[idx].contains(6)) {
                    int idxN = nb[idx];
                    // Only the first carbon among this nitrogen neighbour's other neighbours is
                    // tested, and the N=C bond must be double with both ends flagged aromatic.
                    int idxC = nb_13[idx][nb_13atoms[idx].indexOf(6)];
                    MolBond bondCO = getBond(idxN, idxC);
                    if ((bondCO.getType() == MolBond.DOUBLE) && aromAtoms[idxN] && aromAtoms[idxC]) {
                        return 10;
                    }
                }
            
                // Likewise only the first nitrogen two bonds away is tested. An N=N double bond
                // there gives 10 with no aromaticity requirement.
                if (nb_13atoms[idx].contains(7)) {
                    int idxN = nb[idx];
                    int idxN2 = nb_13[idx][nb_13atoms[idx].indexOf(7)];  
                    MolBond bondNN = getBond(idxN, idxN2);
                    if (bondNN.getType() == MolBond.DOUBLE) {
                        return 10;
                    }
                }
        }
        // A carbon neighbour double-bonded to another carbon, to a nitrogen other than this one,
        // or to its first phosphorus neighbour gives 40.
        for (idx=0; (idx=nb_atoms.indexOf(6, idx)) != -1; idx++) {
            if (nb_13atoms[idx].contains(6)) {
                int idxC = nb[idx];
                int[] idxC2 = getNeighbourAtoms(idxC, 6);
                for (int i=0; i<idxC2.length; i++) {
                    if (idxC2[i] != atom) {
                        MolBond bondCC = getBond(idxC, idxC2[i]);
                        if (bondCC.getType() == MolBond.DOUBLE) {
                                return 40;
                        }
                    }
                }
            }
            if (nb_13atoms[idx].contains(7)) {
                int idxC = nb[idx];
                int[] idxN = getNeighbourAtoms(idxC, 7);
                for (int i=0; i<idxN.length; i++) {
                    if (idxN[i] != atom) {
                        MolBond bondCN = getBond(idxC, idxN[i]);
                        if (bondCN.getType() == MolBond.DOUBLE) {
                                return 40;
                        }
                    }
                }
            }
            if (nb_13atoms[idx].contains(15)) {
                int idxC = nb[idx];
                int idxP = nb_13[idx][nb_13atoms[idx].indexOf(15)];
                MolBond bondCP = getBond(idxC, idxP);
                if (bondCP.getType() == MolBond.DOUBLE) {
                    return 40;
                }
            }
        }
        if (isPhosphoAmideNitrogen(atom)) {
            return 43;
        }
        
        // Default type for three-neighbour nitrogens that matched no pattern above.
        return 8;
        
        }
                                    
                                    
    }
        
        
           
    /**
     * The N-oxide test comes first (69). In a six-membered ring a stored +1 charge gives 58. The
     * guanidinium and imidazolium patterns then give 81 in a ring of any size. In a five-membered
     * ring a +1 charge also gives 81, and otherwise the type is 39. Any other case returns -3.
     */
    private int calcN_3_aromRing(int atom, int[] ring) {
        if (isNoxideInPyrNitrogen(atom)) {
            return 69;
        }
        
        if (ring.length == 6) {
            if (mol.getAtom(atom).getCharge() == 1)  {
                formalCharges[atom] = 1.0;
                return 58;
            }
        }
                
                
                
            if (isGuanidiniumNitrogen(atom)) {
                formalCharges[atom] = 0.333;
                return 81;
            }
            if (isImidazoliumNitrogen(atom)) {
                formalCharges[atom] = 0.5;
                return 81;
            }
        
            if (ring.length == 5) {
                if (mol.getAtom(atom).getCharge() == 1) {
                                formalCharges[atom] = 1.0;
                                return 81;
                                
                }
                return 39;
            }       
        return -3;
    }
        
        
        
        
        
    /**
     * Any neighbour oxygen with a single ctab entry gives 68 with no charge written. Otherwise the
     * atom gets charge +1 and type 34.
     */
    private int calcN_4(int atom) {
        int[] idxO;
                    if (nb_atoms.contains(8)) {
                        idxO = getNeighbourAtoms(atom, 8);
                        for (int i=0; i<idxO.length; i++) {
                            if (ctab[idxO[i]].length == 1) {
                                return 68;
                            }   
                        }
                    }
                    formalCharges[atom] = 1.0;
                    return 34;
    }
    
    
    
    /**
     * Looks for a carbon neighbour with exactly three neighbours, all of them nitrogens. The three
     * C-N bonds go into bondsC with this nitrogen's bond first. chargeIdx records the slot of the
     * one nitrogen whose charge is +1. It succeeds, and writes 0.333, when that slot's bond has
     * type 2. Example: this N neutral, one partner N at +1 in slot 1 with a bond of type 2, gives
     * chargeSum 1, doubleBondCount 1 and true.
     */
    private boolean isGuanidiniumNitrogen(int atom) {
        boolean isGuanid = false;
        for (int i=0; i<nb.length; i++) {
            int bondIdx = 0;
            int chargeIdx = -1;
            int chargeSum = 0;
            // This local shadows the field nb_13 and holds the carbon's full neighbour list, which
            // includes this nitrogen, so the loop below skips it by index.
            int[] nb_13 = ctab[nb[i]];
            if ((atomNo[nb[i]] == 6)               &&
            (nb_13.length == 3)               &&
            (getNeighbourAtoms(nb[i], 7).length == 3)) {
                
                
                
                MolBond[] bondsC = new MolBond[3];
                
                if (mol.getCharge(mol.getAtom(atom)) == 1) {
                    chargeIdx = bondIdx;
                    chargeSum++;
                }
                
                bondsC[bondIdx++] = mol.getBond(btab[nb[i]][atom]);
                for (int j=0; j<nb_13.length; j++) {
                    if (nb_13[j] != atom && atomNo[nb_13[j]] == 7) {
                        // A partner nitrogen without exactly three neighbours, or a second +1
                        // nitrogen, rejects the whole test at once rather than trying the next
                        // carbon.
                        if (ctab[nb_13[j]].length != 3) {
                            return false;
                        }
                        if (mol.getCharge(mol.getAtom(nb_13[j])) == 1) {
                            if (!(chargeIdx == -1 && chargeSum == 0)) {
                                return false;
                            }
                            chargeIdx = bondIdx;
                            chargeSum++;
                        }
                        bondsC[bondIdx++] = mol.getBond(btab[nb[i]][nb_13[j]]);
                    }
                }
                // Skips this carbon if three C-N bonds were not collected.
                if (bondIdx != 3) {
                    continue;
                }
                int doubleBondCount = 0;
                
                
                // No +1 nitrogen on the carbon returns false right away, so later carbon
                // neighbours are not tried.
                if (chargeSum == 1) {
                    for (int j = 0; j < bondsC.length; j++) {
                            if (bondsC[j].getType() == 2 && chargeIdx == j) {
                                    doubleBondCount++;
                            }
                    }
                } else {
                    return false;
                }
                
                if (doubleBondCount == 1) {
                    formalCharges[atom] = 0.333;
                    return true;
                }
            }
        }
        return isGuanid;
    }
        
        
        
         
    /**
     * Requires a non-aromatic nitrogen bonded to a sulfur that has at least two oxygens among its
     * other neighbours, for example N-S(=O)(=O)-C.
     */
    private boolean isSulfonAmideNitrogen(int atom) {
        int idx;
        if (aromAtoms[atom]) {
            return false;
        }
        if (nb_atoms.contains(16)) {
            for (idx=0; (idx = nb_atoms.indexOf(16, idx)) != -1; idx++) {
                if (nb_13atoms[idx].count(8) >= 2) {
                    return true;
                }
            }
        }
        return false;
    }
        
        
        
        
        
       
    /**
     * The first phosphorus neighbour with at least two oxygens among its other neighbours decides
     * the result: true only if every oxygen on that phosphorus is terminal.
     */
    private boolean isPhosphoAmideNitrogen(int atom) {
        int idx;
        if (aromAtoms[atom]) {
            return false;
        }
        if (nb_atoms.contains(15)) {
            for (idx=0; (idx=nb_atoms.indexOf(15, idx)) != -1; idx++) {
                if (nb_13atoms[idx].count(8) >= 2) {
                    int[] idxO = getNeighbourAtoms(nb[idx], 8);
                    for (int i=0; i<idxO.length; i++) {
                        if (ctab[idxO[i]].length != 1) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    } 
    
        
        
        
       
    /**
     * True when a carbon neighbour is bonded by a triple bond to a nitrogen other than this one.
     * Carbons whose only nitrogen neighbour is this atom are skipped, since they cannot carry such
     * a partner.
     */
    private boolean isAttachedToCyanoGroup(int atom) {
        int[] idxC;
        int[] idxN;
            if (nb_atoms.contains(6)) {
                idxC = getNeighbourAtoms(atom, 6);
                for (int i=0; i<idxC.length; i++) {
                    idxN = getNeighbourAtoms(idxC[i], 7);
                    if (idxN.length != 1) {
                        for (int j=0; j<idxN.length; j++) {
                            if (idxN[j] != atom) {
                                MolBond bondCN = getBond(idxC[i], idxN[j]);
                                if (bondCN.getType() == MolBond.TRIPLE) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        return false;
    }
    
    
    
    
    
    /**
     * Needs exactly two oxygen neighbours, each with an empty second-shell list, meaning the
     * oxygen is bonded to nothing but this nitrogen. Example: C-N(-O)(-O) with both oxygens
     * terminal counts 2 and returns true.
     */
    private boolean isNitroGroupNitrogen(int atom) {
        int idx;
            if ((nb_atoms.count(8) == 2)) {
                int terminalOCount = 0;
                for (idx=0; (idx = nb_atoms.indexOf(8, idx)) != -1; idx++) {
                    if (nb_13[idx].length == 0) {
                        terminalOCount++;
                    }
                }
                if (terminalOCount == 2) {
                    return true;
                }
            }   
            return false;
    }
        
                
                
                
               
    /**
     * Counts oxygen neighbours only; the bonds and the other neighbours of those oxygens are not
     * examined.
     */
    private boolean isNitrateNitrogen(int atom) {
        return nb_atoms.count(8) == 3;
    }
        
    /**
     * Needs a stored charge of +1 and a double bond from this nitrogen to a carbon or nitrogen
     * neighbour; carbons are checked before nitrogens.
     */
    private boolean isIminiumNitrogen(int atom) {
        if (mol.getAtom(atom).getCharge() == 1) {
            int[] idxC;
            int[] idxN;
            
            if (nb_atoms.contains(6)) {
                    idxC = getNeighbourAtoms(atom, 6);
                    for (int i=0; i<idxC.length; i++) {
                        MolBond bondNC = getBond(atom, idxC[i]);
                        if (bondNC.getType() == MolBond.DOUBLE) {
                            return true;
                        }
                    }
                
                }
                
                
                
            
            
            if (nb_atoms.contains(7)) {
                    idxN = getNeighbourAtoms(atom, 7);
                    for (int i=0; i<idxN.length; i++) {
                        MolBond bondNN = getBond(atom, idxN[i]);
                    if (bondNN.getType() == MolBond.DOUBLE) {
                        return true;
                    }
                }
            }
        
        }
        
        
        
        return false;
    }
        
    /**
     * For each carbon neighbour with three neighbours, other than aromatic carbons whose smallest
     * ring has six atoms, each other nitrogen on it is paired with this one. The match needs the
     * double bond on the +1 nitrogen and a single bond on the other, so either nitrogen may carry
     * the charge.
     */
    private boolean isNCNplusNitrogen(int atom) {
        
        for (int i=0; i<nb.length; i++) {
            if ((atomNo[nb[i]] == 6) && (ctab[nb[i]].length == 3)) {
                // Only a carbon that is both aromatic and in a smallest ring of six atoms is
                // excluded; non-aromatic carbons, or those in other smallest ring sizes, pass.
                if (!aromAtoms[nb[i]] || (mol.getSmallestRingSizeForIdx()[nb[i]] != 6)) {
                    int[] idxN = getNeighbourAtoms(nb[i], 7);
                    for (int j=0; j<idxN.length; j++) {
                        if (idxN[j] != atom) {
                            MolBond bondCN0 = getBond(nb[i], atom);
                            MolBond bondCN1 = getBond(nb[i], idxN[j]);
                            
                            if (mol.getAtom(atom).getCharge() == 1 && bondCN0.getType() == MolBond.DOUBLE && bondCN1.getType() == MolBond.SINGLE) {
                                return true;
                            }
                            else if (mol.getAtom(idxN[j]).getCharge() == 1 && bondCN1.getType() == MolBond.DOUBLE && bondCN0.getType() == MolBond.SINGLE) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
        
        
    /**
     * Same carbon filter as isNCNplusNitrogen, but the carbon must have exactly two nitrogen
     * neighbours. One of the two must be +1 and double-bonded while the other is single-bonded,
     * whichever of them this atom is.
     */
    private boolean isImidazoliumNitrogen(int atom) {
        for (int i=0; i<nb.length; i++) {
            if ((atomNo[nb[i]] == 6) && (ctab[nb[i]].length == 3))  {
                if (!aromAtoms[nb[i]] || (mol.getSmallestRingSizeForIdx()[nb[i]] != 6)) {
                    int[] idxN = getNeighbourAtoms(nb[i], 7);
                    if (idxN.length == 2) {
                        MolBond bondCN0 = getBond(nb[i], idxN[0]);
                        MolBond bondCN1 = getBond(nb[i], idxN[1]);
                            
                        if (mol.getAtom(idxN[0]).getCharge() == 1 && bondCN0.getType() == MolBond.DOUBLE && bondCN1.getType() == MolBond.SINGLE) {
                            return true;
                        }
                        else if (mol.getAtom(idxN[1]).getCharge() == 1 && bondCN1.getType() == MolBond.DOUBLE && bondCN0.getType() == MolBond.SINGLE) {
                            return true;
                         }
                    }
                }
            }
        }
        return false;
    }
        
        
    /**
     * True when a terminal oxygen is double-bonded to this nitrogen; charges are not examined.
     */
    private boolean isNoxideNitrogen(int atom) {
        if (nb_atoms.contains(8)) {
            int[] idxO = getNeighbourAtoms(atom, 8);
            for (int i=0; i<idxO.length; i++) {
                if (ctab[idxO[i]].length == 1) {
                    if (getBond(atom, idxO[i]).getType() == MolBond.DOUBLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
               
            
    /**
     * Accepts either charge-separated N(+1)-O(-1) with a single bond or neutral N=O with a double
     * bond, always to a terminal oxygen.
     */
    private boolean isNoxideInPyrNitrogen(int atom) {
        if (nb_atoms.contains(8)) {
            int[] idxO = getNeighbourAtoms(atom, 8);
            for (int i=0; i<idxO.length; i++) {
                if (ctab[idxO[i]].length == 1) {
                    if (getBond(atom, idxO[i]).getType() == MolBond.SINGLE && mol.getAtom(atom).getCharge() == 1 && mol.getAtom(idxO[i]).getCharge() == -1) {
                        return true;
                    } else if (getBond(atom, idxO[i]).getType() == MolBond.DOUBLE && mol.getAtom(atom).getCharge() == 0 && mol.getAtom(idxO[i]).getCharge() == 0) {
                        return true;
                    }
                }
            }
        }    
        return false;
    }
}
