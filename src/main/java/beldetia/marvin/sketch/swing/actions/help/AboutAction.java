/*
 * Shows an information dialog that names the product and gives the MarvinPane version constant.
 */
package beldetia.marvin.sketch.swing.actions.help;

import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Shows the product and version.
 */
public class AboutAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private SketchPanel sketchPanel;

    public AboutAction() {
        super("About MarvinSketch");
    }

    /**
     * Sets only the dialog's parent component; until this is called the parent is null and Swing
     * places the dialog with no owner component.
     */
    public void setSketchPanel(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(sketchPanel, "MarvinSketch " + MarvinPane.VERSION, "About MarvinSketch",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
