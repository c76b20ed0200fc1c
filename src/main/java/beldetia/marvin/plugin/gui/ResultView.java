package beldetia.marvin.plugin.gui;

import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A calculator result: the molecule on top, a chart in the middle and a text table at the bottom.
 * The menu items show or hide the parts in turn: the first the table, the second the molecule.
 * The molecule is shown as its SMILES text.
 */
public class ResultView extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String title;
    private Component top;
    private Component bottom;
    private MarvinModule chart;
    /**
     * Labels of the menu items; when empty, the menu has no items.
     */
    private String[] menu = {};

    /** @param panel the panel the result belongs to */
    public ResultView(String title, MolPanel panel) {
        super(new BorderLayout());
        this.title = title;
    }

    public void setTopMolViewer(Molecule mol) {
        String smiles;
        try {
            smiles = MolExporter.exportToFormat(mol, "smiles");
        } catch (IOException e) {
            // If the export fails, the molecule's toString text is shown instead.
            smiles = mol.toString();
        }
        top = new JLabel(smiles.trim());
    }

    public void setMenu(String[] items) {
        menu = items;
    }

    public void setChart(MarvinModule chart) {
        this.chart = chart;
    }

    public void setBottomTextArea(String text) {
        JTextArea area = new JTextArea(text);
        // At most 10 visible rows, and longer text scrolls: 25 lines give 10 rows, 3 lines give 3.
        area.setRows(Math.min(10, area.getLineCount()));
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        bottom = new JScrollPane(area);
    }

    /** Lays out the parts set. */
    public void build() {
        JPanel north = new JPanel(new BorderLayout());
        JMenuBar bar = new JMenuBar();
        JMenu view = new JMenu(title);
        // Same order as the menu items: item 0 toggles the table, item 1 the molecule.
        Component[] parts = {bottom, top};
        for (int i = 0; i < menu.length; i++) {
            // An item past the parts, or for a part that is not set, is disabled, so its listener
            // is not run by the user with a null part.
            Component part = i < parts.length ? parts[i] : null;
            // Every part starts visible, so every item starts checked.
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(menu[i], true);
            item.setEnabled(part != null);
            item.addActionListener(e -> {
                part.setVisible(item.isSelected());
                revalidate();
            });
            view.add(item);
        }
        bar.add(view);
        north.add(bar, BorderLayout.NORTH);
        if (top != null) {
            north.add(top, BorderLayout.CENTER);
        }
        add(north, BorderLayout.NORTH);
        if (chart != null) {
            add(chart, BorderLayout.CENTER);
        }
        if (bottom != null) {
            add(bottom, BorderLayout.SOUTH);
        }
    }
}
