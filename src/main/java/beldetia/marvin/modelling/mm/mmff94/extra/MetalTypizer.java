/*
 * Assigns type codes and formal charges to iron, lithium, sodium, potassium, zinc, calcium, copper
 * and magnesium, and a type to silicon, by switching on each atom's atomic number. A metal is
 * typed only when its charge equals one of the values listed for it, and then that charge is also
 * written into formalCharges; other charges and other elements leave both arrays unchanged.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.struc.Molecule;

public class MetalTypizer extends AtomTypizer{

    /**
     * Atomic numbers used as switch labels in find.
     */
    private static final int Si = 14;
    private static final int Fe = 26;
    private static final int Li = 3;
    private static final int Na = 11;
    private static final int K = 19;
    private static final int Zn = 30;
    private static final int Ca = 20;
    private static final int Cu = 29;
    private static final int Mg = 12;

    public int getAtomicNumber() {
        return -8;
    }

    /**
     * init(mol) must precede the loop so atomNo matches mol. Example: copper with charge 2 gets
     * formal charge 2 and type 98, while copper with charge 0 matches neither branch and is
     * skipped.
     */
    public void find(Molecule mol, int[] atomtypes, double[] formalCharges) {
        init(mol);
        this.formalCharges = formalCharges;
        for (int i = 0; i < atomNo.length; i++) {
            int charge = mol.getAtom(i).getCharge();
            switch (atomNo[i]) {
                case Fe:
                    if (charge == 2) {
                        formalCharges[i] = 2;
                        atomtypes[i] = 87;
                    } else if (charge == 3) {
                        formalCharges[i] = 3;
                        atomtypes[i] = 88;
                    }
                    break;
                case Li:
                    if (charge == 1) {
                        formalCharges[i] = 1;
                        atomtypes[i] = 92;
                    }
                    break;
                case Na:
                    if (charge == 1) {
                        formalCharges[i] = 1;
                        atomtypes[i] = 93;
                    }
                    break;
                case K:
                    if (charge == 1) {
                        formalCharges[i] = 1;
                        atomtypes[i] = 94;
                    }
                    break;
                case Zn:
                    if (charge == 2) {
                        formalCharges[i] = 2;
                        atomtypes[i] = 95;
                    }
                    break;
                // Silicon is typed whatever its charge, and its formal charge entry is left
                // untouched.
                case Si:
                    atomtypes[i] = 19;
                    break;
                case Ca:
                    if (charge == 2) {
                        formalCharges[i] = 2;
                        atomtypes[i] = 96;
                    }
                    break;
                case Cu:
                    if (charge == 1) {
                        formalCharges[i] = 1;
                        atomtypes[i] = 97;
                    } else if (charge == 2) {
                        formalCharges[i] = 2;
                        atomtypes[i] = 98;
                    }
                    break;
                case Mg:
                    if (charge == 2) {
                        formalCharges[i] = 2;
                        atomtypes[i] = 99;
                    }
                    break;
            }
        }
    }
}
