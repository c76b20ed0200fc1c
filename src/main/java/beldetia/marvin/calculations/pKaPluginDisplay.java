/*
 * Builds the on-screen result for the pKa calculation. When the plugin is not in microspecies
 * mode, it hands the work to the base display. Otherwise it puts a single result molecule into a
 * ResultView, together with a distribution chart and a text table. The chart is a separately
 * loaded module driven by named modfunc calls. Rows the plugin judges negligible are dropped.
 * Legend entries are either charge labels (overflow calculation) or cleaned-up microspecies
 * molecules. One plugin flag switches every axis unit, title and value between percent and log
 * percent.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class pKaPluginDisplay extends CalculatorPluginDisplay {

    @Override
    public synchronized void setPlugin(CalculatorPlugin plugin) {
        // The base class must store the plugin first, because the cast below reads it back through
        // getPlugin(); model 1 is then forced on every plugin set here.
        super.setPlugin(plugin);
        ((pKaPlugin) getPlugin()).setModel(1);
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        return new MDialogProgressMonitor(parent, "Macro pKa");
    }

    public boolean isMultipleDisplay() {
        // Several molecules can be shown only outside microspecies mode, since getResultComponent
        // throws there when more than one result exists.
        return !((pKaPlugin) getPlugin()).isMsCalc();
    }

    @Override
    public Component getResultComponent() throws PluginException {

        pKaPlugin plugin =  (pKaPlugin) getPlugin();

        if(!plugin.isMsCalc()) {
            return super.getResultComponent();
        }

        // An empty or missing result list yields no component, and more than one throws, because
        // only the first molecule feeds the top viewer.
        if(resultMolList == null || resultMolList.isEmpty()) {
            return null;
        } else if(resultMolList.size() > 1) {
            throw new PluginException("pKa cannot display microspecies data for more molecules.");
        }

        // Only a MolPanel parent is passed on to the view; any other parent type becomes null.
        MolPanel mpan = (parent instanceof MolPanel) ? (MolPanel) parent : null;
        ResultView view = createResultView("pKa", mpan);
        view.setTopMolViewer((Molecule) resultMolList.get(0));
        view.setMenu(new String[]{"pKa Values", "Open Viewer"});

        // If the module fails to load, the view is still built below with just the molecule viewer
        // and menu.
        MarvinModule chart = (MarvinModule) MarvinModule.load("MChart", null);
        if(chart != null) {
            String[] labels = getLabels(plugin.getpHs());

            double[][] distributions  = plugin.getMsDistributions();
            boolean overflowCalc      = plugin.isOverflowCalculation();

            List<double[]> dlist = new ArrayList<>(distributions.length);
            List<Object>  mlist  = new ArrayList<>(distributions.length); // either Molecule or String

            String header = "| pH";
            for(int i=0; i<distributions.length; i++) {
                // dlist and mlist grow together, so each legend entry stays aligned with its row.
                // Example with species 0 and 2 kept and 1 dropped: the non-overflow labels
                // renumber as -1 and -2 via dlist.size() - 1, while the overflow labels still use
                // the original index i to look up the charge.
                if(!plugin.isNegligible(distributions[i])) {
                    dlist.add(distributions[i]);
                    if(overflowCalc) {
                        String label = getLegendLabel(i);
                        mlist.add(label);
                        header += "|" + label;
                    } else {
                        mlist.add(getLegendMolecule(i));
                        header += "| " + getLegendLabel(dlist.size() - 1);
                    }
                }
            }

            double[][] values = new double[dlist.size()][];
            dlist.toArray(values);

            // The default axis is 0 to 100 percent. In log mode the top becomes log10(100) = 2,
            // and each value is floored at the limit. Example with a limit of -2: 50 becomes
            // 1.699, 0.001 (log -5) becomes -2, and 0 (log -Infinity) also becomes -2.
            double[] range = new double[] {0.0, 100.0};
            if(plugin.getShowLogPercentage()) {
                range = new double[] {plugin.getLogPercentageLimit(), Math.log10(range[1])};
                for(int i=0; i<values.length; i++) {
                    for(int j=0; j<values[i].length; j++) {
                        values[i][j] = Math.max(Math.log10(values[i][j]), plugin.getLogPercentageLimit());
                    }
                }
            }

            chart.modfunc(new Object[]{"setTitle",              getChartTitle()});
            chart.modfunc(new Object[]{"setSampleLabels",       labels});
            chart.modfunc(new Object[]{"setSampleValues",       values});
            chart.modfunc(new Object[]{"setRange",              range });
            if(overflowCalc) {
                // The array type matches what the loop added: Strings in overflow mode, Molecules
                // otherwise.
                String[] legendlabels = new String[mlist.size()];
                mlist.toArray(legendlabels);
                chart.modfunc(new Object[]{"setLegendLabels",   legendlabels});
            } else {
                Molecule[] msmols = new Molecule[mlist.size()];
                mlist.toArray(msmols);
                chart.modfunc(new Object[]{"setLegendImages",   msmols});
            }
            chart.modfunc(new Object[]{"setSampleHighlightOn",  new Boolean(false)});
            chart.modfunc(new Object[]{"setRangeDecimalCount",  new Integer(0)});

            view.setChart(chart);
            // The table text reuses the chart's header, pH labels and (possibly log-transformed)
            // values, so both show the same numbers.
            view.setBottomTextArea(getTableText(header, labels, values));

        } else {
            System.err.println("Could not load chart.jar.");
        }

        // build() comes after every setter so that it sees the chart and table configured above.
        view.build();
        return view;
    }

    /**
     * Returns null in overflow mode. Otherwise it ungroups Sgroups and clears extra labels on the
     * microspecies, and dearomatizes it when the input was not aromatized, so the legend image
     * follows the input's bond form.
     */
    private Molecule getLegendMolecule(int index) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        if(plugin.isOverflowCalculation()) {
            return null;
        }
        Molecule msmol = plugin.getMsMolecule(index);
        msmol.ungroupSgroups();
        msmol.clearExtraLabels();
        if(!plugin.isInputMoleculeAromatized()) {
            msmol.dearomatize();
        }
        return msmol;
    }

    /**
     * Unit plus a suffix only when several species exist. Example: with 3 species and no log,
     * index 1 gives "%-2", and an overflow charge of -1 gives "%(-1)"; with a single species the
     * result is just "%".
     */
    public String getLegendLabel(int index) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        String label = getYAxisUnit();
        if(plugin.getMsCount() > 1) {
            label += plugin.isOverflowCalculation() ?
                "(" + plugin.getMacroSpeciesCharge(index) + ")" :
                "-" + (index + 1);
        }
        return label;
    }

    private String getChartTitle() {
        return ((pKaPlugin) getPlugin()).isOverflowCalculation() ?
                "Macrospecies distribution (" + getYAxisUnit() + ")" :
                "Microspecies distribution (" + getYAxisUnit() + ")";
    }

    /**
     * Shared by the legend labels and the chart title, so both follow the same log flag.
     */
    private String getYAxisUnit() {
        return ((pKaPlugin) getPlugin()).getShowLogPercentage() ? "log[%]" : "%";
    }

}
