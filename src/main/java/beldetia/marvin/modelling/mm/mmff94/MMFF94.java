/*
 * Adapts an MMFF94 force field to a gradient optimizer. The init methods wrap each input Molecule
 * in an MMFFMolecule. getAllComponents then turns its internal coordinates into parameterised
 * energy terms and splits them into active and frozen lists. Energy, gradient, coordinate and
 * optimizer methods all act on the field calcMol, so an init call must succeed before any of them
 * is used. When several molecules are initialised, calcMol is the last one built, and
 * getMolecules(true) moves it through the list.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.List;
import java.util.Vector;

public class MMFF94 implements ForceField {

    /**
     * The component codes run from 100 to 106; enabledEnergyComponent stores code c at bit c -
     * 100, so BOND_STRETCHING is bit 0 and VAN_DER_WAALS is bit 6.
     */
    public static final int BOND_STRETCHING = 100;
    public static final int ANGLE_BENDING = 101;
    public static final int STRETCH_BENDING = 102;
    public static final int OUT_OF_PLANE = 103;
    public static final int TORSION = 104;
    public static final int COULOMB = 105;
    public static final int VAN_DER_WAALS = 106;
    /**
     * Passing this value to enable, disable or isEnabled gives bit index -100, which BitSet
     * rejects with an IndexOutOfBoundsException.
     */
    public static final int DUMMY_ATOM = 0;

    /**
     * Factor applied alike to the function value, the function gradient and the initial Hessian
     * handed to the optimizer; getEnergy and getForceFieldGradient stay unscaled.
     */
    private double SCALE_FOR_OPTIMIZER = 0.0015936001019904065;
    /**
     * Default convergence limit used by the no-argument optimize().
     */
    private double gradientRMSLimit = 1E-4;
    /**
     * One parameter set shared by every instance; getAllComponents locks on it while it reads
     * parameter tables.
     */
    private static final Parameters MMFF94_PARAMETERS = Parameters.getMMFFParameters();
    /**
     * Stays null unless init(Molecule[]) ran, and getMolecules reads null as single-molecule mode.
     */
    private Vector<MMFFMolecule> molecules = null;
    private MMFFMolecule calcMol;
    private boolean isInit = false;
    /**
     * The component flags, passed to each MMFFMolecule when it is created.
     */
    private BitSet enabledEnergyComponent = new BitSet();
    private SimpleCanceller canceller = null;
    private boolean forceFieldCorrupted = false;

    public MMFF94() {
        enableAllEnergyComp();
    }

    public static synchronized Parameters getParameters() {
        return MMFF94_PARAMETERS;
    }

    /**
     * Builds the molecules in order and returns false on the first MMFF94Exception, leaving the
     * earlier ones in molecules and isInit unchanged. Other exception types are not caught here.
     */
    public boolean init(Molecule[] mols) {
        molecules = new Vector<MMFFMolecule>();
        for (int i = 0; i < mols.length; i++) {
            try {
                calcMol = createMMFFMolecule(mols[i], null);
                molecules.add(calcMol);
            } catch (MMFF94Exception mmff94Exception) {
                return false;
            }
        }
        isInit = true;
        return true;
    }

    /**
     * Any exception during construction is printed and reported as false; calcMol then keeps
     * whatever value it had before.
     */
    public boolean init(Molecule m, int[] activeAtoms) {
        try {
            calcMol = createMMFFMolecule(m, activeAtoms);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        isInit = true;
        return true;
    }

    public boolean init(Molecule m) {
        return init(m, null);
    }

    /**
     * Null and empty molecules are rejected before construction, so getAllComponents always has
     * atoms to work with.
     */
    private MMFFMolecule createMMFFMolecule(Molecule m, int[] activeAtoms) throws MMFF94Exception {
        if (m == null) {
            throw new MMFF94Exception("Molecule is null!");
        }
        if (m.isEmpty()) {
            throw new MMFF94Exception("Empty molecule!");
        }
        MMFFMolecule mmffMol = new MMFFMolecule(m, activeAtoms);
        getAllComponents(mmffMol);
        mmffMol.setUsedComponents(enabledEnergyComponent);
        return mmffMol;
    }

    public void enableAllEnergyComp() {
        // BitSet.set(from, to) excludes the end index, so this sets bits 0 through 6, one for each
        // of the seven energy codes.
        enabledEnergyComponent.set(MMFF94.BOND_STRETCHING - 100, MMFF94.VAN_DER_WAALS - 100 + 1);
    }

    public BitSet getEnabledComponent() {
        return enabledEnergyComponent;
    }

    public boolean isEnabled(int component) {
        return enabledEnergyComponent.get(component - 100);
    }

    public void enable(int component) {
        enabledEnergyComponent.set(component - 100, true);
    }

    public void disable(int component) {
        enabledEnergyComponent.set(component - 100, false);
    }

    public void disableEnergyComponent(BitSet whatToCalc) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * True when at least one index of the term is in the active list, so a term that touches a
     * single active atom is still optimised. The check is a linear List.contains per index.
     */
    private boolean containsActiveAtom(int[] indeces, List<Integer> activeAtoms) {
        for (int i = 0; i < indeces.length; i++) {
            if (activeAtoms.contains(indeces[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parameter calcMol hides the field of the same name. The method only renews allComponents
     * and frozenComponents; the per-type lists it appends to come from the MMFFMolecule as it was
     * built.
     */
    private Vector<MMFFComponent> getAllComponents(MMFFMolecule calcMol) throws MMFF94Exception {
        synchronized (MMFF94.MMFF94_PARAMETERS) {
            List<Integer> activeAtoms = calcMol.getActiveAtoms();
            calcMol.allComponents = new Vector<MMFFComponent>();
            calcMol.frozenComponents = new Vector<MMFFComponent>();

            //** INTERNAL COORDINATE SYSTEM **//
            InternalCoordinate[] intCoords = calcMol.getIntCoordSystem().getInternalCoordinates();
            // Type codes: 1 bond, 2 angle, 6 linear angle, 3 torsion, 4 out-of-plane. Any other
            // type is removed from the coordinate system. A missing bond parameter aborts the
            // build, while a missing torsion or out-of-plane parameter only drops that coordinate.
            for (int i = 0; i < intCoords.length; i++) {
                int[] atomIndeces = intCoords[i].getAtomIndeces();
                switch (intCoords[i].getType()) {
                    case 1: // bond stretching
                        FFComponentProvider bondPar = MMFF94_PARAMETERS.getBondHashMap().getParams(atomIndeces, calcMol);
                        if (bondPar == null) {
                            throw new MMFF94Exception("This bond parameter is not specified! Indeces: " + atomIndeces[0] + " " + atomIndeces[1]);
                        }
                        MMFFComponent bondComp = bondPar.getComponent(intCoords[i], calcMol);

                        // separate the FROZEN and ACTIVE part of the molecule and save it 
                        if (containsActiveAtom(atomIndeces, activeAtoms)) {
                            calcMol.bonds.add(bondComp);
                        } else {
                            calcMol.frozenComponents.add(bondComp);
                        }

                        break;
                    case 2: // angle bending
                        int at = Tools.getAngleType(atomIndeces, calcMol);
                        MMFFComponent angleComp = MMFF94_PARAMETERS.getAngleHashMap().getParams(at, atomIndeces, calcMol).getComponent(intCoords[i], calcMol);

                        if (containsActiveAtom(atomIndeces, activeAtoms)) {
                            calcMol.angles.add(angleComp);
                        } else {
                            calcMol.frozenComponents.add(angleComp);
                        }
                        break;
                    case 6: // linear angle bending
                        at = Tools.getAngleType(atomIndeces, calcMol);
                        MMFFComponent linAngleComp = MMFF94_PARAMETERS.getAngleHashMap().getParams(at, atomIndeces, calcMol).getComponent(intCoords[i], calcMol);

                        if (containsActiveAtom(atomIndeces, activeAtoms)) {
                            calcMol.angles.add(linAngleComp);
                        } else {
                            calcMol.frozenComponents.add(linAngleComp);
                        }
                        break;
                    case 3: // torsion
                        int torsType = Tools.getTorsionType(atomIndeces, calcMol);
                        FFComponentProvider torsPar = MMFF94_PARAMETERS.getTorsionHashMap().getParams(torsType, atomIndeces, calcMol);
                        if (torsPar == null) {
                            calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
                            break;
                        }

                        MMFFComponent torsionComp = torsPar.getComponent(intCoords[i], calcMol);

                        if (containsActiveAtom(atomIndeces, activeAtoms)) {
                            calcMol.torsions.add(torsionComp);
                        } else {
                            calcMol.frozenComponents.add(torsionComp);
                        }
                        break;
                    case 4: // out of plane
                        // first try standard out of plane parameters
                        FFComponentProvider oopPar;
                        oopPar = MMFF94_PARAMETERS.getOutOfPlanHashMap().getParams(atomIndeces, calcMol);
                        if (oopPar != null) {
                            MMFFComponent oopComp = oopPar.getComponent(intCoords[i], calcMol);
                            if (containsActiveAtom(atomIndeces, activeAtoms)) {
                                calcMol.oops.add(oopComp);
                            } else {
                                calcMol.frozenComponents.add(oopComp);
                            }
                        } else {// if no standard parameter, try a default
                            // Fallback lookup keyed only by the central atom's type
                            // (atomIndeces[1]), with the three neighbour slots given as 0.
                            oopPar = MMFF94_PARAMETERS.getOutOfPlanHashMap().getParams(0, Tools.getAtomType(atomIndeces[1], calcMol), 0, 0);
                            if (oopPar != null) {
                                MMFFComponent oopComp = oopPar.getComponent(intCoords[i], calcMol);
                                if (containsActiveAtom(atomIndeces, activeAtoms)) {
                                    calcMol.oops.add(oopComp);
                                } else {
                                    calcMol.frozenComponents.add(oopComp);
                                }
                            } else {//if no any parameter to the current out of plane internal, drop it.
                                calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
                            }
                        }
                        break;
                    default:
                        calcMol.getIntCoordSystem().removeInternalCoordinate(intCoords[i]);
                        break;
                }
            }

            //** STRETCHBEND InternalCoordinate SYSTEM**//
            InternalCoordinate[] ic = calcMol.getIntCoordSystem().getInternalsForType(2);
            // Stretch-bend terms are built in a second pass over the angle coordinates (type 2)
            // that remain after the first loop. The parameter existence check comes before the
            // ring test, so an angle that is skipped below still needs a parameter.
            for (int i = 0; i < ic.length; i++) {

                if (MMFF94.MMFF94_PARAMETERS.getStretchBendHashMap().getParams(ic[i].getAtomIndeces(), calcMol) == null) {
                    throw new MMFF94Exception("A stretch bend parameter is not specified!");
                }

                int[] ai = ic[i].getAtomIndeces();
                // don't use stretch bend for three-membered rings of four-connected carbons
                int[][] ctab = calcMol.getMolecule().getCtab();
                // The term is added unless all three hold: the angle lies in a three-membered
                // ring, all three atoms are carbon (atomic number 6), and each has four
                // connection-table entries. A cyclopropane C-C-C angle with four neighbours per
                // carbon is therefore left out.
                if ((Tools.getRing(ai, calcMol).length != 3)
                        || (calcMol.getMolecule().getAtom(ai[0]).getAtno() != 6 || calcMol.getMolecule().getAtom(ai[1]).getAtno() != 6 || calcMol.getMolecule().getAtom(ai[2]).getAtno() != 6)
                        || (ctab[ai[0]].length != 4 || ctab[ai[1]].length != 4 || ctab[ai[2]].length != 4)) {
                    int sbt = Tools.getStretchBendType(ic[i].getAtomIndeces(), calcMol);
                    MMFFComponent stretchBendComp = MMFF94_PARAMETERS.getStretchBendHashMap().getParams(sbt, ic[i].getAtomIndeces(), calcMol).getComponent(ic[i], calcMol);

                    if (containsActiveAtom(ai, activeAtoms)) {
                        calcMol.stretchBends.add(stretchBendComp);
                    } else {
                        calcMol.frozenComponents.add(stretchBendComp);
                    }
                }
            }

            // allComponents is assembled in the order bonds, angles, torsions, out-of-plane,
            // stretch-bend, and then the charge and van der Waals terms at the end.
            calcMol.allComponents.addAll(calcMol.bonds);
            calcMol.allComponents.addAll(calcMol.angles);
            calcMol.allComponents.addAll(calcMol.torsions);
            calcMol.allComponents.addAll(calcMol.oops);
            calcMol.allComponents.addAll(calcMol.stretchBends);

            //** NONBONDED NOT IN InternalCoordinate SYSTEM **//

            // init non bonded interaction
            calcMol.initNonBonded();
            // calculate frozen parts interaction energy
            calcMol.calcFrozenEnergy();

            // q and vdw are only read after initNonBonded, and calcFrozenEnergy runs once
            // frozenComponents is complete.
            calcMol.allComponents.add(calcMol.q);
            calcMol.allComponents.add(calcMol.vdw);


            return calcMol.allComponents;
        }
    }

    public boolean optimize() throws GradientOptimization.GradientOptimizationException {
        return optimize(gradientRMSLimit);
    }

    /**
     * A structure with fewer than three dimensions is first cleaned to 3D and then re-initialised
     * through init(Molecule). That rebuild passes null active atoms, so any active-atom list given
     * earlier is dropped. The molecules list is not rebuilt by it.
     */
    public boolean optimize(double gradientRMSLimit) throws GradientOptimization.GradientOptimizationException {
        if (calcMol.getMolecule().getDim() < 3) {
            Cleaner.clean(calcMol.getMolecule(), 3, "[mmff94]");
            init(calcMol.getMolecule());
        }
        // The optimizer gets this object and the RMS limit, and run() supplies the boolean result.
        GradientOptimization g = new GradientOptimization(this);
        g.setGradientRMSLimit(gradientRMSLimit);
        return g.run();
    }

    public double getEnergy() {
        return calcMol.getEnergy();
    }

    public double[] getForceFieldGradient() {
        return calcMol.getGradient();
    }

    /**
     * Returns the MM optimized molecule with the last used coordinates.
     */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        // The Cartesian array is flat with three values per atom, so atom 2 reads crd[6], crd[7]
        // and crd[8]. The coordinates are written into calcMol's own Molecule object, and that
        // same object is returned.
        double[] crd = calcMol.getIntCoordSystem().getCartesianCoordinates();
        int j = 0;
        Molecule m = calcMol.getMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setX(crd[j++]);
            m.getAtom(i).setY(crd[j++]);
            m.getAtom(i).setZ(crd[j++]);
        }
        return m;
    }

    /**
     * Returns the cartesian coordinates with which the system works.
     */
    public double[] getAllCoordinates() {
        return calcMol.getIntCoordSystem().getCartesianCoordinates();
    }

    /**
     * In single-molecule mode the flag is ignored and last-used coordinates are always returned.
     */
    public Molecule[] getMolecules(boolean withLastUsedCoordinates) {
        if (molecules == null) {
            return new Molecule[]{getMoleculeWithLastUsedCoordinates()};
        }
        Molecule[] ret = new Molecule[molecules.size()];
        if (withLastUsedCoordinates) { // get molecules after optimization (hydrogen's position can be different)
            for (int i = 0; i < ret.length; i++) {
                    // Reassigning the field is what lets getMoleculeWithLastUsedCoordinates read
                    // each molecule. Once the loop ends, calcMol stays pointed at the last
                    // molecule.
                    calcMol = molecules.get(i);
                    ret[i] = getMoleculeWithLastUsedCoordinates();
            }
        } else { // get the original molecules with the original hydrogen positions
            for (int i = 0; i < ret.length; i++) {
                ret[i] = molecules.get(i).getMolecule();
            }
        }
        return ret;
    }

    public Vector<MMFFComponent> getMMFFComponents(int type) {
        return calcMol.getMMFFComponents(type);
    }

    public MMFFMolecule getMMFFMolecule() {
        return calcMol;
    }

    public double[] getNumericDerivates() {
        return null;
    }

    public double getScaleForOptimizer() {
        return SCALE_FOR_OPTIMIZER;
    }

    @Deprecated
    public boolean isInit() {
        return isInit;
    }

    public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit) {
        throw new UnsupportedOperationException("Not supported!");
    }

    public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Returns the MM- optimal bond length between two atoms. Only works for bonded pairs.
     * @param atom1 index of an atom
     * @param atom2 index of an atom
     * @return the equilibrium bond length
     */
    public double getEqulibriumBondLength(int atom1, int atom2) {
        double l = calcMol.getEqBondLength(atom1, atom2);
        return l;
    }

    public boolean isForceFieldCorrupted() {
        return forceFieldCorrupted;
    }

    public void clearForceFieldCorrupted() {
        this.forceFieldCorrupted = false;
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    /**
     * Without a canceller, a run is never reported as cancelled.
     */
    public boolean isCancelled() {
        if (canceller == null) {
            return false;
        }
        return canceller.isCancelled();
    }

    /**
     * Copies the passed coordinates to the internal array of this optimizable.
     * @param coordinates the atom coordinates for the system
     */
    public void copyCoordinatesFrom(double[] coordinates) {
        calcMol.setCrdChanged(true);

        double[] copy = new double[coordinates.length];
        System.arraycopy(coordinates, 0, copy, 0, coordinates.length);
        calcMol.setCoordinates(copy);
    }

    /**
     * Writes through the internal coordinate system's Cartesian setter rather than
     * MMFFMolecule.setCoordinates, which copyCoordinatesFrom and setVariables use.
     */
    public void setCrd(double[] crd) {
        calcMol.getIntCoordSystem().setCartesianCoordinates(crd);
        calcMol.setCrdChanged(true);
    }

    public void print() {
    }

    public void print(String comment) {
    }

    /**
     * Setting a new scale changes getFunctionValue, getFunctionGradient and
     * getInitialHessianMatrix together, which keeps them consistent with each other.
     */
    public void setScaleForOptimizer(double scale) {
        SCALE_FOR_OPTIMIZER = scale;
    }

    public void setGradientRMSLimit(double gradientRMSLimit) {
        this.gradientRMSLimit = gradientRMSLimit;
    }

    /**
     * Each gradient element is multiplied by the same factor as the energy; with a scale of 0.5,
     * an element of 4.0 becomes 2.0.
     */
    public double[] getFunctionGradient() {
        return JLinAlg.VectScale(calcMol.getGradient(), SCALE_FOR_OPTIMIZER);
    }

    /**
     * With a scale of 0.5 and an energy of 10.0, the optimizer sees 5.0.
     */
    public double getFunctionValue() {
        return calcMol.getEnergy() * SCALE_FOR_OPTIMIZER;
    }

    public double[] getVariables() {
        return calcMol.getCoordinates();
    }

    /**
     * Unlike copyCoordinatesFrom, this passes the caller's array to setCoordinates directly and
     * does not call setCrdChanged here.
     */
    public boolean setVariables(double[] variables) {
        calcMol.setCoordinates(variables);
        return true;
    }

    /**
     * Returns the classical electrostatic energy and van der Waals energy between two atoms.
     * Non bonded atom have to be not connected.
     * @param a1 the first atom
     * @param a2 the second atom
     * @return sum of electrostatic and Van Der Waals energy
     */
    public double getLongRange_E(int a1, int a2) {
        // Sum of the pairwise electrostatic and van der Waals terms; per the Javadoc the two atoms
        // must not be bonded.
        return calcMol.getElectr_E(a1, a2) + calcMol.getVDW_E(a1, a2);
    }

    /**
     * Returns the sum of the classical electrostatic gradient and van der Waals gradient between two nonbonded
     * atom pairs.
     * Non bonded atom have to be not connected.
     * @param a1 the first atom
     * @param a2 the second atom
     * @return sum of electrostatic and Van Der Waals gradient
     */
    public double getLongRange_dE(int a1, int a2) {
        return calcMol.getElectr_dE(a1, a2) + calcMol.getVDW_dE(a1, a2);
    }

    /**
     * Returns the initial hessian matrix, the spring constants without optimization,
     * scaled for the optimizer.
     */
    public double[] getInitialHessianMatrix() {
        return JLinAlg.VectScale(calcMol.getInitialHessianMatrix(), SCALE_FOR_OPTIMIZER);
    }

    /** Returns a human readable description of the calculated molecule.*/
    public String toString() {
        return calcMol.toString();
    }
}
