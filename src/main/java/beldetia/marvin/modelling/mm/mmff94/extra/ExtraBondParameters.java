/*
 * Supplies a bond-stretch component for an atom pair with no tabulated parameters, estimating the
 * rest length from covalent radii and electronegativities. getComponent reads the atomic numbers
 * of the two atoms and shortens their radii by a bond-order class from getBondOrder, which falls
 * back to getBondType. For single bonds it also uses a hybridization class from getHybrState. It
 * then applies an electronegativity correction. The estimated r0 and kb are written into the
 * fields only while r0 is still 0, so the first estimate, or a value set beforehand, is reused by
 * later calls and by getOptimalValues.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class ExtraBondParameters implements FFComponentProvider {

    /**
     * i and j are only stored and returned by their accessors; getComponent takes its atoms from
     * the coordinate it is given.
     */
    private int i, j;
    /**
     * An r0 of 0 means unset, and getComponent then fills both fields from its estimate.
     */
    private double r0, kb;

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public double getR0() {
        return r0;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public double getKb() {
        return kb;
    }

    public void setKb(double kb) {
        this.kb = kb;
    }

    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) throws MMFF94Exception {
        int[] ai = q.getAtomIndeces();
        int[] z = new int[ai.length];
        double[] cr = new double[ai.length];
        double[] en = new double[ai.length];
        // Electronegativity correction factor, lowered to 0.050 in the loop when either atom is
        // hydrogen.
        double c = 0.085;

        for (int i = 0; i < ai.length; i++) {
            z[i] = mol.getMolecule().getAtom(ai[i]).getAtno();
            cr[i] = AtomTypeProperties.getCovalentRadius(z[i]);
            // Electronegativity is scaled down by ten before the difference is taken.
            en[i] = MolAtom.electronegOf(z[i]) / 10.0;
            if (z[i] == 1) {
                c = 0.050;
            }
        }


        // Shortens the radii by bond-order class, and class 0 leaves them unchanged. For a single
        // bond each atom's hybridization class decides: class 1 subtracts 0.080, class 2 subtracts
        // 0.030 and class 3 nothing.
        switch (getBondOrder(ai, mol)) {
            case 0:
                break;
            case 1:
                // single
                if (getHybrState(ai[0], mol) == 1) {
                    cr[0] -= 0.080;
                }
                if (getHybrState(ai[0], mol) == 2) {
                    cr[0] -= 0.030;
                }
                if (getHybrState(ai[1], mol) == 1) {
                    cr[1] -= 0.080;
                }
                if (getHybrState(ai[1], mol) == 2) {
                    cr[1] -= 0.030;
                }
                break;
            case 2:
                // double
                cr[0] -= 0.100;
                cr[1] -= 0.100;
                break;
            case 3:
                // triple
                cr[0] -= 0.170;
                cr[1] -= 0.170;
                break;
            case 4:
                // aromatic
                cr[0] -= 0.075;
                cr[1] -= 0.075;
                break;
            case 5:
                // delocalized
                cr[0] -= 0.040;
                cr[1] -= 0.040;
                break;
        }

        // Example: radii summing to 1.50 after shortening, with equal electronegativities, give r
        // = 1.50 - 0 - 0.008 = 1.492. A scaled electronegativity difference of 1 subtracts a
        // further c.
        double r = (cr[0] + cr[1] - c * Math.pow(Math.abs(en[0] - en[1]), 1.4)) - 0.008;
        // The force constant is linear in the gap between r and the Badger's rule parameter for
        // the element pair.
        double k = 1.86 * (r - AtomTypeProperties.getBadgersRulePar(z[0], z[1]));
        // Only the first estimate is kept; after that the stored r0 and kb are returned even for a
        // different pair.
        if (r0 == 0) {
            r0 = r;
            kb = k;
        }
        BondComponent bc = new BondComponent();
        bc.setR0(r0);
        bc.setKb(kb);
        bc.setInternalCoordinate(q);
        bc.setBT(0);
        return bc;
    }

    /**
     * The single optimal value is the rest length, 0 until it is set or estimated.
     */
    public double[] getOptimalValues() {
        double[] optVal = {r0};
        return optVal;
    }


    /**
     * Maps the mltb property of the atom's type: 1 or 2 give class 2, 3 gives class 1, and
     * anything else gives class 3.
     */
    private int getHybrState(int atomIdx, MMFFMolecule mol) {
        int type = Tools.getAtomType(atomIdx, mol);
        int mltb = MMFF94.getParameters().getAtomTypeProp().getMltb(type);
        if (mltb == 1 || mltb == 2) {
            return 2;
        } else if (mltb == 3) {
            return 1;
        } else {
            return 3;
        }
    }


    /**
     * The order of checks matters. mltb 1 on both atoms gives aromatic class 4, and a 1 with a 2
     * gives delocalized class 5. Two aromatic types sharing a ring give 4 when neither has pilp
     * set and 5 otherwise. Only then is the stored bond type 1 to 3 used, with any other type
     * giving 0.
     */
    private int getBondOrder(int[] atomIdx, MMFFMolecule mol) {
        int typeI = Tools.getAtomType(atomIdx[0], mol);
        int typeJ = Tools.getAtomType(atomIdx[1], mol);
        int mltbI = MMFF94.getParameters().getAtomTypeProp().getMltb(typeI);
        int mltbJ = MMFF94.getParameters().getAtomTypeProp().getMltb(typeJ);
        int pilpI = MMFF94.getParameters().getAtomTypeProp().getPilp(typeI);
        int pilpJ = MMFF94.getParameters().getAtomTypeProp().getPilp(typeJ);
        if (mltbI == 1 && mltbJ == 1) {
            return 4;
        }
        if (mltbI == 1 && mltbJ == 2) {
            return 5;
        }
        if (mltbI == 2 && mltbJ == 1) {
            return 5;
        }
        if (MMFF94.getParameters().getAtomTypeProp().getArom(typeI) == 1
                && MMFF94.getParameters().getAtomTypeProp().getArom(typeJ) == 1
                && Tools.getRing(atomIdx, mol).length > 0) {
            if (pilpI == 0 && pilpJ == 0) return 4;
            else return 5;
        }
        switch (getBondType(atomIdx, mol)) {
            case 0:
                return 0;
            case 1:
                // single
                return 1;
            case 2:
                // double
                return 2;
            case 3:
                // triple
                return 3;
        }
        return 0;
    }


    /**
     * Reads the type of the bond joining the first two atoms in the molecule.
     */
    private int getBondType(int[] atomIdx, MMFFMolecule mol) {
        Molecule m = mol.getMolecule();
        MolBond bond = m.getAtom(atomIdx[0]).getBondTo(m.getAtom(atomIdx[1]));
        return bond.getType();
    }

}
