/*
 * Wraps another FunctionToMinimize and forwards every call to it, adding checks to
 * getFunctionGradient. That method compares the wrapped analytic gradient with a
 * forward-difference numeric gradient. On a mismatch or an invalid value, it reports numeric
 * gradients for a range of step sizes on standard error. A copy of the molecule, annotated with
 * these diagnostics, is appended to a file. setVariables records each vector it passes on, and
 * checkFFVars throws whenever the wrapped function no longer reports exactly that vector. The
 * analytic gradient is returned unchanged either way.
 */
package beldetia.marvin.modelling.debug;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;

/**
 * Print force field energy value, its gradient and
 * check it against a numerical gradient.
 * If an error occurs during the calculation,
 * molecule is appended to a file in MRV format.
 */
public class ForceFieldChecker implements FunctionToMinimize {

    /**
     * Limits saving to the first failing call, unless printAll is set.
     */
    private boolean molSaved = false;
    private FunctionToMinimize base = null;
    /**
     * Non-null only when the wrapped function is a ForceField, which enables the extra energy and
     * force-field-gradient properties.
     */
    private ForceField baseff = null;
    private Molecule fragmol = null;
    /**
     * Copy of the last vector given to setVariables; it stays null until the first call, and while
     * null, checkFFVars checks nothing.
     */
    private double[] lastVarSet = null;
    private boolean printAll = false; 
    private boolean skipNum = false;
    

    public ForceFieldChecker(FunctionToMinimize base, Molecule fragmol, boolean printAll, boolean skipNum) {
        this.base = base;
        this.fragmol = fragmol;
        this.printAll = printAll;
        this.skipNum = skipNum;
        if (base instanceof ForceField) {
            baseff = (ForceField) base; 
        }
    }

    @Override
    public boolean isCancelled() {
        return base.isCancelled();
    }

    @Override
    public double[] getVariables() {
        return base.getVariables();
    }

    @Override
    public double getFunctionValue() {
        return base.getFunctionValue();
    }
    
    private double[] varbf = null;
    private double[] gradb = null;
    /**
     * Nine step sizes from 1e-3 down to 1e-11. Index stepepsToWatch (2, i.e. 1e-5) is used for the
     * routine check and is marked "*" in the report.
     */
    private double[] stepeps = new double[] {0.001, 0.0001, 0.00001, 0.000001, 0.0000001, 0.00000001, 0.000000001, 0.0000000001, 0.00000000001};
    private int stepepsToWatch = 2;
    /**
     * Uses exact != comparison, so any change to the wrapped function's variables since the last
     * setVariables, even a rounding one, throws.
     */
    private void checkFFVars() {
        if (lastVarSet == null) return;
        double[] v = base.getVariables();
        if (v.length != lastVarSet.length) {
            throw new UnsupportedOperationException("Variable size mismatch");
        }
        for (int i = 0; i < v.length; i++) {
            if (v[i] != lastVarSet[i]) {
                throw new UnsupportedOperationException("Variable mismatch");
            }
        }
    }

    /**
     * Numerically calculate the gradient of the function to minimize.
     * @param base function to differentiate
     * @param eps delta
     * @return the numerical gradient
     */
    public static double[] getNumericGradient(FunctionToMinimize base, double eps) {
        double[] v = base.getVariables();
        double f = base.getFunctionValue();
        double[] ret = new double[v.length];
        
        fillNumericGradient(base, eps, f, v, ret);
        return ret;
    }
    
    /**
     * Perturbs one coordinate at a time, restores it, and re-evaluates. It throws unless the
     * restored value equals f exactly, which catches functions whose value depends on earlier
     * calls. For example, f=10.0, eps=1e-5 and f2=10.00002 give gradb[i]=2.0.
     */
    private static void fillNumericGradient(FunctionToMinimize base, double eps, double f, double[] v, double[] gradb) {
        for (int i = 0; i < gradb.length; i++) {
            double vi = v[i];

            v[i] += eps;
            base.setVariables(v);
            double f2 = base.getFunctionValue();
            
            gradb[i] = (f2 - f) / eps;
            v[i] = vi;
            base.setVariables(v);

            double f3 = base.getFunctionValue();
            if (f3 != f) throw new UnsupportedOperationException("Energy mismatch. Before: " + f + " after: " + f3);
        }        
    }
    
    @Override
    public double[] getFunctionGradient() {
        
        // Checks are placed between the delegated calls so a getter that changes the stored
        // variables is caught immediately.
        checkFFVars();
        double[] v = base.getVariables();
        checkFFVars();
        double f = base.getFunctionValue();
        checkFFVars();
        // Both buffers are allocated on the first call and sized from that call's vector; gradb is
        // reused by every numeric fill below.
        if (varbf == null) {
            varbf = U.clone(v);
            gradb = new double[v.length];
        } else {
            U.copyTo(varbf, v);
        }
        double[] g = base.getFunctionGradient();
        checkFFVars();
        
        boolean err = false;
        if (!U.isDoubleOK(f)) {
            err = true;
        }   
        // With skipNum set, no numeric gradient is computed, and err depends only on the validity
        // checks of f and the gradients.
        if (!skipNum) {
            fillNumericGradient(base, stepeps[stepepsToWatch], f, v, gradb);
            checkFFVars();
        }
        
        if (U.isDoubleOK(f) && U.isDoubleOK(g) && U.isDoubleOK(gradb)) {
            if (!skipNum) {
                double dabs = U.maxDiff(g, gradb);
                // The wrapped gradient counts as wrong when U.maxDiff of it and the numeric one
                // exceeds 0.01.
                if (dabs > 0.01) {
                    err = true;
                }
            }
        } else {
            err = true;
        }
        if (err) {
            Molecule mcopy = null;
            // A molecule copy is made only when fragmol exists, and only for the first error
            // unless printAll is set.
            if ((fragmol != null) && (printAll || !molSaved)) {
                molSaved = true;
                mcopy = fragmol.cloneMolecule();
            }
            double agabs = V.vectLen(g);
            long timenow = System.currentTimeMillis();
            System.err.println("Gradient error.\tagabs=" + agabs + "\tf=" + f + "\ttimestamp=" + timenow);
            // Recomputes the numeric gradient at every step size, so gradb ends up holding the
            // 1e-11 result.
            for (int i = 0; i < stepeps.length; i++) {

                fillNumericGradient(base, stepeps[i], f, v, gradb);
                double ngabs = V.vectLen(gradb);
                double dabs = V.vectLen(g, gradb);
                
                System.err.println("\t" + ((i == stepepsToWatch) ? "*" : " ") + "eps=" + stepeps[i] + "\tngabs=" + ngabs + "\tdabs=" + dabs); 
                if (mcopy != null) {
                    // Keys are suffixed with the step index so each step size's values are kept
                    // separately on the copy.
                    mcopy.setProperty("CLEAN3D.EPS" + i, "" + stepeps[i]);
                    mcopy.setProperty("CLEAN3D.NGRADABS" + i, "" + ngabs);
                    mcopy.setProperty("CLEAN3D.ANGRDDIFFABS" + i, "" + dabs);
                    mcopy.setProperty("CLEAN3D.AGRAD" + i, U.sel(g));
                    mcopy.setProperty("CLEAN3D.NGRAD" + i, U.sel(gradb));
                    mcopy.setProperty("CLEAN3D.ANGRADDIFF" + i, U.sel(V.minus(g, gradb)));
                }
            }
            if (mcopy != null) {
                mcopy.setProperty("CLEAN3D.timestamp", "" + timenow);
                mcopy.setProperty("CLEAN3D.AGRADABS", "" + agabs);
                mcopy.setProperty("CLEAN3D.FVALUE", "" + f);
                if (baseff != null) {
                    mcopy.setProperty("CLEAN3D.ENERGY", "" + baseff.getEnergy());
                    mcopy.setProperty("CLEAN3D.FORCEFIELDGRAD", U.sel(baseff.getForceFieldGradient()));                    
                }
                // The current variable vector becomes the coordinates of the saved copy, so the
                // file records the failing geometry.
                ConformersDescriptor.writeCoords(mcopy, U.splitTo3D(v));
                
                String fileName = "gradientMismatch.mrvmultiple";
                System.err.println("Appending molecule to \"" + fileName + "\".");
                try {
                    // Append mode makes successive failures accumulate in one file, named relative
                    // to the working directory.
                    FileOutputStream molOut = new FileOutputStream(fileName, true);
                    MolExporter mExporter = new MolExporter(molOut, "mrv");
                    mExporter.write(mcopy);
                    molOut.flush();
                    molOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }                    
            }
        }
        
        return g;
    }

    public FunctionToMinimize getBase() {
        return base;
    }

    @Override
    public boolean setVariables(double[] var) {
        // The first call fixes the expected length, and later vectors of another length throw
        // before reaching the wrapped function.
        if (lastVarSet == null) {
            lastVarSet = new double[var.length];
            
        }
        
        if (var.length != lastVarSet.length) {
            throw new UnsupportedOperationException("Variable size mismatch");
        }
        // The vector is recorded before delegating, so checkFFVars compares against exactly what
        // the wrapped function was given.
        U.copyTo(lastVarSet, var);
        return base.setVariables(var);
    }

    @Override
    public void print() {
        base.print();
    }

    @Override
    public void print(String comment) {
        base.print(comment);
    }

}
