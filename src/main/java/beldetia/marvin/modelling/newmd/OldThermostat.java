package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Random;

/**
 * Starting velocities and temperature control of an MD run. Velocities are in Angstrom/fs,
 * masses in amu, energies in kcal/mol.
 */
class OldThermostat {
    /** Gas constant, kcal/(mol K). */
    static final double R = 0.0019872;
    /** kcal/mol per amu, in Angstrom^2/fs^2 (the factor the integrator uses for accelerations). */
    static final double KCAL_TO_AMU_A2_FS2 = 0.00041868;

    private final MDSettings settings;
    private final Molecule mol;
    private final double[] velocities;
    private final double[] masses;
    private final Random random = new Random();
    /** Nose-Hoover friction coefficient, 1/fs. */
    private double xi = 0;
    /** The first scaling after setInitialVelocities() sets the temperature exactly, whatever the thermostat. */
    private boolean initial = false;

    OldThermostat(MDSettings settings, Molecule mol, double[] velocities) {
        this.settings = settings;
        this.mol = mol;
        this.velocities = velocities;
        masses = new double[mol.getAtomCount()];
        for (int i = 0; i < masses.length; i++) {
            masses[i] = mol.getAtom(i).getMass();
        }
    }

    /** Draws Maxwell-Boltzmann velocities for the set temperature; atoms that do not move get none. */
    void setInitialVelocities() {
        String ma = mol.getProperty("MOVING_ATOMS");
        BitSet moving = ma == null ? null : StringConversionUtility.bitSetFromString(ma);
        // kT is put into amu Angstrom^2/fs^2 so that sqrt(kT/m) comes out in Angstrom/fs, the
        // standard deviation of each Cartesian component.
        double kT = R * settings.getTemperature() * KCAL_TO_AMU_A2_FS2;
        for (int i = 0; i < masses.length; i++) {
            // Atoms absent from MOVING_ATOMS start at rest; without the property every atom gets a
            // velocity.
            double sigma = moving == null || moving.get(i) ? Math.sqrt(kT / masses[i]) : 0;
            for (int j = 0; j < 3; j++) {
                velocities[3 * i + j] = sigma * random.nextGaussian();
            }
        }
        xi = 0;
        // Makes the next scaleTemperature() rescale exactly, even under Nose-Hoover.
        initial = true;
        settings.setStarting_kineticEnergy(getKineticEnergy());
    }

    double getKineticEnergy() {
        return getKineticEnergy(velocities);
    }

    double getKineticEnergy(double[] v) {
        double e = 0;
        for (int i = 0; i < masses.length; i++) {
            e += masses[i] * (v[3 * i] * v[3 * i] + v[3 * i + 1] * v[3 * i + 1] + v[3 * i + 2] * v[3 * i + 2]);
        }
        // Dividing converts amu Angstrom^2/fs^2 back to kcal/mol.
        return 0.5 * e / KCAL_TO_AMU_A2_FS2;
    }

    /** Temperature with all 3N Cartesian degrees of freedom. */
    double getTemperature(double[] v) {
        return getRealTemperature(v, 3 * masses.length);
    }

    double getRealTemperature(double[] v, int dof) {
        // T = 2 KE / (dof R); zero or negative dof gives 0, and scaleTemperature() then leaves the
        // velocities unscaled.
        return dof > 0 ? 2 * getKineticEnergy(v) / (dof * R) : 0;
    }

    /**
     * Scales v towards the set temperature and stores the result as the run's velocities:
     * "forced" (and "none", used only on the starting velocities) rescale to it exactly,
     * Nose-Hoover applies the friction of its heat bath for one step (after exact scaling of the starting velocities).
     */
    void scaleTemperature(double[] v, int dof) {
        double t = getRealTemperature(v, dof);
        double t0 = settings.getTemperature();
        double scale = 1;
        // At t = 0 the scale stays 1, since sqrt(t0 / 0) would be infinite.
        if (t > 0) {
            if (settings.getThermostat() == MDSettings.THERMOSTAT_NOSE_HOOVER && !initial) {
                double dt = settings.getStepSize();
                double tau = settings.getThermostatTimeConstant();
                // xi accumulates the relative temperature error, e.g. t = 330, t0 = 300, dt = 1,
                // tau = 10 adds 0.001 to xi, giving scale exp(-0.001) from xi = 0.
                xi += dt * (t / t0 - 1) / (tau * tau);
                scale = Math.exp(-xi * dt);
            } else {
                scale = Math.sqrt(t0 / t);
            }
        }
        // Cleared after any call, so only the first scaling after setInitialVelocities() is exact.
        initial = false;
        for (int i = 0; i < velocities.length; i++) {
            velocities[i] = v[i] * scale;
        }
    }
}
