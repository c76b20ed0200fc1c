/*
 * Provides energies and gradients for a molecule by running the external g09 program instead of
 * evaluating terms in-process. Coordinates passed to setVariables only mark a calculation as
 * needed. The first later call to getEnergy or getFunctionGradient writes them into the molecule,
 * exports a .gjf job, runs g09 and waits, then imports the .log output for gradient, geometry and
 * energy. A failed run or read is retried once before a GaussianException is thrown. init must
 * come first, since it sizes the coordinate and gradient arrays from the atom count.
 */
package beldetia.marvin.modelling.qm;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GaussianForceField implements ForceField
{
    /**
     * Unchecked, so it can pass out of getEnergy and getFunctionGradient, which declare no checked
     * exceptions.
     */
    public class GaussianException extends RuntimeException
    {

        public GaussianException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Null until init succeeds with a molecule; isInit tests exactly this.
     */
    private Molecule mol = null;
    /**
     * Flat x, y, z triples, so atom i uses indices 3i to 3i+2; length is three times the atom
     * count.
     */
    private double[] gradient;
    private double[] coordinates;
    /**
     * When null, isCancelled reports false.
     */
    SimpleCanceller canceller = null;
    /**
     * Set by init and setVariables, and cleared only after a successful calc, so a failed run is
     * attempted again on the next request.
     */
    private boolean calcNeeded;
    private double energy;
    /**
     * Counts g09 launches that returned without exception; createGjfFile uses it for Guess=Read
     * and for numbered file names.
     */
    private int runCount;
    Logger log = Logger.getLogger(GaussianForceField.class.getName());

    @Override
    public boolean isCancelled()
    {
        if (canceller == null)
        {
            return false;
        }
        else
        {
            return canceller.isCancelled();
        }
    }

    @Override
    public double[] getVariables()
    {
        // Returns a copy, so callers cannot alter the stored coordinates.
        return Arrays.copyOf(coordinates, coordinates.length);
    }

    @Override
    public double getFunctionValue()
    {
        return getEnergy();
    }

    private void calc()
    {
        if (!calcNeeded)
        {
            return;
        }
        // Must precede the run, because createGjfFile exports this.mol and would otherwise write
        // stale geometry.
        copyCoordinatesToMolecule(this.mol);

        runGaussianAndRertyIfFails();

        calcNeeded = false;
    }

    private void runGaussianAndRertyIfFails()
    {
        // The job file is written once; the retry reruns the same file even though runCount has
        // changed.
        final String fname = createGjfFile();
        try
        {
            runGaussian(fname);
            readFile(fname + ".log");
        }
        catch (Exception e)
        {
            // Any exception qualifies, including the IllegalStateException for a missing gradient
            // and a NumberFormatException from the energy.
            log.log(Level.WARNING, "Reading gradient or first gaussian job failed. Retry. reason: ", e);
            try
            {
                runGaussian(fname);
                readFile(fname + ".log");
            }
            catch (Exception e1)
            {
                log.log(Level.SEVERE, "Reading gradient or gaussian job failed AGAIN. Giving up! reason: ", e1);
                throw new GaussianException("Second run of gaussian job failed.", e1);
            }
        }
    }

    private void runGaussian(String gjfFileName)
    {
        try
        {
            final String[] cmdarray = new String[]
                    {"g09", gjfFileName + ".gjf"};
            log.finer("starting gaussian with" + Arrays.toString(cmdarray));
            // The exit code is not checked, so a failed g09 run only shows up when its .log output
            // is read.
            final Process p = Runtime.getRuntime().exec(cmdarray);
            p.waitFor();

        }
        catch (IOException e)
        {
            throw new GaussianException("Error during Gaussian calculation", e);
        }
        catch (InterruptedException e)
        {
            throw new GaussianException("Error during Gaussian calculation", e);
        }
        // Skipped when exec or waitFor throws.
        runCount++;
    }

    private void readFile(String fname)
    {
        log.finer("reading gaussian result from " + fname);
        try
        {
            MolImporter mi = new MolImporter(new File(fname), "gout:g");
            Molecule m = mi.read();
            mi.close();
            // Expected as one x, y, z row per atom, in hartree/bohr.
            double[][] calcedGrad = (double[][]) m.getPropertyObject("Gaussian gradient");
            if (calcedGrad == null)
            {
                throw new IllegalStateException("no gradient in gout, probably error in run");
            }

            // hartree/bohr to kcal/mol/angstrom (627.51 / 0.529)
            final double scale = 1186.219281663516;
            for (int i = 0; i < calcedGrad.length; i++)
            {
                // Each component is negated and scaled, e.g. 0.01 becomes -11.862.
                gradient[3 * i] = -1 * calcedGrad[i][0] * scale;
                gradient[3 * i + 1] = -1 * calcedGrad[i][1] * scale;
                gradient[3 * i + 2] = -1 * calcedGrad[i][2] * scale;
            }
            // Coordinates are replaced by the geometry read from the output and pushed back into
            // this.mol; the output must not list more atoms than the coordinate array holds.
            copyCoordinatesFromMolecule(m);
            copyCoordinatesToMolecule(this.mol);

            // The Energy property arrives as a string in hartree and is converted to kcal/mol,
            // e.g. -1.0 gives -627.51.
            energy = Double.parseDouble((String) m.getPropertyObject("Energy")) * 627.51;

        }
        catch (MolFormatException e)
        {
            throw new GaussianException("Error during reading Gaussian output", e);
        }
        catch (IOException e)
        {
            throw new GaussianException("Error during processing Gaussian results", e);
        }

    }

    private String createGjfFile()
    {
        // Starts from the Gaussian_commandline property, or the default route line when it is
        // absent.
        String command = MPropHandler.convertToString(this.mol.properties(), "Gaussian_commandline");
        if (command == null)
        {
            command = "#p RB3LYP/6-31G(d) Force SCF=XQC";
        }
        if (!command.startsWith("%chk="))
        {
            command = "%chk=tmp\n" + command;
        }
        // True only for the second launch; since the edited command is stored back on the molecule
        // below, the Guess=Read suffix stays in every later job file.
        if (runCount == 1)
        {
            command = command + " Guess=Read ";
        }
        this.mol.setProperty("Gaussian_commandline", command);
        // Plain "tmp" normally, so each run overwrites the last; with FINE logging "tmp0", "tmp1"
        // and so on keep every run's files.
        String fname = "tmp" + (log.isLoggable(Level.FINE) ? runCount : "");
        try
        {
            MolExporter me = new MolExporter(fname + ".gjf", "gjf");
            me.write(this.mol);
            me.close();
        }
        catch (MolExportException e)
        {
            throw new GaussianException("Can't create Gaussian job file: " + fname, e);
        }
        catch (IllegalArgumentException e)
        {
            throw new GaussianException("Can't create Gaussian job file." + fname, e);
        }
        catch (IOException e)
        {
            throw new GaussianException("Can't create Gaussian job file." + fname, e);
        }
        return fname;
    }

    @Override
    public double[] getFunctionGradient()
    {
        // After init calcNeeded is true, so the first call always runs g09.
        if (calcNeeded)
        {
            calc();
        }
        return Arrays.copyOf(this.gradient, this.gradient.length);
    }

    @Override
    public boolean setVariables(double[] variables)
    {
        // Invalid input is rejected without touching calcNeeded or the coordinates; init must have
        // run, or coordinates is null.
        if (variables == null)
        {
            return false;
        }
        if (variables.length != this.coordinates.length)
        {
            return false;
        }
        log.finest("new variables: " + Arrays.toString(variables));
        calcNeeded = true;
        System.arraycopy(variables, 0, this.coordinates, 0, this.coordinates.length);
        return true;
    }

    @Override
    public void print()
    {

    }

    @Override
    public void print(String comment)
    {

    }

    @Override
    public boolean init(Molecule m)
    {
        // Clearing mol makes isInit report false after a failed init.
        if (m == null)
        {
            this.mol = null;
            log.finer("init failed because of null molecule.");
            return false;
        }
        this.mol = m;
        runCount = 0;
        gradient = new double[m.getAtomCount() * 3];
        coordinates = new double[m.getAtomCount() * 3];
        copyCoordinatesFromMolecule(this.mol);
        calcNeeded = true;
        // NaN marks that no energy has been computed yet.
        energy = Double.NaN;
        log.finer("init done.");
        return true;
    }

    private void copyCoordinatesFromMolecule(Molecule m)
    {
        // The loop follows m's atom count, so m must not have more atoms than coordinates covers.
        for (int i = 0; i < m.getAtomCount(); i++)
        {
            this.coordinates[3 * i] = m.getAtom(i).getX();
            this.coordinates[3 * i + 1] = m.getAtom(i).getY();
            this.coordinates[3 * i + 2] = m.getAtom(i).getZ();
        }
    }

    private void copyCoordinatesToMolecule(Molecule m)
    {
        for (int i = 0; i < m.getAtomCount(); i++)
        {
            m.getAtom(i).setX(this.coordinates[3 * i]);
            m.getAtom(i).setY(this.coordinates[3 * i + 1]);
            m.getAtom(i).setZ(this.coordinates[3 * i + 2]);
        }
    }

    @Override
    public boolean isInit()
    {
        return this.mol != null;
    }

    @Override
    public void setCrd(double[] crd)
    {
        // The boolean result of setVariables is discarded, so a rejected array is ignored
        // silently.
        setVariables(crd);
    }

    @Override
    public double getEnergy()
    {
        // Computes lazily, sharing the same cached result as getFunctionGradient.
        if (calcNeeded)
        {
            calc();
        }
        return energy;
    }

    @Override
    public double[] getForceFieldGradient()
    {
        return getFunctionGradient();
    }

    @Override
    public double getEqulibriumBondLength(int atom1, int atom2)
    {
        return 0;
    }

    @Override
    public Molecule getMoleculeWithLastUsedCoordinates()
    {
        // Pushes the current coordinates, which may be newer than those the last energy and
        // gradient were computed for.
        copyCoordinatesToMolecule(this.mol);
        return this.mol;
    }

    @Override
    public double[] getNumericDerivates()
    {
        return null;
    }

    @Override
    public double getScaleForOptimizer()
    {
        return 0;
    }

    @Override
    public void setScaleForOptimizer(double scale)
    {}

    @Override
    public boolean isForceFieldCorrupted()
    {
        return false;
    }

    @Override
    public void clearForceFieldCorrupted()
    {

    }

    @Override
    public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit)
    {
    }

    @Override
    public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit)
    {
    }

    @Override
    public void disableEnergyComponent(BitSet whatToCalc)
    {
    }

    @Override
    public void setCanceller(SimpleCanceller canceller)
    {
        // Only isCancelled reads this; a running g09 job is not stopped by it.
        this.canceller = canceller;
    }
}
