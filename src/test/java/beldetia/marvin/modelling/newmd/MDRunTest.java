/*
 * Runs short molecular dynamics with ProjectedVelocityVerlet. Constant-energy MMFF94 and Dreiding
 * runs must keep their bond lengths, and the MMFF94 run must also keep its total energy. A forced
 * thermostat must hold the temperature with fewer degrees of freedom than 3N − 6. A bicyclic run
 * must stay finite, and the settings window must show. Each run starts with setInitialVelocities
 * and advances through the iterator returned by Update, one step per next().
 */
package beldetia.marvin.modelling.newmd;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.mm.ConstrainedFF;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class MDRunTest {

    /** Ethanol with explicit H at its MMFF94 minimum. */
    private static Molecule ethanol() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("CCO", m);
        m.hydrogenize(true);
        Cleaner.clean(m, 3, "[mmff94]");
        MMFF94 opt = new MMFF94();
        opt.init(m);
        opt.optimize();
        // The optimised coordinates are read back from the force field, so the runs start at an
        // MMFF94 minimum.
        return opt.getMoleculeWithLastUsedCoordinates();
    }

    @Test
    void shortMmff94RunKeepsBondsAndTotalEnergy() throws Exception {
        Molecule m = ethanol();
        double[] r0 = lengths(m);

        MDSettings s = new MDSettings();
        s.setTemperature(300);
        // No thermostat and no cooled internals make this a constant-energy run, so potential plus
        // kinetic energy should stay nearly constant.
        s.setThermostat(MDSettings.THERMOSTAT_NONE);
        s.setCoolInternals(false);
        ForceField ff = MDSettings.FF_MMFF94.getForceFiled(m);
        ProjectedVelocityVerlet md = new ProjectedVelocityVerlet(s, m, ff);
        md.setStepTime(2.5); // shorter steps soften the stiff forces (ProjectedVelocityVerlet.accelScale)
        md.setInitialVelocities();
        // setInitialVelocities must produce the set temperature within 1.
        assertEquals(300, md.getTemperature(), 1);
        Iterator step = md.Update();
        // One step is taken before the reference energy is read, so e0 comes from a state the
        // integrator has already advanced.
        step.next();
        double e0 = md.getPotentialEnergy() + md.getKineticEnergy();
        for (int i = 0; i < 100; i++) {
            step.next();
            double e = md.getPotentialEnergy() + md.getKineticEnergy();
            // The allowed drift is 5 % of the initial total energy at each of the 100 steps.
            assertEquals(e0, e, 0.05 * Math.abs(e0), "step " + i);
        }
        // Bond lengths are read from m, so the run is expected to move the atoms of the molecule
        // it was given; each bond must stay within 0.1 of its start.
        double[] r = lengths(m);
        for (int i = 0; i < r.length; i++) {
            assertEquals(r0[i], r[i], 0.1, "bond " + i);
        }
        // A zero step time is rejected with an MDException.
        assertThrows(MDException.class, () -> md.setStepTime(0));
    }

    @Test
    void forcedThermostatHoldsTemperatureWithSelectiveCooling() throws Exception {
        Molecule m = ethanol();
        MDSettings s = new MDSettings();
        s.setTemperature(500);
        s.setThermostat(MDSettings.THERMOSTAT_FORCED);
        ProjectedVelocityVerlet md = new ProjectedVelocityVerlet(s, m, MDSettings.FF_MMFF94.getForceFiled(m));
        md.setStepTime(1.0);
        md.setInitialVelocities();
        // setCoolInternals is not called here, and the degrees of freedom must be fewer than 3N −
        // 6, which is 21 for ethanol's 9 atoms.
        assertTrue(md.getDegreesOfFreedom() < 3 * m.getAtomCount() - 6, "stiff internals are cooled");
        Iterator step = md.Update();
        for (int i = 0; i < 20; i++) {
            step.next();
            // Each of the 20 steps must stay within 50 of 500.
            assertEquals(500, md.getTemperature(), 50);
        }
    }

    @Test
    void selectiveCoolingProjectsTheVelocitiesOfABicyclicMolecule() throws Exception {
        Molecule m = new Molecule();
        // For norbornane only a finite energy after 10 steps is checked.
        new SmilesImport().readMol("C1CC2CCC1C2", m);
        m.hydrogenize(true);
        Cleaner.clean(m, 3, "[mmff94]");
        MDSettings s = new MDSettings();
        s.setTemperature(300);
        ProjectedVelocityVerlet md = new ProjectedVelocityVerlet(s, m, MDSettings.FF_MMFF94.getForceFiled(m));
        md.setStepTime(1.0);
        md.setInitialVelocities();
        Iterator step = md.Update();
        for (int i = 0; i < 10; i++) {
            step.next();
        }
        assertTrue(Double.isFinite(md.getPotentialEnergy()));
    }

    @Test
    void settingsWindowShowsATemperatureAboveTheDefault() {
        // Skipped rather than failed when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        MDSettings s = new MDSettings();
        s.setTemperature(6000);
        MDSettingsPanel panel = new MDSettingsPanel(s);
        panel.setVisible(true);
        assertTrue(panel.isVisible());
        panel.exit();
    }

    @Test
    void shortDreidingRunKeepsBonds() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("CCO", m);
        m.hydrogenize(true);
        // Cleaned without the MMFF94 option, then optimised with Dreiding over all nine atoms, 0
        // to 8, of ethanol with hydrogens.
        Cleaner.clean(m, 3, null);
        ConstrainedFF.optimizeWithDreiding(m, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, true);
        double[] r0 = lengths(m);

        MDSettings s = new MDSettings();
        s.setTemperature(300);
        s.setThermostat(MDSettings.THERMOSTAT_NONE);
        s.setCoolInternals(false);
        // The force field is chosen by name, and the assertion checks that the name maps to
        // Dreiding.
        ForceField ff = MDSettings.ForceFieldType.getFromString("dreiding").getForceFiled(m);
        assertTrue(ff instanceof Dreiding);
        ProjectedVelocityVerlet md = new ProjectedVelocityVerlet(s, m, ff);
        md.setStepTime(1.0);
        md.setInitialVelocities();
        Iterator step = md.Update();
        for (int i = 0; i < 100; i++) {
            step.next();
        }
        double[] r = lengths(m);
        for (int i = 0; i < r.length; i++) {
            // Dreiding is allowed 0.2 per bond, twice the MMFF94 tolerance.
            assertEquals(r0[i], r[i], 0.2, "bond " + i);
        }
    }

    /**
     * Gives bond i's length as the Euclidean distance between its two atoms, in bond index order,
     * so that two runs can be compared bond by bond.
     */
    private static double[] lengths(Molecule m) {
        double[] r = new double[m.getBondCount()];
        for (int i = 0; i < r.length; i++) {
            MolAtom a = m.getBond(i).getAtom1(), b = m.getBond(i).getAtom2();
            r[i] = Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                    + Math.pow(a.getZ() - b.getZ(), 2));
        }
        return r;
    }
}
