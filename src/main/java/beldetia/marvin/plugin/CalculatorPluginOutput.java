package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Text output of a calculator plugin: a header and one row per molecule, fields split by the separator.
 */
public abstract class CalculatorPluginOutput {

    protected Properties params = new Properties();
    /**
     * Fields of a row are tab-separated unless a subclass sets another separator.
     */
    protected String separator = "\t";
    /**
     * Set by PluginFactory.getOutput to the plugin whose results this output writes.
     */
    protected CalculatorPlugin plugin;

    /** Chooses the result types to write, e.g. "acidic", "basic". */
    public abstract void setOutputParameters(Object[] types) throws PluginException;

    public abstract String getHeader();

    /** @return the row of the plugin's last run on the molecule */
    public abstract String getResult(Molecule target) throws PluginException;

    /**
     * Replaces the whole parameter set; the given object is kept, not merged.
     */
    public void setParameters(Properties params) {
        this.params = params;
    }
}
