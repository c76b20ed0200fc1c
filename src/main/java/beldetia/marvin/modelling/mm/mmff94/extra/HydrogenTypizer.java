/*
 * Assigns a numeric type code to each hydrogen of a molecule by examining the first atom in its
 * ctab row and that atom's surroundings. find sets up the inherited tables through init, then
 * calls calculateHydrogenTypes for each atom whose atomic number is 1. That method stores the
 * attached atom and its ctab row in nb and nbNeighbours, then runs a fixed chain of structural
 * predicates that read those fields, so the first test that matches decides the code.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class HydrogenTypizer extends AtomTypizer {

    /**
     * Index of the first entry in the current hydrogen's ctab row; reset for each hydrogen, and
     * read by every predicate instead of its atom parameter.
     */
    private int nb;
    /**
     * The ctab row of nb, walked by isCarboxylicAcidH and isAnilineH.
     */
    private int[] nbNeighbours;

    public int getAtomicNumber() {
        return 1;
    }

    /**
     * init(mol) must run first so atomNo, ctab and the other inherited tables describe this
     * molecule; entries of atomtypes for atoms other than hydrogen are left as they were.
     */
    public void find(Molecule mol, int[] atomtypes, double[] formalCharges) {
        init(mol);
        this.formalCharges = formalCharges;
        for (int i = 0; i < atomNo.length; i++) {
            if (atomNo[i] == 1) {
                atomtypes[i] = calculateHydrogenTypes(i);
            }
        }
    }

    /**
     * Sets nb and nbNeighbours before any predicate runs, then returns at the first match, so
     * order decides the type. An oxygen carrying three hydrogens gives 50 before the
     * positive-oxygen test can give 52, water (31) is tried only after that, and any remaining
     * oxygen gets 21. Charged nitrogen is tried before ring and amide tests, and any remaining
     * nitrogen gets 23; sulfur or phosphorus gets 71, anything else 5.
     */
    private int calculateHydrogenTypes(int atom) {
        nb = ctab[atom][0];
        nbNeighbours = ctab[nb];
        if (isCarboxylicAcidH(atom)) {
            return 24;
        } else if (isHOP_H(atom)) {
            return 24;
        } else if (isPhenolH(atom)) {
            return 29;
        } else if (isHOS_H(atom)) {
            return 33;
        } else if (isOxeniumH(atom)){
            return 50;
        } else if (atomNo[nb] == 8 && mol.getAtom(nb).getCharge() == 1) {
            return 52;
        } else if (isWaterH(atom)) {
            return 31;
        } else if (atomNo[nb] == 8) {
            return 21;
        } else if (isNegativeNitrogenH(atom)) {
            return 23;
        } else if (isPositiveNitrogenH(atom)) {
            return 36;
        } else if (isGuanidiniumH(atom)){
            return 36;
        } else if (isPyrroleH(atom)) {
            return 23;
        } else if (isAnilineH(atom)) {
            return 28;
        } else if (isAmideH(atom)) {
            return 28;
        } else if (isThioAmideH(atom)) {
            return 28;
        } else if (isHNSO_H(atom)) {
            return 28;
        } else if (isHNCN_H(atom)) {
            return 28;
        } else if (isHNCC_H(atom)) {
            return 28;
        } else if (isHNNN_H(atom)) {
            return 28;
        } else if (isHNPO_H(atom)) {
            return 28;
        } else if (isImineH(atom)) {
            return 27;
        } else if (isAzoH(atom)) {
            return 27;
        } else if (atomNo[nb] == 7) {
            return 23;
        } else if (atomNo[nb]==16 || atomNo[nb]==15) {
            return 71;
        } else {
            return 5;
        }
    }

    /**
     * Keeps the last carbon found among nb's neighbours, then asks whether that carbon has another
     * oxygen that is terminal (a ctab row of length one) or double-bonded to it. Example: for the
     * acid hydrogen of acetic acid, nb is the OH oxygen, and its carbon also holds the =O oxygen
     * whose ctab row has one entry, so the result is true and the type is 24.
     */
    private boolean isCarboxylicAcidH(int atom) {
        if (atomNo[nb] == 8) {
            int idxC = -1;
            for (int i = 0; i < nbNeighbours.length; i++) {
                if (atomNo[nbNeighbours[i]] == 6) {
                    idxC = nbNeighbours[i];
                }
            }
            // An oxygen without a carbon neighbour is rejected here, which also keeps -1 from
            // being passed to getNeighbourAtoms.
            if (idxC == -1) {
                return false;
            }
            int[] idxO = getNeighbourAtoms(idxC, 8);
            for (int i = 0; i < idxO.length; i++) {
                if (idxO[i] != nb) {
                    if (ctab[idxO[i]].length == 1) {
                        return true;
                    } else {  //check C=O bond
                        MolBond bondCO = getBond(idxC, idxO[i]);
                        if (bondCO.getType() == 2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any phosphorus neighbour of the oxygen suffices; its other substituents are not inspected.
     */
    private boolean isHOP_H(int atom) {
        if (atomNo[nb] == 8) {
            if (getNeighbourAtoms(nb, 15).length > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isHOS_H(int atom) {
        if (atomNo[nb] == 8) {
            if (getNeighbourAtoms(nb, 16).length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts neighbours of nb that are aromatic and whose smallest ring has six members; a
     * nitrogen bonded to two such atoms gives a count of 2 and falls through to later tests.
     */
    private boolean isAnilineH(int atom) {
        if (atomNo[nb] == 7) {
            int aromAtomCount = 0;
            for (int i = 0; i < nbNeighbours.length; i++) {
                if (aromAtoms[nbNeighbours[i]]) { //attached to aromatic atom
                    if (mol.getSmallestRingSizeForIdx()[nbNeighbours[i]] == 6) { //attached to aromatic atom in benzene ring
                        aromAtomCount++;
                    }
                }
            }
            if (aromAtomCount == 1) { //attached to exactly one Cipso atom in benzene ring
                return true;
            }
        }
        return false;
    }

    /**
     * True when any carbon neighbour of nb holds an oxygen with a single ctab entry; the C–O bond
     * order is not checked, whereas isThioAmideH requires a C=S double bond.
     */
    private boolean isAmideH(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxC = getNeighbourAtoms(nb, 6);
            for (int i = 0; i < idxC.length; i++) {
                int[] idxO = getNeighbourAtoms(idxC[i], 8);
                for (int j = 0; j < idxO.length; j++) {
                    if (ctab[idxO[j]].length == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isThioAmideH(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxC = getNeighbourAtoms(nb, 6);
            for (int i = 0; i < idxC.length; i++) {
                int[] idxS = getNeighbourAtoms(idxC[i], 16);
                for (int j = 0; j < idxS.length; j++) {
                    MolBond bondCS = getBond(idxC[i], idxS[j]);
                    if (bondCS.getType() == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Needs a sulfur neighbour of nb that passes both exclusions and carries an oxygen with a
     * single ctab entry.
     */
    private boolean isHNSO_H(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxS = getNeighbourAtoms(nb, 16);
            for (int i = 0; i < idxS.length; i++) {
                if (mol.getAtom(idxS[i]).getBondCount() != 3 && //not sulfon
                        mol.getSmallestRingSizeForIdx()[idxS[i]] != 5) { //not in five-membered ring
                    int[] idxO = getNeighbourAtoms(idxS[i], 8);
                    for (int j = 0; j < idxO.length; j++) {
                        if (ctab[idxO[j]].length == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same pattern as isHNSO_H for phosphorus, with a ring-size exclusion of 6 and no bond-count
     * test.
     */
    private boolean isHNPO_H(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxP = getNeighbourAtoms(nb, 15);
            for (int i = 0; i < idxP.length; i++) {
                if (mol.getSmallestRingSizeForIdx()[idxP[i]] != 6) { //not in six-membered ring
                    int[] idxO = getNeighbourAtoms(idxP[i], 8);
                    for (int j = 0; j < idxO.length; j++) {
                        if (ctab[idxO[j]].length == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Skipping nb keeps the bond back to nb itself from matching; a double or triple bond from the
     * carbon to any other nitrogen qualifies.
     */
    private boolean isHNCN_H(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxC = getNeighbourAtoms(nb, 6);
            for (int i = 0; i < idxC.length; i++) {
                int[] idxN = getNeighbourAtoms(idxC[i], 7);
                for (int j = 0; j < idxN.length; j++) {
                    if (idxN[j] != nb) { //not nb
                        MolBond bondCN = getBond(idxC[i], idxN[j]);
                        if (bondCN.getType() == 2 || bondCN.getType() == 3) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isHNCC_H(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxC = getNeighbourAtoms(nb, 6);
            for (int i = 0; i < idxC.length; i++) {
                int[] idxC2 = getNeighbourAtoms(idxC[i], 6);
                for (int j = 0; j < idxC2.length; j++) {
                    MolBond bondCC = getBond(idxC[i], idxC2[j]);
                    if (bondCC.getType() == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * idxN2 is the nitrogen list of nb's nitrogen neighbour and can contain nb, so a double bond
     * between nb and that neighbour already matches here, before isAzoH is reached.
     */
    private boolean isHNNN_H(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxN = getNeighbourAtoms(nb, 7);
            for (int i = 0; i < idxN.length; i++) {
                int[] idxN2 = getNeighbourAtoms(idxN[i], 7);
                for (int j = 0; j < idxN2.length; j++) {
                    MolBond bondNN = getBond(idxN[i], idxN2[j]);
                    if (bondNN.getType() == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Charge is not examined here, but charged nitrogens have already returned earlier in the
     * chain.
     */
    private boolean isPyrroleH(int atom) {
        if (atomNo[nb] == 7) {
            if (aromAtoms[nb]) {
                if (mol.getSmallestRingSizeForIdx()[nb] == 5) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNegativeNitrogenH(int atom) {
        if (atomNo[nb] == 7) {
            if (mol.getAtom(nb).getCharge() == -1) {
                return true;
            }
        }
        return false;
    }

    private boolean isPositiveNitrogenH(int atom) {
        if (atomNo[nb] == 7) {
            if (mol.getAtom(nb).getCharge() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Meeting a carbon neighbour that is aromatic in a six-membered ring ends the whole test with
     * false, even if a later carbon would match. Otherwise true when a carbon has a double bond to
     * a nitrogen of charge +1.
     */
    private boolean isGuanidiniumH(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxC = getNeighbourAtoms(nb, 6);
            for (int i = 0; i < idxC.length; i++) {
                if (aromAtoms[idxC[i]] && mol.getSmallestRingSizeForIdx()[idxC[i]] == 6) {
                    return false;
                }
                int[] idxN = getNeighbourAtoms(idxC[i], 7);
                for (int j = 0; j < idxN.length; j++) {
                    MolBond bondCN = getBond(idxC[i], idxN[j]);
                    if ( bondCN.getType() == 2 && mol.getAtom(idxN[j]).getCharge() == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any nitrogen whose hybridization state is reported as 2 is rejected before its carbon bonds
     * are inspected.
     */
    private boolean isImineH(int atom) {
        if (atomNo[nb] == 7) {
            if (mol.getAtom(nb).getHybridizationState() == 2) { //N#C
                return false;
            }
            int[] idxC = getNeighbourAtoms(nb, 6);
            for (int i = 0; i < idxC.length; i++) {
                MolBond bondNC = getBond(nb, idxC[i]);
                if (bondNC.getType() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAzoH(int atom) {
        if (atomNo[nb] == 7) {
            int[] idxN2 = getNeighbourAtoms(nb, 7);
            for (int i = 0; i < idxN2.length; i++) {
                MolBond bondNN = getBond(nb, idxN2[i]);
                if (bondNN.getType() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires exactly one carbon on the oxygen; true if that carbon is aromatic or double-bonded
     * to a carbon or nitrogen. Running after the acid and phosphorus tests but before isHOS_H, it
     * gives such hydrogens 29 rather than 33 or 21.
     */
    private boolean isPhenolH(int atom) {
        if (atomNo[nb] == 8) {
            int[] idxC = getNeighbourAtoms(nb, 6); //enol
            if (idxC.length != 1) {
                return false;
            }
            if (aromAtoms[idxC[0]]) { //enol in aromatic ring
                return true;
            }
            int[] idxC2 = getNeighbourAtoms(idxC[0], 6);
            for (int i = 0; i < idxC2.length; i++) {
                MolBond bondCC = getBond(idxC[0], idxC2[i]);
                if (bondCC.getType() == 2) {
                    return true;
                }
            }
            int[] idxN = getNeighbourAtoms(idxC[0], 7);
            for (int i = 0; i < idxN.length; i++) {
                MolBond bondCN = getBond(idxC[0], idxN[i]);
                if (bondCN.getType() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts only hydrogen neighbours, so an oxygen with two hydrogens and a further heavy atom
     * also matches, unless it was already typed by the earlier charge test.
     */
    private boolean isWaterH(int atom) {
        if (atomNo[nb] == 8) {
            if (getNeighbourAtoms(nb, 1).length == 2) {
                return true;
            }
        }
        return false;
    }

    private boolean isOxeniumH(int atom) {
        if (atomNo[nb] == 8) {
            if (getNeighbourAtoms(nb, 1).length == 3) {
                return true;
            }
        }
        return false;
    }

    
}
