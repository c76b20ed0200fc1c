/*
 * Holds the state for a molecular dynamics run on one molecule: flat coordinate and velocity
 * arrays laid out as x, y, z per atom, a thermostat sharing the velocity array, and an
 * internal-coordinate projector created on first use. Coordinates enter through the constructor or
 * setCoordinates and are written back to a molecule with storeCoordinates. setVelocities may pass
 * new velocities through getProjectedVelocities, which removes internal and/or rigid-body motion
 * as the settings ask, restores the original kinetic energy and records the degrees of freedom
 * that the temperature methods then use. The static helpers move arrays between the full atom set
 * and a moving-atom subset.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class MDTools {
    protected MDSettings settings = null;

    protected Molecule mdmol;
    int atomcount;
    /**
     * Atom i occupies indices 3i, 3i+1 and 3i+2; getCoordinates hands out this array itself, so
     * caller writes change the state directly.
     */
    final double[] coords;  // The current coordinate set
    /**
     * Final, and the same array is given to the thermostat at construction, so setVelocities
     * copies into it rather than replacing it.
     */
    final double[] velocities; // The velocities. Only CARTESIANS.

    /**
     * Created in the constructor and used for temperature, kinetic energy and scaling with the
     * current degrees of freedom.
     */
    OldThermostat tt = null;

    /**
     * Built lazily on the first internal projection and then reused, so the monitors and naturals
     * flag passed at creation are not refreshed later.
     */
    protected InternalCoordinateProjection icp = null;

    private InternalCoordinateSystem ics = null;
    protected boolean useMassWeightedBMatrix = true;
    protected JLinAlg.Matrix matrixB = null;
    protected JLinAlg.Matrix massWeightedBMatrix = null;
    protected InternalCoordinate.BMatrixLine[] bMat = null;
    /**
     * Two rows of atom indices pairing each atom with itself; built once in getProjectedVelocities
     * for the quaternion fit.
     */
    protected int[][] qfitpairs = null;
    protected double dt = 1.0;
    protected Stopper bMatStopper = null;
    protected Stopper mdStopper = null;
    protected Stopper projectionStopper = null;
    /**
     * Starts at 3N and is overwritten by each getProjectedVelocities call, so temperatures depend
     * on whether a projection has run.
     */
    private int degreesOfFreedom = 0;
    private Monitor stepMonitor = null;
    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;
    private int verbose = 0;

    /**
     * Parsed once from the molecule's MOVING_ATOMS property; when set, the degree-of-freedom count
     * is based on its cardinality instead of the atom count.
     */
    protected BitSet movingAtoms = null;

    public MDTools(MDSettings settings, Molecule mdmol) throws MDException {
        this.settings = settings;

        // Rejecting empty molecules keeps atomcount positive, which centerCoordinates relies on
        // when dividing by it.
        if (mdmol == null || mdmol.isEmpty()) {
            throw new MDException("Molecule is empty.");
        }

        this.mdmol = mdmol;
        this.atomcount = mdmol.getAtomCount();
        setDegreesOfFreedom(atomcount * 3);
        this.coords = new double[atomcount * 3];
        this.velocities = new double[atomcount * 3];

        for (int i = 0; i < atomcount; i++) {
            MolAtom matom = mdmol.getAtom(i);
            // A zero mass is refused because the projection divides velocities by mass.
            if (matom.getMass() == 0.0) {
                throw new MDException("Molecule is not valid. Atommass can't be zero!");
            }
            coords[3 * i] = matom.getX();
            coords[3 * i + 1] = matom.getY();
            coords[3 * i + 2] = matom.getZ();
        }

        if (mdmol.getProperty("MOVING_ATOMS") != null) {
            movingAtoms = StringConversionUtility.bitSetFromString(mdmol.getProperty("MOVING_ATOMS"));
        }

        for (int i = 0; i < velocities.length; i++) {
            velocities[i] = 0.0; // set 0
        }

        // The thermostat receives the velocity array, so both objects see every later change to
        // it.
        tt = new OldThermostat(settings, this.mdmol, velocities);

        mdStopper = new Stopper(false, "MD Stopper");
        bMatStopper = new Stopper(false, "BMat Stopper");
        projectionStopper = new Stopper(false, "Projection Stopper");
    }


    /**
     * Updates both the molecule atoms and coords; when MOVING_ATOMS is present only atoms whose
     * bit is set change, and fixed atoms keep their old positions even if newcoords differs there.
     */
    public void setCoordinates(double[] newcoords) throws MDException {
        if (newcoords == null) {
            throw new MDException("New coordinate array is null.");
        }
        if (coords.length != newcoords.length) {
            throw new MDException("New coordinate array dimension is incompatible with the current molecule.");
        }
        // The property is parsed again on every call, so a property changed after construction
        // takes effect here but not in the movingAtoms field.
        String maStr = mdmol.getProperty("MOVING_ATOMS");
        BitSet ma = null;
        if (maStr != null) {
            ma = StringConversionUtility.bitSetFromString(maStr);
        }
        for (int i = 0; i < atomcount; i++) {
            MolAtom matom;
            if (ma != null) {
                if (ma.get(i)) {
                    matom = mdmol.getAtom(i);
                    matom.setXYZ(newcoords[i * 3], newcoords[i * 3 + 1], newcoords[i * 3 + 2]);
                    coords[i * 3] = newcoords[i * 3];
                    coords[i * 3 + 1] = newcoords[i * 3 + 1];
                    coords[i * 3 + 2] = newcoords[i * 3 + 2];
                }
            } else {
                matom = mdmol.getAtom(i);
                matom.setXYZ(newcoords[i * 3], newcoords[i * 3 + 1], newcoords[i * 3 + 2]);
                coords[i * 3] = newcoords[i * 3];
                coords[i * 3 + 1] = newcoords[i * 3 + 1];
                coords[i * 3 + 2] = newcoords[i * 3 + 2];
            }
        }
    }

    /**
     * Writes d into another molecule's atoms, honouring that molecule's own MOVING_ATOMS property;
     * coords and this object's molecule are left untouched.
     */
    public void storeCoordinates(Molecule m, double[] d) throws MDException {
        if (d == null) {
            throw new MDException("New coordinate array is null.");
        }
        if (m == null) {
            throw new MDException("Molecule parameter is null.");
        }
        if (m.getAtomCount() * 3 != d.length) {
            throw new MDException("New coordinate array dimension is incompatible with the parameter molecule.");
        }

        String maStr = m.getProperty("MOVING_ATOMS");
        BitSet ma = null;
        if (maStr != null) {
            ma = StringConversionUtility.bitSetFromString(maStr);
        }
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            if (ma != null) {
                if (ma.get(i)) {
                    m.getAtom(i).setXYZ(d[3 * i], d[3 * i + 1], d[3 * i + 2]);
                }
            } else {
                m.getAtom(i).setXYZ(d[3 * i], d[3 * i + 1], d[3 * i + 2]);
            }
        }

    }


    /**
     * Subtracts the unweighted centroid from coords only; the molecule's atoms are not moved.
     * Example: two atoms at x = 0 and x = 2 give an average of 1 and end at -1 and 1.
     */
    public void centerCoordinates() {
        double avgx, avgy, avgz;

        if (coords != null && coords.length != 0) {
            avgx = avgy = avgz = 0.0;
            for (int i = 0; i < atomcount; i++) {
                avgx += coords[i * 3];
                avgy += coords[i * 3 + 1];
                avgz += coords[i * 3 + 2];
            }
            avgx /= (double) atomcount;
            avgy /= (double) atomcount;
            avgz /= (double) atomcount;
            for (int i = 0; i < atomcount; i++) {
                coords[i * 3] -= avgx;
                coords[i * 3 + 1] -= avgy;
                coords[i * 3 + 2] -= avgz;
            }
        }
    }

    /**
     * Rejects null or wrong-length input, optionally projects it, copies the result into the
     * shared velocity array and then lets the thermostat rescale it.
     */
    public void setVelocities(double[] newvelocities) throws MDException {
        if (newvelocities == null) {
            throw new MDException("Velocity array is null.");
        }
        ErrPrint.errPrint("velo", newvelocities);
        if (velocities.length != newvelocities.length) {
            throw new MDException("New velocity array dimension is incompatible.");
        }
        double[] tmpVelocities = newvelocities;
        if (settings.isCoolInternals() || settings.isCoolTranslationRotation()) {
            tmpVelocities = getProjectedVelocities(newvelocities);
        }
        System.arraycopy(tmpVelocities, 0, velocities, 0, atomcount * 3);

        // Scaling is skipped for a near-zero velocity vector, since there is no temperature to
        // rescale from.
        if (settings.getThermostat() > 0 && JLinAlg.VLength(velocities) > 1E-8) {
            tt.scaleTemperature(velocities, getDegreesOfFreedom());
        }
        ErrPrint.errPrint("velo", velocities);
    }


    /**
     * Delegates to the thermostat, which writes into the shared velocity array.
     */
    public void setInitialVelocities() throws MDException {
        tt.setInitialVelocities();
    }

    public double getRealTemperature() {
        return tt.getRealTemperature(velocities, getDegreesOfFreedom());
    }

    public double getTemperature() {
        return getRealTemperature();
    }

    /**
     *
     * A method that removes the translational/rotational and internal degrees of
     * freedom according to the settings.
     *
     * It is valid only when the current velocities correspond to the current
     * coordinate values! (After MD step, or after initial velocity set)
     *
     * This is the place where the degrees of freedom are set! (throuh the calls to icp.getProjectionRank())
     *
     * @param velocities input velocities that are to be projected.
     */

    protected double[] getProjectedVelocities(double[] velocities) {
        // The degree-of-freedom count starts at 3N - 6 and the empty loop raises it to a floor: N
        // = 1 gives -3, raised to 3; N = 2 gives 0, raised to 1; N = 3 gives 3, unchanged because
        // every N of 3 or more already meets the floor of 1.
        int i, j;
        int nDeg = atomcount * 3 - 6;
        int nDeg0 = 1; // what it should be if everything works okay!
        switch (atomcount) {
            case 2:
                nDeg0 = 1;
                break;
            case 1:
                nDeg0 = 3;
                break;
            default:
                nDeg0 = 1;
        }
        // raise nDeg to at least nDeg0
        for (; nDeg < nDeg0; nDeg++) {
        }
        // Kinetic energy before any projection; the final rescale restores this value.
        double origEKin = getKineticEnergy(velocities);

        boolean internalProjection = settings.isCoolInternals();
        boolean translationRotationProjection = settings.isCoolTranslationRotation();

        // With neither removal requested the input array itself is returned, not a copy, after the
        // degree-of-freedom count is stored.
        if (!internalProjection && !translationRotationProjection)     // no projection
        {
            setDegreesOfFreedom(nDeg);    // in this order!
            return velocities; // Do not touch it, it's correct

        }
        double[] newvelocities = null;
        if ((Debug.debuglevel & 2) > 0)
            Debug.debugstream.println("Temperature at entering projection: " + tt.getTemperature(velocities));

        if (qfitpairs == null) {
            qfitpairs = new int[2][atomcount];    // dummy for retaining original coordinates
            for (i = 0; i < atomcount; i++) {
                qfitpairs[0][i] = i;
                qfitpairs[1][i] = i;
            }
        }

        internalProjection = settings.isCoolInternals();
        if (internalProjection) // Translation rotation removal comes below!
        {

            // Projector creation and monitor wiring happen only here, on the first internal
            // projection.
            if (icp == null) {     // starting run
                icp = new InternalCoordinateProjection(mdmol);
                icp.setAnalyticMonitor(analyticMonitor);
                icp.setNumericMonitor(numericMonitor);
                icp.setVerbose(getVerbose());
                icp.setNaturals(settings.isNaturals());
            }

            icp.setFailedInit(settings.isFailedInit());
            icp.setVerbose(getVerbose());


            bMatStopper.start();
            // matrixB is left null, so the loops below that build massWeightedBMatrix do not run
            // and only the per-atom mass vector is used.
            matrixB = null;
            bMatStopper.stop();

            projectionStopper.start();
            if (useMassWeightedBMatrix) {
                if (matrixB != null)
                    massWeightedBMatrix = new JLinAlg.Matrix(matrixB.nRows, matrixB.nCols);
                double[] mVec = new double[velocities.length];

                // In this branch mVec holds inverse masses, so dividing by it multiplies each
                // velocity by its atom's mass; example: mass 12 and velocity 0.5 give 6 before
                // projection and 0.5 times the projected component's scale after multiplying back.
                for (i = 0; i < mdmol.getAtomCount(); i++) {
                    for (j = 0; j < 3; j++)
                        mVec[i * 3 + j] = 1 / mdmol.getAtom(i).getMass();
                }

                // B = S^(-1)*M^(-1)*C

                if (matrixB != null) {
                    for (i = 0; i < matrixB.nRows; i++) {
                        int rShft = matrixB.rowIndex(i);
                        int lShft = massWeightedBMatrix.rowIndex(i);
                        for (j = 0; j < mVec.length; j++)
                            massWeightedBMatrix.aVec[lShft + j] = matrixB.aVec[rShft + j] * mVec[j];
                    }
                }
                newvelocities = JLinAlg.VectCopy(velocities, newvelocities); // Contravariant (inverse mass-weighted)
                for (i = 0; i < newvelocities.length; i++)
                    newvelocities[i] /= mVec[i];
                // A projection failure here is rethrown as IllegalStateException, whereas the
                // other branch prints it and continues.
                try {
                    newvelocities = icp.projectVelocities(newvelocities);
                } catch (Exception e) {
                    throw new IllegalStateException("Velocity projection failed.", e);
                }
                for (i = 0; i < newvelocities.length; i++)
                    newvelocities[i] *= mVec[i];
            } else {
                try {

                    // P = C*(C^-1)

                    // PV = C*(C^-1)*MV = C*MV' = C*(C^T)*S^(-1)*MV

                    double[] mVec = new double[velocities.length];
                    // Here mVec holds plain masses: velocities are multiplied by mass before
                    // projection and divided by it afterwards.
                    for (i = 0; i < mdmol.getAtomCount(); i++) {
                        for (j = 0; j < 3; j++)
                            mVec[i * 3 + j] = mdmol.getAtom(i).getMass();
                    }

                    newvelocities = JLinAlg.VectCopy(velocities, newvelocities); // covariant(mass-weighted)
                    for (i = 0; i < newvelocities.length; i++)
                        newvelocities[i] *= mVec[i];
                    try {
                        newvelocities = icp.projectVelocities(newvelocities);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (i = 0; i < newvelocities.length; i++)
                        newvelocities[i] /= mVec[i];
                    nDeg -= icp.getProjectionRank();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            projectionStopper.stop();


            if ((Debug.debuglevel & 2) > 0)
                Debug.debugstream.println("Temperature of internal projection: " + tt.getTemperature(newvelocities));

            // Now we have a vector which does not belong to the null space of matrixB.
            // Therefore, it should be subtracted from the original velocities vector, which is given as
            // a whole in the Cartesian space


            // In fact, PV = (I - C*S^-1*M^(-1)*C*(C^-1))V = MV' - PV = V - MV/Vscal - PV
            // Vscal is the scaling factor for both mass-weighted and inverse-mass weighted versions.

            for (i = 0; i < atomcount * 3; i++) {
                // The projector's result is treated as the unwanted component, so the kept
                // velocity is the original minus it, component by component.
                newvelocities[i] = velocities[i] - newvelocities[i];
            }

            if ((Debug.debuglevel & 2) > 0)
                Debug.debugstream.println("Temperature after removal projection: " + tt.getTemperature(newvelocities));
            // With moving atoms the count restarts at three per moving atom before the projection
            // rank is subtracted.
            if (movingAtoms != null) {
                nDeg = movingAtoms.cardinality() * 3;
            }
            nDeg -= icp.getProjectionRank();
            if (movingAtoms != null) {
                // Adds 6 until the count is positive; example: 2 moving atoms and rank 8 give 6 -
                // 8 = -2, raised to 4.
                for (; nDeg <= 0; nDeg += 6) ;    // cardinality is supposed to be > 2!
            }

            setDegreesOfFreedom(nDeg);
            // Only reachable without moving atoms, since the loop above already forces a positive
            // count in that case.
            if (nDeg <= 0) {
                throw new UnsupportedOperationException("No degrees of freedom...");
            }
            // Internal projection alone recentres coords and returns here, skipping the rigid-body
            // fit and the kinetic energy rescale.
            if (translationRotationProjection == false) {
                centerCoordinates();
                return newvelocities;        // nothing more happens at this phase
            }
            // else if both internal projection and tr/rot removal is set, then at this point this step should also be performed
        }

        // else if only translationRotationProjection

        if (newvelocities == null)
            newvelocities = JLinAlg.VectCopy(velocities);

        // Each atom is moved one step of length dt along its velocity; the displaced positions are
        // fitted back onto the current ones so the fit's offset reveals the rigid-body part of the
        // motion.
        dt = settings.getStepSize();
        double[][] refcoords = new double[atomcount][3];
        double[][] newcoords = new double[atomcount][3];    // new xyz after application of newvelocities
        double[][] fitcoords = new double[atomcount][3];    // Used for the fitted coordinates

        for (i = 0; i < atomcount; i++) {
            refcoords[i][0] = coords[i * 3];
            refcoords[i][1] = coords[i * 3 + 1];
            refcoords[i][2] = coords[i * 3 + 2];

            newcoords[i][0] = refcoords[i][0] + (newvelocities[i * 3]) * dt;
            newcoords[i][1] = refcoords[i][1] + (newvelocities[i * 3 + 1]) * dt;
            newcoords[i][2] = refcoords[i][2] + (newvelocities[i * 3 + 2]) * dt;

            fitcoords[i][0] = newcoords[i][0];
            fitcoords[i][1] = newcoords[i][1];
            fitcoords[i][2] = newcoords[i][2];
        }

        JQuatFit qfr = new JQuatFit(refcoords);


        // Fit weights are squared atomic masses; example: a mass of 12 gives a weight of 144.
        double[] mWeight = new double[mdmol.getAtomCount()];
        for (i = 0; i < mWeight.length; i++) {
            mWeight[i] = mdmol.getAtom(i).getMass();
            mWeight[i] = mWeight[i] * mWeight[i];
        }
        // The check reads the molecule property, not the movingAtoms field, so with any
        // moving-atom subset no rigid-body motion is removed.
        if (mdmol.getProperty("MOVING_ATOMS") == null) {    // don't quatfit if not all atoms move!

            qfr.quatfit(fitcoords, mWeight, qfitpairs);

            double[][] transvelo = new double[atomcount][3];

            for (i = 0; i < atomcount; i++) {
                // Each atom's offset between displaced and fitted positions, divided by dt, is
                // subtracted from its velocity as translation plus rotation.
                transvelo[i][0] = (newcoords[i][0] - fitcoords[i][0]) / dt;
                transvelo[i][1] = (newcoords[i][1] - fitcoords[i][1]) / dt;
                transvelo[i][2] = (newcoords[i][2] - fitcoords[i][2]) / dt;

                newvelocities[i * 3] -= transvelo[i][0];
                newvelocities[i * 3 + 1] -= transvelo[i][1];
                newvelocities[i * 3 + 2] -= transvelo[i][2];
            }
        }

        if ((Debug.debuglevel & 2) > 0)
            Debug.debugstream.println("Temperature after tr-rot removal: " + tt.getTemperature(newvelocities));
        // In the rigid-body-only path the count kept is the clamped 3N - 6 from the start of the
        // method.
        setDegreesOfFreedom(nDeg);
        double newEKin = getKineticEnergy(newvelocities);
        // The square root restores the starting kinetic energy; example: 10 before and 2.5 after
        // gives a scale of 2. When nothing is left the scale stays 1 to avoid dividing by zero.
        double scale = newEKin > 0.0 ? Math.sqrt(origEKin / newEKin) : 1.0;
        JLinAlg.VectScale(newvelocities, scale, newvelocities);
        newEKin = getKineticEnergy(newvelocities);

        return newvelocities;
    }


    public double[] getCoordinates() {
        return coords;
    }

    public double[] getVelocities() {
        return this.velocities;
    }

    public double getKineticEnergy() {
        return tt.getKineticEnergy();
    }

    public double getKineticEnergy(double[] velocities) {
        return tt.getKineticEnergy(velocities);
    }


    /**
     * Returns the Euclidean norm of each x, y, z triple, for example (3, 4, 0) gives 5; trailing
     * values beyond a multiple of three are ignored.
     */
    public double[] getAtomicValues(double[] val3D) {
        double[] av = new double[val3D.length / 3];
        for (int i = 0; i < av.length; i++) {
            double s2 = 0;
            for (int j = 0; j < 3; j++)
                s2 += val3D[i * 3 + j] * val3D[i * 3 + j];
            av[i] = Math.sqrt(s2);
        }
        return av;
    }

    public long getProjectionTime() {
        return projectionStopper.getElapsedTime();
    }

    public long getBMatrixTime() {
        return bMatStopper.getElapsedTime();
    }

    public long getMdTime() {
        return mdStopper.getElapsedTime();
    }


    /**
     * Set only by the constructor and by getProjectedVelocities; the thermostat's temperature
     * calls read it through this getter.
     */
    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    private void setDegreesOfFreedom(int degreesOfFreedom) {
        this.degreesOfFreedom = degreesOfFreedom;
    }

    public Monitor getStepMonitor() {
        return stepMonitor;
    }

    public void setStepMonitor(Monitor stepMonitor) {
        this.stepMonitor = stepMonitor;
    }

    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }

    public void setNumericMonitor(MonitorI numericMonitor) {
        this.numericMonitor = numericMonitor;
    }

    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }

    public void setAnalyticMonitor(Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }

    public int getVerbose() {
        return verbose;
    }

    public void setVerbose(int verbose) {
        this.verbose = verbose;
    }


    /**
     * Lists the set bits in ascending order, for example bits 1 and 4 give [1, 4]; a null set
     * yields null, which the other helpers read as all atoms active.
     */
    public static int[] getActiveAtomsIntArray(BitSet movingAtoms) {
        if (movingAtoms == null)
            return null;
        int[] activeAtoms = new int[movingAtoms.cardinality()];
        int ib = 0;
        for (int i = 0; i < activeAtoms.length; i++) {
            activeAtoms[i] = movingAtoms.nextSetBit(ib);
            ib = activeAtoms[i] + 1;
        }
        return activeAtoms;
    }

    /**
     * Zeroes gradient first, so atoms not listed end with zero components, then scatters each
     * active triple to its atom's slot.
     */
    public static double[] getExpandedGradient(double[] activeGradient, int[] activeAtoms, double[] gradient) {
        JLinAlg.VectClear(gradient);
        if (activeAtoms == null) {
            // Without an active list a same-length input is copied into gradient, otherwise
            // activeGradient itself is returned, so callers must use the return value rather than
            // the passed array.
            if (activeGradient.length == gradient.length)
                JLinAlg.VectCopy(activeGradient, gradient);
            else
                gradient = activeGradient;
            return gradient;
        }
        for (int i = 0; i < activeAtoms.length; i++) {
            gradient[activeAtoms[i] * 3] = activeGradient[i * 3];
            gradient[activeAtoms[i] * 3 + 1] = activeGradient[i * 3 + 1];
            gradient[activeAtoms[i] * 3 + 2] = activeGradient[i * 3 + 2];
        }
        return gradient;
    }


    /**
     * Gathers the triples of the listed atoms in list order; for activeAtoms [2] the result is
     * coord[6], coord[7] and coord[8]. A null list returns coord itself, not a copy.
     */
    public static double[] getActiveCoordinates(double[] coord, int[] activeAtoms) {
        double[] activeCoord = null;
        if (activeAtoms == null)
            activeCoord = coord;
        else {
            activeCoord = new double[activeAtoms.length * 3];
            for (int i = 0, j = 0; i < activeAtoms.length; i++, j++) {
                activeCoord[j * 3] = coord[activeAtoms[i] * 3];
                activeCoord[j * 3 + 1] = coord[activeAtoms[i] * 3 + 1];
                activeCoord[j * 3 + 2] = coord[activeAtoms[i] * 3 + 2];
            }
        }
        return activeCoord;
    }


    /**
     * Takes the projector's coordinate system the first time it is asked for after the projector
     * exists, and caches it.
     */
    public InternalCoordinateSystem getIcs() {
        if (ics == null && icp != null)
            ics = icp.getcIcs();
        return ics;
    }

    /**
     * Passes the system on to the projector when one exists; a projector created later does not
     * receive it from here.
     */
    public void setIcs(InternalCoordinateSystem ics) {

        if (icp != null)
            icp.setcIcs(ics);
        this.ics = ics;
    }

}
