package beldetia.marvin.plugin.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The options window of a calculator plugin: one field per parameter, and an OK button that runs the
 * action set by the caller (the calculation with these options).
 */
public class OptionsPane extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Sorted by name, so getParameters writes the values in name order.
     */
    private final Map<String, JTextField> fields = new TreeMap<>();
    private final JButton ok = new JButton("OK");
    private Runnable action;

    public OptionsPane(String title, Properties defaults) {
        setTitle(title);
        // Two columns and as many rows as needed: a label, then its field.
        JPanel grid = new JPanel(new GridLayout(0, 2, 4, 4));
        for (String name : new java.util.TreeSet<>(defaults.stringPropertyNames())) {
            JTextField field = new JTextField(defaults.getProperty(name), 10);
            fields.put(name, field);
            grid.add(new JLabel(name));
            grid.add(field);
        }
        // With no action set, OK does nothing; it never closes the dialog here.
        ok.addActionListener(e -> {
            if (action != null) {
                action.run();
            }
        });
        getContentPane().add(grid, BorderLayout.CENTER);
        getContentPane().add(ok, BorderLayout.SOUTH);
    }

    /** Sets what the OK button does. */
    public void setAction(Runnable action) {
        this.action = action;
    }

    /** Puts the fields' values into the parameters. */
    public void getParameters(Properties params) {
        // Values are trimmed. Entries with these names are overwritten; other entries in params
        // are kept.
        fields.forEach((name, field) -> params.setProperty(name, field.getText().trim()));
    }

    public void setActionsEnabled(boolean enabled) {
        ok.setEnabled(enabled);
    }
}
