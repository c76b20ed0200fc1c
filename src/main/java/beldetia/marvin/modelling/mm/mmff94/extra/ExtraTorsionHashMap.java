/*
 * Supplies empirical torsion parameters for four atoms when none are tabulated. getParams reads
 * the types of all four atoms, but only the two central ones decide the result. Their
 * element-level terms U and V come from the static getEmpTorsPar. Their type properties (lin,
 * arom, mltb, pilp, crd and val) come from the AtomTypeProperties passed to the constructor. A
 * chain of rules on those properties sets at most one of V2 or V3, leaving the rest at 0.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.TorsionParameters;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class ExtraTorsionHashMap extends FFProviderHM {

    private AtomTypeProperties p;


    /**
     * The properties object is queried with atom types, not atom indices.
     */
    public ExtraTorsionHashMap(AtomTypeProperties p) {
        this.p = p;
    }

    public void xmlImport(XMLParser xml) {
    }

    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        int i = Tools.getAtomType(atomIndeces[0], mol);
        int j = Tools.getAtomType(atomIndeces[1], mol);
        int k = Tools.getAtomType(atomIndeces[2], mol);
        int l = Tools.getAtomType(atomIndeces[3], mol);
        TorsionParameters torp = new TorsionParameters();
        torp.setI(i);
        torp.setJ(j);
        torp.setK(k);
        torp.setL(l);
        torp.setSource("extra torsion");
        torp.setV1(0);
        torp.setV2(0);
        torp.setV3(0);
        // Atomic numbers of the central atoms select the empirical terms and the oxygen/sulfur
        // case below.
        int Zj = mol.getMolecule().getAtom(atomIndeces[1]).getAtno();
        int Zk = mol.getMolecule().getAtom(atomIndeces[2]).getAtno();

        double Uj, Uk, Vj, Vk;
        try {
            Uj = AtomTypeProperties.getEmpTorsPar(Zj)[0];
            Uk = AtomTypeProperties.getEmpTorsPar(Zk)[0];
            Vj = AtomTypeProperties.getEmpTorsPar(Zj)[1];
            Vk = AtomTypeProperties.getEmpTorsPar(Zk)[1];
        } catch (NullPointerException e) {
            mol.setDummy();
            return torp;
        }
        double pbo = 0.3, beta = 6;

        // A linear central atom gives no barrier.
        if (p.getLin(j) == 1 || p.getLin(k) == 1) {
            return torp;
        } else if (p.getArom(j) == 1 && p.getArom(k) == 1) {
            if (p.getPilp(j) == 0 && p.getPilp(k) == 0) pbo = 0.5;
            if ((p.getVal(j) == 3 && p.getVal(k) == 4) || (p.getVal(j) == 4 && p.getVal(k) == 3)) beta = 3;
            torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
            return torp;
        } else if (p.getMltb(j) == 2 || p.getMltb(k) == 2) {
            pbo = 0.4;
            if (p.getMltb(j) == 2 && p.getMltb(k) == 2) pbo = 1;
            torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
            return torp;
        } else if (p.getCrd(j) == 4 && p.getCrd(k) == 3 && (p.getVal(k) == 4 || p.getVal(k) == 34)) {
            return torp;
        } else if (p.getCrd(j) == 4 && p.getCrd(k) == 3 && p.getMltb(k) != 0) {
            return torp;
        } else if (p.getCrd(j) == 4 && p.getCrd(k) == 2 && (p.getVal(k) == 3 || p.getMltb(k) != 0)) {
            return torp;
        } else if (p.getCrd(k) == 4 && p.getCrd(j) == 3 && (p.getVal(j) == 4 || p.getVal(j) == 34)) {
            return torp;
        } else if (p.getCrd(k) == 4 && p.getCrd(j) == 3 && p.getMltb(j) != 0) {
            return torp;
        } else if (p.getCrd(k) == 4 && p.getCrd(j) == 2 && (p.getVal(j) == 3 || p.getMltb(j) != 0)) {
            return torp;
        } else {

            // If either central atom is 4-coordinate, V3 = sqrt(Vj*Vk)/((crdj-1)(crdk-1)), e.g.
            // two 4-coordinate atoms divide by 9. A coordination of 1 divides by zero, and the
            // infinite result is not stored.
            if (p.getCrd(j) == 4 || p.getCrd(k) == 4) {
                double V3 = Math.sqrt(Vj * Vk) / ((p.getCrd(j) - 1.0) * (p.getCrd(k) - 1.0));
                if (!((Double.isInfinite(V3)))) torp.setV3(V3);
                return torp;
            } else {
                // Looks up the actual central bond so that only a single bond goes through the
                // conjugation rules.
                BondTable btab = mol.getMolecule().getBondTable();
                MolBond bond = mol.getMolecule().getBond(btab.getBondIndex(atomIndeces[1], atomIndeces[2]));
                if (bond.getType() == 1 &&
                        ((p.getMltb(j) != 0 && p.getMltb(k) != 0) || (p.getMltb(j) != 0 && p.getPilp(k) != 0) || (p.getPilp(j) != 0 && p.getMltb(k) != 0))) {
                    // pilp on both atoms gives no barrier.
                    if (p.getPilp(j) == 1 && p.getPilp(k) == 1) {
                        return torp;
                    } else if (p.getPilp(j) != 0 && p.getMltb(k) != 0) {
                        beta = 6;
                        if (p.getMltb(j) == 1) pbo = 0.5;
                        else if (MolAtom.getRow(Zj) == 2 && MolAtom.getRow(Zk) == 2) pbo = 0.3;
                        else pbo = 0.15;
                        torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                        return torp;
                    } else if (p.getPilp(k) != 0 && p.getMltb(j) != 0) {
                        if (p.getMltb(k) == 1) pbo = 0.5;
                        else if (MolAtom.getRow(Zj) == 2 && MolAtom.getRow(Zk) == 2) pbo = 0.3;
                        else pbo = 0.15;
                        torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                        return torp;
                    } else if ((p.getMltb(j) == 1 || p.getMltb(k) == 1) && (Zj != 6 || Zk != 6)) {
                        pbo = 0.4;
                        torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                        return torp;
                    } else {
                        pbo = 0.15;
                        torp.setV2(beta * pbo * Math.sqrt(Uj * Uk));
                        return torp;
                    }
                } else if ((Zj == 8 || Zj == 16) && (Zk == 8 || Zk == 16)) {
                    double Wj = 2, Wk = 2;
                    if (Zj == 16) Wj = 8;
                    if (Zk == 16) Wk = 8;
                    torp.setV2(-Math.sqrt(Wj * Wk));
                    return torp;
                } else {
                    return torp;
                }
            }
        }

    }

}
