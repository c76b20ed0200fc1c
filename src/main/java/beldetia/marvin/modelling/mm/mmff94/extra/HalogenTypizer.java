/*
 * Assigns atom types to fluorine, chlorine, bromine and iodine atoms, and records a formal charge
 * of -1 for anionic fluorine, chlorine and bromine. find relies on the atomNo, ctab and mol state
 * that init fills. It writes only the halogen entries of atomtypes, leaving other entries as the
 * caller passed them.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.struc.Molecule;

public class HalogenTypizer extends AtomTypizer {

    private static final int F = 9;
    private static final int Cl = 17;
    private static final int Br = 35;
    private static final int I = 53;


    /**
     * Returns the expected atomic number. Halogen typizer checks all
     * halogens in the molecule, so the number is negative.
     *
     * @return atom number.
     */
    public int getAtomicNumber() {
        return -17;
    }

    /**
     * formalCharges is kept as a field so the calc methods write into the caller's array; init
     * must run first because they read its state.
     */
    public void find(Molecule mol, int[] atomtypes, double[] formalCharges) {
        init(mol);
        this.formalCharges = formalCharges;
        for (int i = 0; i < atomNo.length; i++) {
            if (atomNo[i] == F) {
                atomtypes[i] = calcF(i);
            }
            if (atomNo[i] == Cl) {
                atomtypes[i] = calcCl(i);
            }
            if (atomNo[i] == Br) {
                atomtypes[i] = calcBr(i);
            }
            if (atomNo[i] == I) {
                atomtypes[i] = calcI(i);
            }

        }
    }

    /**
     * An atom charge of -1 gives type 89, and any other charge gives 11.
     */
    private int calcF(int atom) {
        if (mol.getAtom(atom).getCharge() == -1) {
            formalCharges[atom] = -1;
            return 89;
        }
        return 11;
    }

    /**
     * A charge of -1 gives 90, and a chlorine with exactly four neighbours, all oxygen, gives 77.
     * Any other chlorine gives 12.
     */
    private int calcCl(int atom) {
        if (mol.getAtom(atom).getCharge() == -1) {
            formalCharges[atom] = -1;
            return 90;
        }
        if (ctab[atom].length == 4) {
            int oCount = 0;
            for (int i = 0; i < ctab[atom].length; i++) {
                if (atomNo[ctab[atom][i]] == 8) {
                    oCount++;
                }
            }
            if (oCount == 4)
                return 77;
        }
        return 12;
    }

    /**
     * A charge of -1 gives 91, and any other charge gives 13.
     */
    private int calcBr(int atom) {
        if (mol.getAtom(atom).getCharge() == -1) {
            formalCharges[atom] = -1;
            return 91;
        }
        return 13;
    }

    /**
     * Iodine gets type 14 whatever its charge, and its formal charge entry is not written.
     */
    private int calcI(int atom) {
        return 14;
    }

}
