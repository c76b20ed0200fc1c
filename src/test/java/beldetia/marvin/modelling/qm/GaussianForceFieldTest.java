/*
 * Checks that the gradient from the quantum-chemistry force field agrees with central differences
 * of its energy, for a water molecule with stretched, unequal O-H bonds. Each energy evaluation
 * runs the external program, which writes tmp.gjf and tmp.log in the working directory. Those
 * files are deleted after each test.
 */
package beldetia.marvin.modelling.qm;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the g09 on the PATH: the stand-in in stubs/bin during the build. */
class GaussianForceFieldTest {

    @AfterEach
    void removeJobFiles() {
        // The files are relative, so they are looked for in the current working directory; delete
        // simply returns false if a file is absent.
        new File("tmp.gjf").delete();
        new File("tmp.log").delete();
    }

    @Test
    void gradientAgreesWithFiniteDifferenceOfEnergy() {
        Molecule m = new Molecule();
        MolAtom o = new MolAtom(8, 0, 0, 0);
        MolAtom h1 = new MolAtom(1, 1.0, 0, 0);
        // The second hydrogen is sqrt(0.09 + 0.81 + 0.01), about 0.95, from the oxygen, and the
        // first is 1.0 away, so the two bonds differ.
        MolAtom h2 = new MolAtom(1, -0.3, 0.9, 0.1);
        m.add(o);
        m.add(h1);
        m.add(h2);
        m.add(new MolBond(o, h1, 1));
        m.add(new MolBond(o, h2, 1));
        GaussianForceField ff = new GaussianForceField();
        assertTrue(ff.init(m));
        double e = ff.getEnergy();
        // The geometry is off the minimum, so the energy is required to be positive.
        assertTrue(e > 0, "stretched bonds: " + e);
        double[] g = ff.getFunctionGradient();
        double[] x = ff.getVariables();
        // Step 1e-3 for the central difference. The tolerance is 1e-3 relative to the analytic
        // value plus 1e-3 absolute, so near-zero components are still tested.
        double h = 1e-3;
        for (int i = 0; i < x.length; i++) {
            // Each displaced point comes from a fresh copy, so x stays the unshifted geometry for
            // the next coordinate.
            double[] y = x.clone();
            y[i] = x[i] + h;
            ff.setVariables(y);
            double ep = ff.getEnergy();
            y[i] = x[i] - h;
            ff.setVariables(y);
            double em = ff.getEnergy();
            assertEquals((ep - em) / (2 * h), g[i], 1e-3 * Math.abs(g[i]) + 1e-3, "coordinate " + i);
        }
    }
}
