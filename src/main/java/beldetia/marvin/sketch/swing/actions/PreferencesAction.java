/*
 * Opens an OK/Cancel dialog with one check box for whether the start-up dialog is shown, and
 * writes the choice back to the user settings of the enclosing sketch pane.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Edits the user settings of the sketcher that holds the panel.
 */
public class PreferencesAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final SketchPanel sketchPanel;

    public PreferencesAction(SketchPanel sketchPanel) {
        super("Preferences...");
        this.sketchPanel = sketchPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The settings belong to the nearest enclosing MSketchPane; if the panel sits in none, the
        // action does nothing.
        MSketchPane pane = (MSketchPane) SwingUtilities.getAncestorOfClass(MSketchPane.class, sketchPanel);
        if (pane == null) {
            return;
        }
        UserSettings settings = pane.getUserSettings();
        // The box starts at the current setting.
        JCheckBox startup = new JCheckBox("Show the start-up dialog", settings.isStartupSelectorShown());
        // Only OK writes the setting; Cancel or closing the dialog leaves it unchanged.
        if (JOptionPane.showConfirmDialog(sketchPanel, startup, "Preferences", JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.OK_OPTION) {
            settings.setStartupSelectorShown(startup.isSelected());
        }
    }
}
