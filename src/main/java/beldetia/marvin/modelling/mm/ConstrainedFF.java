package beldetia.marvin.modelling.mm;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Exposes only the listed atoms' coordinates to the optimizer. All other atoms keep their
 * positions and still act through the force field.
 */
public final class ConstrainedFF implements GradientOptimization.FunctionToMinimize {

    private final ForceField forceField;
    
    private final int[] varIndex;
    private final double[] variables;
    private final double[] gradient;    
    private Visualizer vis;

    /**
     * Optimizes a given molecule using the Dreiding forcefield.
     * @param toOpt molecule to be optimized
     * @param map a list of the atomic indices to be freely optimized.
     * Note: if molecule has explicit Hs, the atom list
     * of it must also appear in the list .
     * @param enableVDW turn on vdw calculation
     */
    public static void optimizeWithDreiding(final Molecule toOpt, final int[] map, final boolean enableVDW) {
        Dreiding dreiding = new Dreiding();
        dreiding.whatToCalc = new BitSet();
        // Bit 4 is set only when VDW is disabled.
        dreiding.whatToCalc.set(4, !enableVDW);
        optimize(toOpt, map, dreiding, null);
    }
    /**
     * Optimizes a given molecule using the MMFF94 forcefield.
     * Note: implicit hydrogens are converted to explicit
     * @param toOpt molecule to be optimized
     * @param map a list of the ORIGINAL(!) atomic indices to be freely optimized
     */
    public static void optimizeWithMMFF(final Molecule toOpt, final int[] map) {
        MMFF94 mmff = new MMFF94();

        // atomCountStop is the count before H conversion and atomCountStart the count after it.
        // Example: 10 atoms with 4 implicit Hs puts new atoms 10..13 into the map so they move
        // freely.
        final int atomCountStop = toOpt.getAtomCount();
        Hydrogenize.convertImplicitHToExplicit(toOpt);
        final int atomCountStart = toOpt.getAtomCount();
        List<Integer> newMapArray = new ArrayList<Integer>();
        for (int i=0;i<map.length;i++) {
            newMapArray.add(map[i]);
        }
        for (int i=atomCountStop;i<atomCountStart;i++) {
            newMapArray.add(i);
        }
        int[] newMap = new int[newMapArray.size()];
        for (int i=0; i<newMap.length;i++) {
            newMap[i] = newMapArray.get(i);
        }

        mmff.init(toOpt, newMap);
        try {
            mmff.optimize();
        } catch (GradientOptimization.GradientOptimizationException gr) {
            // The checked optimization failure is rethrown unchecked.
            throw new IllegalStateException(gr);
        }

        Molecule m = mmff.getMoleculeWithLastUsedCoordinates();
        MolGeom.putCoordinates(toOpt, MolGeom.getCoordniates(m));

        // Removes atoms from the end downward so earlier indices do not shift. Every removed atom
        // must be hydrogen.
        for (int i=atomCountStart-1;i>=atomCountStop;i--) {
            if (toOpt.getAtom(i).getAtno()!=1) {
                throw new IllegalStateException("Explicit Hs are not added to the end of the structure");
            }
            toOpt.removeAtom(i);
        }
        if (toOpt.getAtomCount()!=atomCountStop) {
            throw new IllegalStateException("failure during H removal");
        }
    }

    
    /**
     * Optimizes a given molecule with a given atom index list
     * @param toOpt toOpt molecule to be optimized
     * @param map a list of the atomic indices to be freely optimized
     * @param ff the forcefield to be used.
     * @param vis the visualizer, may be null
     */
    static void optimize(final Molecule toOpt, final int[] map, final ForceField ff, final Visualizer vis) {
        ConstrainedFF cff = new ConstrainedFF(toOpt, map, ff, vis);
        GradientOptimization g = new GradientOptimization(cff);
        // The run stops once the gradient RMS falls to 0.001.
        g.setGradientRMSLimit(0.001);
        try {
            g.run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }
        cff.getMoleculeWithLastUsedCoordinates();
    }

    private ConstrainedFF(Molecule m, int[] atomIndex, ForceField ff) {
        this(m, atomIndex, ff, null);
    }
    
    private ConstrainedFF(Molecule m, int[] atomIndex, ForceField ff, Visualizer vis) {
        forceField = ff;
        forceField.init(m);

        // Each free atom maps to three slots of the full variable array: atom 4 maps to 12, 13 and
        // 14.
        varIndex = new int[atomIndex.length*3];
        int idx=0;
        for (int element : atomIndex) {
            varIndex[idx++] = element*3;
            varIndex[idx++] = element*3+1;
            varIndex[idx++] = element*3+2;
        }
        // The full array must hold x y z for every atom of the molecule, or varIndex would point
        // at wrong slots.
        if (forceField.getVariables().length!=m.getAtomCount()*3) {
            throw new IllegalStateException("Variables array length mismatch");
        }
        variables = new double[varIndex.length];
        gradient = new double[varIndex.length];
        if (vis!=null) {
            this.vis = vis;
            this.vis.init(m);
        }
    }

    public boolean isCancelled() {
        return false;
    }

    public double[] getFunctionGradient() {
        double[] grad = forceField.getFunctionGradient();
        for (int i = 0; i < varIndex.length; i++) {
            gradient[i] = grad[varIndex[i]];
        }
        return gradient;
    }

    public double[] getVariables() {
        if (vis!=null) {
            // The visualizer gets the full coordinate set before the free subset is extracted.
            vis.updateCoords(forceField.getVariables());
        }
        double[] vars = forceField.getVariables();
        for (int i = 0; i < varIndex.length; i++) {
            variables[i] = vars[varIndex[i]];
        }
        return variables;
    }

    public boolean setVariables(double[] newVars) {
        if (newVars.length!=variables.length) {
            throw new IllegalStateException("Array length mismatch");
        }
        System.arraycopy(newVars, 0, variables, 0, newVars.length);
        double[] varOrig = forceField.getVariables();
        // Only the free slots are overwritten. The others keep the force field's current values.
        for (int i = 0; i < varIndex.length; i++) {
            varOrig[varIndex[i]] = newVars[i];
        }
        return forceField.setVariables(varOrig);
    }
    public double getFunctionValue() {
        return forceField.getFunctionValue();
    }
    
    public void print() {
    }

    public void print(String comment) {
    }
    
    public Molecule getMoleculeWithLastUsedCoordinates() {
        return forceField.getMoleculeWithLastUsedCoordinates();
    }

}
