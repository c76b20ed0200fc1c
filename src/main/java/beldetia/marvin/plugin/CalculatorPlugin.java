package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

/**
 * Base of the calculator plugins: takes the parameters and the input molecule, runs the calculation
 * and answers its results.
 */
public abstract class CalculatorPlugin {

    protected Properties params = new Properties();
    protected Molecule mol;
    protected MProgressMonitor progressMonitor;
    protected String licenseEnvironment = "";
    protected boolean ok;

    /** @return the product name the licence is checked for */
    public abstract String getProductName();

    /** Runs the calculation on the molecule set; returns whether it gave a result. */
    public abstract boolean run() throws PluginException;

    /** @return the result of the given type ("acidic", ...) at the given index */
    public abstract Object getResult(String type, String index) throws PluginException;

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public void setParameters(Properties params) throws PluginException {
        // This replaces the whole set rather than merging. Missing keys fall back to each reader's
        // default, for example precision 2.
        this.params = params;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }

    /** @return false: the molecule is split into fragments, each calculated alone */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /** Throws if the molecule cannot be calculated; plugins with restrictions override it. */
    public void checkMolecule(Molecule m) throws PluginException {
        // An empty molecule is treated the same as no molecule.
        if (m == null || m.getAtomCount() == 0) {
            throw new PluginException("No input molecule.");
        }
    }

    /**
     * Sets the input molecule.
     * @param copy whether the plugin works on a copy of the molecule
     * @param standardized whether the molecule is standardized already (this plugin set takes it as it is)
     */
    public void setMolecule(Molecule m, boolean copy, boolean standardized) throws PluginException {
        // Without copy, the plugin works on the caller's molecule itself. ok is reset so isOK
        // stays false until a run sets it.
        mol = copy ? m.cloneMolecule() : m;
        ok = false;
    }

    /** @return whether the last run gave a result */
    public boolean isOK() {
        return ok;
    }

    /** Formats a value with the "precision" parameter's number of decimals (2 by default). */
    public String format(double value) {
        // The value must be integer text, or parsing throws. For example, 3 gives "0.000", and
        // 1.23456 formats as "1.235". Zero or negative gives whole numbers.
        int precision = Integer.parseInt(params.getProperty("precision", "2"));
        DecimalFormat df = new DecimalFormat(precision > 0 ? "0." + "0".repeat(precision) : "0",
                DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value);
    }
}
