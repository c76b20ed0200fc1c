/*
 * Draws a line chart as a Marvin module, with one coloured line per series plotted against the
 * sample labels, a y scale and a legend at the right. Callers set the data through modfunc by
 * function name. Each accepted call stores one field and repaints, and paintComponent lays
 * everything out again from the current fields.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolExporter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;

/**
 * The chart module: one line per series of sample values against the sample labels, with a legend.
 * Legend molecules are shown as their SMILES text.
 */
public class MChart extends MarvinModule {

    private static final long serialVersionUID = 1L;

    private String title = "";
    private String[] labels = {};
    /**
     * One row per series; element j of a row is drawn at the x of sample label j.
     */
    private double[][] values = {};
    private double[] range = {0, 100};
    private String[] legend = {};
    private boolean highlight = true;
    private int decimals = 1;

    public MChart() {
        setPreferredSize(new Dimension(800, 360));
        setBackground(Color.WHITE);
    }

    @Override
    public Object modfunc(Object[] args) {
        // args[0] names the function and args[1] holds its value. A wrong value type throws
        // ClassCastException and an unknown name IllegalArgumentException, both before repaint.
        switch ((String) args[0]) {
            case "setTitle": title = (String) args[1]; break;
            case "setSampleLabels": labels = (String[]) args[1]; break;
            case "setSampleValues": values = (double[][]) args[1]; break;
            case "setRange": range = (double[]) args[1]; break;
            case "setLegendLabels": legend = (String[]) args[1]; break;
            case "setLegendImages":
                Molecule[] mols = (Molecule[]) args[1];
                legend = new String[mols.length];
                for (int i = 0; i < mols.length; i++) {
                    try {
                        // A null molecule gets an empty entry. If the SMILES export fails, the
                        // entry is the molecule's toString text.
                        legend[i] = mols[i] == null ? "" : MolExporter.exportToFormat(mols[i], "smiles").trim();
                    } catch (IOException e) {
                        legend[i] = mols[i].toString();
                    }
                }
                break;
            case "setSampleHighlightOn": highlight = (Boolean) args[1]; break;
            case "setRangeDecimalCount": decimals = (Integer) args[1]; break;
            default: throw new IllegalArgumentException("Unknown chart function: " + args[0]);
        }
        repaint();
        return null;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int legendWidth = 0;
        for (String label : legend) {
            legendWidth = Math.max(legendWidth, g.getFontMetrics().stringWidth(label));
        }
        // The right edge leaves room for the widest legend text plus 40 pixels, but always keeps
        // at least 100 pixels of plot; e.g. width 800 and legend 120 give right = 640.
        int left = 50, top = 30, right = Math.max(left + 100, getWidth() - legendWidth - 40), bottom = getHeight() - 40;
        g.setColor(Color.BLACK);
        g.drawString(title, left, top - 12);
        g.drawLine(left, top, left, bottom);
        g.drawLine(left, bottom, right, bottom);
        for (int t = 0; t <= 5; t++) { // y ticks
            // Six ticks split the range into fifths; e.g. range {0, 100} gives 0, 20, … 100.
            double v = range[0] + t * (range[1] - range[0]) / 5;
            int y = bottom - t * (bottom - top) / 5;
            g.drawLine(left - 4, y, left, y);
            g.drawString(String.format("%." + decimals + "f", v), 4, y + 4);
        }
        int n = labels.length;
        int room = g.getFontMetrics().stringWidth(n > 0 ? labels[n - 1] + "  " : "");
        // Only every n-th label is drawn, so labels sized like the last one do not overlap. For
        // example, room 40, 30 labels and a 600-pixel plot give ceil(2.0) = 2, so every second
        // label is drawn.
        int every = Math.max(1, (int) Math.ceil((double) room * n / (right - left)));
        for (int j = 0; j < n; j += every) { // x labels
            g.drawString(labels[j], x(j, n, left, right) - 8, bottom + 16);
        }
        for (int i = 0; i < values.length; i++) {
            // Hues are spread evenly over the series, starting at red.
            g.setColor(Color.getHSBColor((float) i / values.length, 0.9f, 0.8f));
            for (int j = 0; j < values[i].length; j++) {
                int x = x(j, n, left, right), y = y(values[i][j], top, bottom);
                if (j > 0) {
                    g.drawLine(x(j - 1, n, left, right), y(values[i][j - 1], top, bottom), x, y);
                }
                if (highlight) {
                    g.fillOval(x - 2, y - 2, 5, 5);
                }
            }
            g.fillRect(right + 15, top + 18 * i, 10, 10);
            g.setColor(Color.BLACK);
            g.drawString(i < legend.length ? legend[i] : "", right + 30, top + 18 * i + 10);
        }
    }

    private static int x(int j, int n, int left, int right) {
        // Spreads n samples evenly from left to right; a single sample sits at left.
        return left + (n > 1 ? j * (right - left) / (n - 1) : 0);
    }

    private int y(double v, int top, int bottom) {
        // Maps range[0] to bottom and range[1] to top; e.g. range {0, 100}, top 30, bottom 320 and
        // v = 25 give 320 - round(72.5) = 247.
        double f = (v - range[0]) / (range[1] - range[0]);
        return bottom - (int) Math.round(f * (bottom - top));
    }
}
