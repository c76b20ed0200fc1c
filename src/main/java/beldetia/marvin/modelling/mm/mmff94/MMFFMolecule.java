/*
 * Holds one molecule prepared for MMFF94 energy evaluation: the structure, its MMFF atom types,
 * formal and partial charges, an internal coordinate system over its Cartesian coordinates, and
 * its force-field terms in active, frozen and used sets. The constructor fixes which atoms may
 * move, and init sets up the coordinate system and hands this object to the parameter set for
 * atom-type data. Energy and gradient are summed over the used components only, and the result is
 * cached until setCoordinates marks the coordinates as changed. Frozen terms add a constant that
 * calcFrozenEnergy computes, which needs frozenComponents and initNonBonded first.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;

public class MMFFMolecule {

    private Molecule mol;
    private Molecule aromaticForm = null;
    private int[] atomNo = null;
    private int[] atomTypes;
    public double[] formalCharges;
    double[] partAtomCharges;
    Charges q;
    VanDerWaals vdw;

    private List<Integer> activeAtomList;
    private InternalCoordinateSystem ics;
    Vector<MMFFComponent> allComponents;
    Vector<MMFFComponent> frozenComponents;
    MMFFComponent[] usedComponents = null;
    Vector<MMFFComponent> bonds = null;
    Vector<MMFFComponent> angles = null;
    Vector<MMFFComponent> torsions = null;
    Vector<MMFFComponent> oops = null;
    Vector<MMFFComponent> stretchBends = null;
    private MMFFComponent[] bondsArray = null;
    private MMFFComponent[] anglesArray = null;

    private double E; // energy of the used components
    private double[] grad; // gradient vector of the used components
    private boolean crdChanged;
    /**
     * Flat gradient positions (3·atom + x/y/z) of the active atoms, in the order the caller listed
     * them; getGradient copies only these entries.
     */
    private int[] varIndex;
    /**
     * Constant energy of the frozen components plus the frozen charge and van der Waals parts; it
     * stays 0 until calcFrozenEnergy runs, and getEnergy adds it to E.
     */
    double frozenAtomsEnergy;
    /**
     * Array handed out by getGradient; it is reused and overwritten on every call, so callers must
     * copy it to keep a value.
     */
    private double[] gradToOpt;
    private boolean dummy = false;

    int[][] bondTypeIdx = null;
    private int[][] anglesIdx = null;
    private int[][] bondsIdx = null;


    public Molecule getMolecule() {
        return mol;
    }

    /**
     * The structure with the bonds of its aromatic rings (five- and six-membered rings of MMFF aromatic atom types)
     * as aromatic bonds: in MMFF94 a ring bond of a Kekule structure is single (for bond and torsion classes) only
     * outside aromatic rings.
     */
    Molecule getAromaticForm() {
        // Built once and cached; it reads atomTypes, so atom types must be set before the first
        // call, and later type changes are not reflected.
        if (aromaticForm == null) {
            aromaticForm = mol.cloneMolecule();
            AtomTypeProperties p = MMFF94.getParameters().getAtomTypeProp();
            int[][] rings = aromaticForm.getSSSR(), ringBonds = aromaticForm.getSSSRBonds();
            // rings and ringBonds are parallel, so entry r of each describes the same SSSR ring. A
            // ring counts as aromatic only if it has 5 or 6 atoms and every atom type has aromatic
            // flag 1. The check stops at the first failing atom, and then none of that ring's
            // bonds change.
            for (int r = 0; r < rings.length; r++) {
                boolean arom = rings[r].length == 5 || rings[r].length == 6;
                for (int i = 0; arom && i < rings[r].length; i++) {
                    arom = p.getArom(atomTypes[rings[r][i]]) == 1;
                }
                for (int i = 0; arom && i < ringBonds[r].length; i++) {
                    aromaticForm.getBond(ringBonds[r][i]).setType(MolBond.AROM);
                }
            }
        }
        return aromaticForm;
    }

    public List<Integer> getActiveAtoms() {
        return activeAtomList;
    }

    /**
     * Adds the frozen constant to the active energy; calc recomputes E only if the coordinates
     * changed since the last evaluation.
     */
    public double getEnergy() {
        calc();
        return E + frozenAtomsEnergy;
    }

    public double[] getGradient() {
        calc();

        // Entries of frozen atoms stay zero, so an optimizer driven by this gradient moves only
        // active atoms; e.g. with active atoms {2} only positions 6, 7 and 8 are copied.
        Arrays.fill(gradToOpt, 0);

        for (int i = 0; i < varIndex.length; ++i) {
            gradToOpt[varIndex[i]] = grad[varIndex[i]];
        }

        return gradToOpt;
    }

    public int[] getAtomTypes() {
        return atomTypes;
    }

    public void setAtomTypes(int[] atomTypes) {
        this.atomTypes = atomTypes;
    }

    public double getFormalCharge(int idx) {
        return formalCharges[idx];
    }

    public void setFormalCharges(double[] formalCharges) {
        this.formalCharges = formalCharges;
    }

    public double[] getPartialAtomCharges() {
        return partAtomCharges;
    }

    public InternalCoordinateSystem getIntCoordSystem() {
        return ics;
    }

    public double[] getCoordinates() {
        return ics.getCartesianCoordinates();
    }

    /**
     * Marks the cache stale so that the next energy or gradient call sums all used components
     * again; always returns true.
     */
    public boolean setCoordinates(double[] coords) {
        ics.setCartesianCoordinates(coords);
        setCrdChanged(true);
        return true;
    }

    public void setAllComponents(Vector<MMFFComponent> allComponents) {
        this.allComponents = allComponents;
    }

    public MMFFComponent[] getUsedComponents() {
        return usedComponents;
    }


    public MMFFMolecule(Molecule mol, int[] activeAtoms) throws MMFF94Exception {
        this.mol = mol;

        // A null list means every atom, 0 to atomCount−1, is active.
        if (activeAtoms == null) {
            int[] tmp = new int[mol.getAtomCount()];

            for (int i = 0; i < tmp.length; ++i) {
                tmp[i] = i;
            }

            activeAtoms = tmp;
        }

        List<Integer> activeAtomList = new ArrayList<Integer>();

        for (int i = 0; i < activeAtoms.length; ++i) {
            // Rejects a repeated index, or one not below the atom count, with
            // IllegalArgumentException.
            if (activeAtomList.contains(activeAtoms[i]) || (mol.getAtomCount() <= activeAtoms[i])) {
                throw new IllegalArgumentException("Duplicate or illegal atoms in active list.");
            }

            activeAtomList.add(activeAtoms[i]);
        }

        this.activeAtomList = activeAtomList;

        // make varIndex
        varIndex = new int[activeAtomList.size() * 3];

        int c = 0;

        // Each active atom yields three consecutive coordinate positions; e.g. atom 4 gives 12, 13
        // and 14.
        for (int activeAtom : activeAtoms) {
            varIndex[c++] = activeAtom * 3;
            varIndex[c++] = activeAtom * 3 + 1;
            varIndex[c++] = activeAtom * 3 + 2;
        }

        // init vectors
        bonds = new Vector<MMFFComponent>();
        angles = new Vector<MMFFComponent>();
        torsions = new Vector<MMFFComponent>();
        oops = new Vector<MMFFComponent>();
        stretchBends = new Vector<MMFFComponent>();

        // init runs only after the fields above are set, because it hands this object to the
        // parameter set.
        init();
    }

    public MMFFMolecule(Molecule mol) throws MMFF94Exception {
        this(mol, null);
    }

    private void init() throws MMFF94Exception {
        // init original atom numbers
        atomNo = new int[mol.getAtomCount()];

        for (int i = 0; i < atomNo.length; ++i) {
            atomNo[i] = mol.getAtom(i).getAtno();
        }

        // init energy and gradients
        E = 0;
        // The gradient spans all atoms, not only active ones, and getGradient filters out the
        // frozen entries. Setting crdChanged forces the first calc to evaluate.
        grad = new double[3 * mol.getAtomCount()];
        gradToOpt = new double[grad.length];
        setCrdChanged(true);

        // init internal coordinate system
        ics = new InternalCoordinateSystem();
        ics.setCosAngleEnabled(true);
        ics.setM(mol);

        ics.setLinearBondAngleLimit(Math.PI);

        // init atomTypes
        MMFF94.getParameters().getFFAtomTypeArray().setMoleculeProp(this);
    }


    /**
     * Bit n of enabledComponent selects component type 100+n. With exactly seven bits set, every
     * component in allComponents is used without checking its type. Otherwise a component is kept
     * only if the bit for its type is set; e.g. an out-of-plane term (103) needs bit 3.
     * allComponents must be set first.
     */
    public void setUsedComponents(BitSet enabledComponent) {
        if (enabledComponent.cardinality() == 7) {
            usedComponents = new MMFFComponent[allComponents.size()];
            allComponents.toArray(usedComponents);
        } else {
            Vector<MMFFComponent> usedCompVector = new Vector<MMFFComponent>();

            for (int i = 0; i < allComponents.size(); ++i) {
                MMFFComponent c = allComponents.get(i);

                if (isEnabled(enabledComponent, c.getType())) {
                    usedCompVector.add(c);
                }
            }

            usedComponents = new MMFFComponent[usedCompVector.size()];
            usedCompVector.toArray(usedComponents);
        }
    }

    private boolean isEnabled(BitSet enabledComponent, int component) {
        return enabledComponent.get(component - 100);
    }

    /**
     * Builds the charge and van der Waals terms over the active atoms. calcFrozenEnergy, toString
     * and the pairwise electrostatic and van der Waals getters need this call first.
     */
    void initNonBonded() {
        q = new Charges();
        q.init(this, activeAtomList);
        partAtomCharges = q.getPartialAtomCharges();
        vdw = new VanDerWaals();
        vdw.init(this, activeAtomList);
    }

    /**
     * Recomputes the frozen constant from scratch; frozenComponents must be non-null and
     * initNonBonded must have run.
     */
    public void calcFrozenEnergy() {
        frozenAtomsEnergy = 0;

        for (MMFFComponent comp : frozenComponents) {
            frozenAtomsEnergy += comp.getEnergy();
        }

        frozenAtomsEnergy += q.calcFrozenEnergy();
        frozenAtomsEnergy += vdw.calcFrozenEnergy();
    }

    private void calc() {
        // Skipped entirely while the coordinates are unchanged, so repeated getEnergy and
        // getGradient calls at one geometry reuse E and grad.
        if (crdChanged) {
            E = 0;

            for (int i = 0; i < grad.length; ++i) {
                grad[i] = 0;
            }

            for (int i = 0; i < usedComponents.length; ++i) {
                MMFFComponent comp = usedComponents[i];
                E += comp.getEnergy();
                // Each component adds its own part into the shared full-size gradient.
                comp.addGradient(grad);
            }

            // If U.isDoubleOK rejects the energy or the gradient, the energy and every gradient
            // entry become NaN, giving callers one failure signal instead of partial values.
            if (!U.isDoubleOK(E) || !U.isDoubleOK(grad)) {
                E = Double.NaN;

                for (int i = 0; i < grad.length; ++i) {
                    grad[i] = Double.NaN;
                }
            }

            // Cleared only after a complete evaluation.
            setCrdChanged(false);
        }
    }

    protected boolean isCrdChanged() {
        return crdChanged;
    }

    protected void setCrdChanged(boolean crdChanged) {
        this.crdChanged = crdChanged;
    }

    /**
     * Type codes are 100 for bonds, 101 for angles, 102 for stretch-bends, 103 for out-of-plane
     * and 104 for torsions; any other code throws. The live vectors are returned, not copies.
     */
    public Vector<MMFFComponent> getMMFFComponents(int type) {
        switch (type) {
            case 100: // bonds
                return bonds;
            case 101: // angles
                return angles;
            case 102: // stretch-bends
                return stretchBends;
            case 103: // out-of-plane bendings
                return oops;
            case 104: // torsions
                return torsions;
            default:
                throw new UnsupportedOperationException("Invalid MMFF component type!");
        }
    }

    /**
     * Only bonds (100) and angles (101) are handled. On the first call the array is built from the
     * type's vector followed by the frozen components of the same type, and then cached, so later
     * additions to either vector do not show up. frozenComponents must be set before the first
     * call.
     */
    public MMFFComponent[] getMMFFCompArray(int type) {
        switch (type) {
            case 100: // bonds
                if (bondsArray == null) {
                    Vector<MMFFComponent> allBond = new Vector<MMFFComponent>();
                    allBond.addAll(bonds);

                    for (MMFFComponent c : frozenComponents) {
                        if (c.getType() == 100) {
                            allBond.add(c);
                        }
                    }

                    bondsArray = new MMFFComponent[allBond.size()];
                    allBond.toArray(bondsArray);
                }

                return bondsArray;
            case 101: // angles
                if (anglesArray == null) {
                    Vector<MMFFComponent> allAngle = new Vector<MMFFComponent>();
                    allAngle.addAll(angles);

                    for (MMFFComponent c : frozenComponents) {
                        if (c.getType() == 101) {
                            allAngle.add(c);
                        }
                    }

                    anglesArray = new MMFFComponent[allAngle.size()];
                    allAngle.toArray(anglesArray);
                }

                return anglesArray;
            default:
                throw new UnsupportedOperationException("Invalid MMFF component type! Only BOND or ANGLE!");
        }
    }

    /**
     * Row i holds the atom indices of the first internal coordinate of entry i of
     * getMMFFCompArray(type), so both arrays share positions: two indices per bond, three per
     * angle. The result is cached after the first call.
     */
    public int[][] getMMFFCompIndeces(int type) {
        switch (type) {
            case 100: // bonds

                if (bondsIdx == null) {
                    getMMFFCompArray(100);
                    bondsIdx = new int[bondsArray.length][2];

                    for (int iBonds = 0; iBonds < bondsArray.length; ++iBonds) {
                        MMFFComponent b = bondsArray[iBonds];
                        bondsIdx[iBonds] = b.getInternalCoordinates()[0].getAtomIndeces();
                    }
                }

                return bondsIdx;
            case 101: // angles

                if (anglesIdx == null) {
                    getMMFFCompArray(101);
                    anglesIdx = new int[anglesArray.length][3];

                    for (int iAngle = 0; iAngle < anglesArray.length; ++iAngle) {
                        MMFFComponent a = anglesArray[iAngle];
                        anglesIdx[iAngle] = a.getInternalCoordinates()[0].getAtomIndeces();
                    }
                }

                return anglesIdx;
            default:
                throw new UnsupportedOperationException("Invalid MMFF component type! Only BOND or ANGLE!");
        }
    }

    public String getLabelOfAtom(int idx) {
        return MMFF94.getParameters().getAtomTypeProp().getLabel(atomTypes[idx]);
    }

    /**
     * Linear search over bondsArray and bondsIdx, which only getMMFFCompIndeces(100) fills, so
     * that call must have run first. Atom order does not matter, and the result is 0 when no bond
     * joins the two atoms.
     */
    public double getEqBondLength(int atomIdx0, int atomIdx1) {
        for (int i = 0; i < bondsArray.length; ++i) {
            int idx0 = bondsIdx[i][0];
            int idx1 = bondsIdx[i][1];

            if (((atomIdx0 == idx0) && (atomIdx1 == idx1)) || ((atomIdx0 == idx1) && (atomIdx1 == idx0))) {
                return ((BondComponent) bondsArray[i]).getR0();
            }
        }

        return 0;
    }

    public Charges getCharges() {
        return q;
    }

    public VanDerWaals getVanDerWaals() {
        return vdw;
    }

    public double getElectr_E(int a1, int a2) {
        return q.getE(a1, a2);
    }

    public double getElectr_dE(int a1, int a2) {
        return q.getdE(a1, a2);
    }

    public double getVDW_E(int a1, int a2) {
        return vdw.getE(a1, a2);
    }

    public double getVDW_dE(int a1, int a2) {
        return vdw.getdE(a1, a2);
    }

    public void setDummy() {
        dummy = true;
    }

    public boolean isDummy() {
        return dummy;
    }

    /**
     * Collects getSecDerivative of the used components in order, leaving out the last two. A used
     * component whose getSecDerivative throws, such as a NonBondedComponent, makes this call throw
     * too.
     */
    public double[] getInitialHessianMatrix() {
        double[] mx = new double[usedComponents.length - 2];

        for (int i = 0; i < mx.length; ++i) {
            mx[i] = usedComponents[i].getSecDerivative();
        }

        return mx;
    }

    @Override
    public String toString() {
        // Lists the SMILES, per-atom data and each used component, then the total energy.
        // getEnergy may trigger a full recalculation, and reading partAtomCharges needs
        // initNonBonded to have run.
        StringBuffer sBuffer = new StringBuffer("MMFF94 forcefield: \n");

        try {
            sBuffer.append("Molecule: " + MolExporter.exportToFormat(mol, "smiles"));
        } catch (IOException e) {
            sBuffer.append("Molecule: (IOException in SmilesImport)");
        }

        sBuffer.append("\n");

        for (int i = 0; i < mol.getAtomCount(); ++i) {
            sBuffer.append("Atom: " + i + "; " + "ATNO: " + mol.getAtom(i).getAtno() + "; ");
            sBuffer.append("mmff type: " + atomTypes[i] + "; ");
            sBuffer.append("formal charge: " + formalCharges[i] + "; ");
            sBuffer.append("partial atom charge: " + partAtomCharges[i]);
            sBuffer.append("\n");
        }

        for (MMFFComponent component : usedComponents) {
            sBuffer.append("");

            sBuffer.append(component);

            // No newline follows a Charges entry.
            if (!(component instanceof Charges)) {
                sBuffer.append("\n");
            }
        }

        sBuffer.append("Total MMFF energy: " + getEnergy() + "\n");

        return sBuffer.toString();
    }
}
