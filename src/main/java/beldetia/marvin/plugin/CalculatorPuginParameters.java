package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.Molecule;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * parameters for the {@link CalculatorPluginRunner}
 *
 */
public class CalculatorPuginParameters {

    private final PluginFactory factory;
    private final MolPanel panel;
    private final int index;
    private final Molecule molecule;
    private final Supplier<Molecule> selectedMolSupplier;
    private final int icell;
    private final String lenv;

    /**
     * constructor
     *
     * @param factory plugin factory
     * @param panel molpanel, where the calculation result should be displayed
     * @param arg array, containing the following arguments:
     *              - String: the key for the plugin factory
     *              - Molecule: the input molecule
     *              - Integer: the cell index for the plugin display
     *              - String: the license environment
     */
    public CalculatorPuginParameters(PluginFactory factory, MolPanel panel, Object arg) {
        this.factory = factory;
        this.panel = panel;
        // arg must be an Object[] of at least three items: factory key String, Molecule and
        // Integer cell index. An optional fourth String holds the license environment and defaults
        // to "". Wrong types throw ClassCastException, and a null cell index throws
        // NullPointerException on unboxing.
        Object[] args = (Object[])arg;
        final String key = (String)args[0];
        this.index = factory.getPluginIndex(key);
        this.icell = (Integer)args[2];
        this.lenv = args.length > 3 ? (String)args[3] : "";
        this.molecule = (Molecule)args[1];
        // The supplier clones the molecule here, so a null molecule fails at construction. The
        // selection is computed from that clone on the first getSelectedMolecule call and then
        // reused.
        this.selectedMolSupplier = Suppliers.memoize(new InputMoleculeSupplier(molecule));
    }

    public PluginFactory getFactory() {
        return factory;
    }

    public MolPanel getPanel() {
        return panel;
    }

    public int getIndex() {
        return index;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * This may throw IllegalArgumentException when a fragment is only partly selected.
     */
    public Molecule getSelectedMolecule() {
        return selectedMolSupplier.get();
    }

    public int getIcell() {
        return icell;
    }

    public String getLenv() {
        return lenv;
    }
}
