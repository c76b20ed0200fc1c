package beldetia.marvin.modelling.newmd;

import java.util.Iterator;

/**
 * An MD integrator: each next() of the Update() iterator makes one time step.
 */
public interface OldIntegrator {
    /**
     * Returns a new iterator each call; every next() advances the run by one time step.
     */
    Iterator Update();

    /**
     * Potential energy evaluated during the most recent completed step.
     */
    double getPotentialEnergy();
}
