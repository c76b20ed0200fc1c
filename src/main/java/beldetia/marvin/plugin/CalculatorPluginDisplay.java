package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRArrow;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the results of a calculator plugin. By default the stored results are shown as the rows of
 * the plugin's output in a text table, one row per calculated molecule.
 */
public class CalculatorPluginDisplay {

    /** The parent component of the result windows. */
    public interface ParameterPanel {
        Component getComponent();
    }

    protected List<Molecule> resultMolList = new ArrayList<>();
    protected Component parent;
    private final List<String> rows = new ArrayList<>();
    private CalculatorPlugin plugin;
    CalculatorPluginOutput output;
    private int cellIndex;
    private MRArrow reactionArrow;

    public synchronized void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    /** Takes the parameters; the output types are those of the "type" parameter, if given. */
    public void setParameters(Properties params) throws PluginException {
        if (output != null) {
            output.setParameters(params);
            String type = params.getProperty("type");
            if (type != null) {
                // For example, "acidic,basic" gives two types. Parts are not trimmed, so spaces
                // stay in the names.
                output.setOutputParameters(type.split(","));
            }
        }
    }

    /** @return the progress monitor shown while the plugin runs; none by default */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return null;
    }

    public Component getParent() {
        return parent;
    }

    public void setReactionArrow(MRArrow arrow) {
        reactionArrow = arrow;
    }

    /** @return true: the results of all fragments are stored and shown together */
    public boolean isMultipleDisplay() {
        return true;
    }

    /** Stores the result of the plugin's last run. */
    public void store() throws PluginException {
        // resultMolList and rows always grow, shrink and clear together, so index i of one matches
        // index i of the other.
        resultMolList.add(plugin.mol);
        // Without an output, an empty row still keeps the two lists the same length.
        rows.add(output != null ? output.getResult(plugin.mol) : "");
    }

    public void clear() {
        resultMolList.clear();
        rows.clear();
    }

    /** Drops the last stored result. */
    public void pop() {
        // Popping with nothing stored does nothing.
        if (!resultMolList.isEmpty()) {
            resultMolList.remove(resultMolList.size() - 1);
            rows.remove(rows.size() - 1);
        }
    }

    public ParameterPanel getParameterPanel() {
        // The panel reads parent each time it is asked, so a later change to parent shows through
        // it.
        return () -> parent;
    }

    /** @return a warning to show with the result; none by default */
    public String getRemark() {
        return null;
    }

    public Component getErrorComponent() {
        return new JOptionPane("No result for " + getTitle() + ".", JOptionPane.ERROR_MESSAGE);
    }

    public String getTitle() {
        return plugin.getProductName();
    }

    /** @return the stored results as a text table, or null if there are none */
    public Component getResultComponent() throws PluginException {
        if (resultMolList.isEmpty()) {
            return null;
        }
        // Rows are numbered from 1. For example, two rows give "id<sep>header", then "1<sep>row1",
        // then "2<sep>row2".
        StringBuilder text = new StringBuilder("id");
        text.append(output != null ? output.separator + output.getHeader() : "");
        for (int i = 0; i < rows.size(); i++) {
            text.append('\n').append(i + 1).append(output != null ? output.separator : "").append(rows.get(i));
        }
        JTextArea area = new JTextArea(text.toString());
        area.setEditable(false);
        // A monospaced font keeps the columns lined up.
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        return new JScrollPane(area);
    }

    protected ResultView createResultView(String title, MolPanel mpan) {
        return new ResultView(title, mpan);
    }

    /** @return the values formatted by the plugin */
    protected String[] getLabels(double[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = plugin.format(values[i]);
        }
        return labels;
    }

    /**
     * @param header the header line, columns starting with "|"
     * @param labels the row labels
     * @param values values[column][row]
     * @return a text table with one line per label
     */
    protected String getTableText(String header, String[] labels, double[][] values) {
        // Each column array needs at least labels.length entries. For example, header "| a| b",
        // labels {x} and values {{1},{2}} give "| a| b |" and "| x| 1.00| 2.00 |".
        StringBuilder text = new StringBuilder(header).append(" |");
        for (int j = 0; j < labels.length; j++) {
            text.append("\n| ").append(labels[j]);
            for (double[] column : values) {
                text.append("| ").append(plugin.format(column[j]));
            }
            text.append(" |");
        }
        return text.toString();
    }
}
