/*
 * Advances a molecule through molecular dynamics with a velocity Verlet scheme whose velocities
 * pass through an internal-coordinate projection and an optional thermostat. The constructor binds
 * a force field and a projection, setStepTime fixes dt and the gradient weighting, and
 * setInitialVelocities prepares projected, temperature-scaled starting velocities. Update hands
 * out an iterator whose next() performs one full step on the shared coords, velocities,
 * acceleration and grad arrays. Each step drifts with the stored acceleration, evaluates the force
 * field, projects, applies the thermostat and then half-kicks with the new acceleration. Because
 * acceleration carries over between calls, steps must run in sequence on one instance.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Iterator;

public class ProjectedVelocityVerlet extends MDTools implements OldIntegrator {
    /**
     * acceleration holds per-coordinate values from the previous step's gradient and is read by
     * the next step's drift; grad holds the latest force-field gradient, laid out x, y, z per atom
     * like coords.
     */
    double[] acceleration, grad;
    double potenergy = 0;
    /**
     * Weight used when recombining the projected and remaining gradient parts; while it stays 1.0,
     * next() skips that recombination entirely.
     */
    double accelScale = 1.0;
    ForceField ff = null;
    /**
     * Counts completed next() calls and is printed in verbose mode.
     */
    long stepCount = 0;
    double starting_kineticEnergy;

    private MolExporter me = null;

    public ProjectedVelocityVerlet(MDSettings settings, Molecule mol, ForceField forcefield) throws MDException {
        super(settings, mol);
        if (forcefield == null)
            throw new MDException("Force field must be initialized before intergrator called.");

        // Both arrays have three entries per atom, so atom i occupies indices 3i to 3i+2.
        acceleration = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        ff = forcefield;

        for (int i = 0; i < atomcount * 3; i++) {
            grad[i] = 0.0;
            acceleration[i] = 0.0;
        }

        // icp splits the gradient in next() and receives its internal coordinates in
        // setInitialVelocities.
        icp = new InternalCoordinateProjection(mol);
        icp.setNaturals(settings.isNaturals());

        stepCount = 0;


        if (this.movingAtoms != null){
        }

    }

    /**
     * Example: dt = 1 fs gives accelScale = 0.4, while any dt of 2.5 fs or more gives 1.0, which
     * turns off the gradient split in next().
     */
    public void setStepTime(double femtosectimestep) throws MDException {
        if (femtosectimestep <= 0.0)
            throw new MDException("Time step should be positive.");

        this.dt = femtosectimestep;
        accelScale = Math.min(1.0, dt / 2.5);
    }

    @Override
    public double getPotentialEnergy() {
        return potenergy;
    }

    /**
     * Each next() performs one integration step and returns null; hasNext is always true, so the
     * caller decides how many steps to run.
     */
    class UpdateData implements Iterator {

        @Override
        public boolean hasNext() {
            return true;
        }

        @Override
        public Object next() {
            if (getStepMonitor()!= null) getStepMonitor().start();

            NaNCheck(velocities);

            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomcount);
                Debug.debugstream.println("Next length:" + coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    MolAtom matom = mdmol.getAtom(i);
                    double matommass = matom.getMass();
                    Debug.debugstream.println(i + ".\t" + matommass + "\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");

                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }

            // First half of velocity Verlet: x += v·dt + a·dt²/2 and v += a·dt/2, using the
            // acceleration left by the previous step, which is all zero on the very first step.
            // Example: v = 0.01, a = 0.002, dt = 1 gives Δx = 0.011 and a new v of 0.011.
            int ij;
            if (movingAtoms != null){
                for (int i=0; i<atomcount; i++){
                    if (movingAtoms.get(i)){
                        ij = 3*i;
                        coords[ij] = coords[ij] + velocities[ij] * dt + acceleration[ij] * dt*dt / 2.0;
                        velocities[ij] = velocities[ij] + acceleration[ij] * dt / 2.0;

                        ij = 3*i+1;
                        coords[ij] = coords[ij] + velocities[ij] * dt + acceleration[ij] * dt*dt / 2.0;
                        velocities[ij] = velocities[ij] + acceleration[ij] * dt / 2.0;

                        ij = 3*i+2;
                        coords[ij] = coords[ij] + velocities[ij] * dt + acceleration[ij] * dt*dt / 2.0;
                        velocities[ij] = velocities[ij] + acceleration[ij] * dt / 2.0;
                    } else {
                        ij = 3*i;
                        velocities[ij] = 0;
                        ij = 3*i+1;
                        velocities[ij] = 0;
                        ij = 3*i+2;
                        velocities[ij] = 0;

                    }
                }
             }

            // Runs only when no moving-atom mask is set, updating every coordinate the same way.
            for (int i = 0; movingAtoms == null && i < atomcount * 3; i++) {
                if (movingAtoms != null){
                    if (movingAtoms.get(i/3)) {
                        coords[i] = coords[i] + velocities[i] * dt + acceleration[i] * dt*dt / 2.0;
                        velocities[i] = velocities[i] + acceleration[i] * dt / 2.0;
                    }
                } else {
                    coords[i] = coords[i] + velocities[i] * dt + acceleration[i] * dt*dt / 2.0;
                    velocities[i] = velocities[i] + acceleration[i] * dt / 2.0;
                }
            }




            // Copies the drifted coordinates into the molecule and, when verbose, appends it as a
            // frame to traj.sdf through a writer created on first use; any exception here is
            // discarded so the step continues.
            try {
                ConformerEquivalenceUtils.setMolCoordinates(mdmol, coords);
                if (getVerbose() > 0){
                    if (me ==  null) me = new MolExporter("traj.sdf", "sdf");
                    me.write(mdmol);
                }
            } catch (Exception e) {
            }


            NaNCheck(acceleration);
            NaNCheck(velocities);
            NaNCheck(coords);
            NaNCheck(grad);


            // The timer covers only the force-field evaluation of energy and gradient at the new
            // coordinates; a NaN energy aborts the step with an exception.
            mdStopper.start();


            ff.setCrd(coords);
            grad = ff.getForceFieldGradient();
            potenergy = ff.getEnergy();
            if (Double.isNaN(potenergy)) {
                System.err.println("Potenergy is NaN.");
                throw new UnsupportedOperationException("Potenergy is NaN");
            }
            NaNCheck(grad);

            JLinAlg.VectCopy(grad);


            mdStopper.stop();

            // With a step shorter than 2.5 fs, the gradient is split into the part returned by
            // icp.projectVelocities and the remainder, then recombined into grad with accelScale
            // as the weight.
            if (accelScale != 1.0){
                System.err.println("Scaling constrained gradient by " + accelScale);

                double[] constrainedGrad = null;
                try {
                    constrainedGrad = icp.projectVelocities(grad);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                double[] unconstrainedGrad = JLinAlg.vectSubtract(grad, constrainedGrad);
                JLinAlg.VectScaleAndAdd(unconstrainedGrad, accelScale, constrainedGrad, grad);

            }

            //   Kinetic energies
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature before projection: " + tt.getTemperature(velocities));
            }


            //   Velocity projection -> momenta removal
            NaNCheck(velocities);
            // The projection may return a new array, which is why the copy back into velocities
            // below checks identity first.
            double[] newvelocities = getProjectedVelocities(velocities);
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after projection: " + tt.getTemperature(newvelocities));
            }
            NaNCheck(newvelocities);
            NaNCheck(velocities);


            //   Temperature scaling
            if (settings.getThermostat() != 0) {
                if (getDegreesOfFreedom() <= 0) {
                    System.err.println("Internal error (" + getDegreesOfFreedom() + "), still overcooling. IC cooling is set to " + settings.isCoolInternals());
                }
                tt.scaleTemperature(newvelocities, getDegreesOfFreedom());
                NaNCheck(newvelocities);
            } else {
                if (newvelocities != velocities) JLinAlg.VectCopy(newvelocities, velocities);
            }
            NaNCheck(velocities);

            if (((Debug.debuglevel & 2) > 0) || getVerbose() > 0) {
                Debug.debugstream.println("Temperature after termostate: " + tt.getTemperature(velocities));
            }
            NaNCheck(velocities);

            // Optional drag: Sc is the atom's speed times the resistance coefficient, and the
            // atom's velocity weighted by Sc is combined into its gradient, so faster atoms get a
            // larger term. Example: speed 0.05 with coefficient 2 gives Sc = 0.1.
            if (settings.isResistance()) {
                for (int i = 0; i < atomcount; i++) {
                    double v2 = Math.sqrt(JLinAlg.VDot(3, velocities, i * 3, velocities, i * 3));
                    double Sc = v2 * settings.getResistanceCoefficient();
                    JLinAlg.VectScaleAndAdd(3, grad, i * 3, Sc, velocities, i * 3, grad, i * 3);

                }
            }
            NaNCheck(velocities);
            NaNCheck(grad);

            JLinAlg.VectCopy(velocities);

            // Second half: the new acceleration is -0.00041868 times the gradient divided by
            // atomic mass, then velocities get another a·dt/2 kick; this acceleration is kept for
            // the next step's drift.
            for (int i = 0; i < atomcount; i++) {

            MolAtom matom =mdmol.getAtom(i);
            double matommass = matom.getMass();
            // A zero mass is only reported; the division below still runs with it.
            if (matommass==0) {
                System.err.println("Atomic mass for atom #"+i+" is zero");
            }

            // This kick also applies to fixed atoms, whose velocities are zeroed again at the
            // start of the next step.
            for (int j = 0; j < 3; j++) {
                        acceleration[i * 3 + j] = -0.00041868 * grad[i * 3 + j] / matommass;
                        velocities[i * 3 + j] = velocities[i * 3 + j] + acceleration[i * 3 + j] * dt / 2.0;
            }
            }

            NaNCheck(velocities);

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");

                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + acceleration[i * 3] + "\t" + acceleration[i * 3 + 1] + "\t" + acceleration[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
            }

            NaNCheck(velocities);

            if (getStepMonitor() != null) getStepMonitor().stop();

            stepCount++;


            if (getVerbose() > 0){
                System.err.println("Step count: " + stepCount + ": " + getPotentialEnergy());
            }

            return null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Each call returns a new iterator, but all of them act on this integrator's shared arrays and
     * step count.
     */
    @Override
    public Iterator Update()  {
        return new UpdateData();
    }


    /**
     * Internal coordinates go to the projection before the base class builds starting velocities;
     * the result is then projected and temperature-scaled as in every step.
     */
    @Override
    public void setInitialVelocities() throws MDException {
        if (icp !=null) {
            icp.setcIcs(getIcs());
        }
        super.setInitialVelocities();

        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println("Input:");
            Debug.debugstream.println("Step time: " + dt + " fs");
            Debug.debugstream.println();
            Debug.debugstream.println("Coordinates (x y z) Angstrom");
            for (int i = 0; i < atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                Debug.debugstream.println(i + ".\t" + matommass + "\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
            }
            Debug.debugstream.println();
            Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
            for (int i = 0; i < atomcount; i++) {
                Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
            }
            Debug.debugstream.println();
        }



        // projection and thermostat is called even for starting velocities
        double[] newvelocities =  getProjectedVelocities(velocities);
        // If projection leaves no degrees of freedom, selective internal-coordinate cooling is
        // turned off and the projection is repeated before scaling.
        if ((getDegreesOfFreedom()<=0)) {
            settings.setCoolInternals(false);
            newvelocities = getProjectedVelocities(velocities);
            Debug.debugstream.println("Due to overcooling, turn off selective cooling.");
            System.err.println("No conformational flexibility, turn off cooling.");
        }

        tt.scaleTemperature(newvelocities, getDegreesOfFreedom());

        getKineticEnergy(newvelocities);

        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println();
            Debug.debugstream.println("Projected velocities (x y z) Angstrom/femtosecond");
            for (int i = 0; i < atomcount; i++) {
                Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
            }
            Debug.debugstream.println();
        }
    }

    /**
     * Throws UnsupportedOperationException after printing the array when U.isDoubleOK rejects it,
     * so a normal return always yields false.
     */
    public static boolean NaNCheck(double[] values) {
        boolean nan = ! U.isDoubleOK(values);
        if (nan) {
            ErrPrint.errPrint("Nan found:",values);

            throw new UnsupportedOperationException("NaN");
        }
        return nan;
    }

    /**
     * A null mask means every atom moves; a set bit marks atom i as moving, and other atoms stay
     * fixed in next().
     */
    public BitSet getMovingAtoms() {
        return movingAtoms;
    }

    public void setMovingAtoms(BitSet movingAtoms) {
        this.movingAtoms = movingAtoms;
    }
}
