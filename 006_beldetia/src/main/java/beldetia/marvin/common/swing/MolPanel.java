package beldetia.marvin.common.swing;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base of the panels that show molecules.
 */
public abstract class MolPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Shows the errors of the panel's actions. */
    public interface ErrorDisplay {
        void error(String message, Throwable t);
    }

    protected MolPanel() {
        super(new BorderLayout());
    }

    /** @return an error display that shows the message in a dialog over the panel */
    public ErrorDisplay getErrorDisplay() {
        return (message, t) -> {
            if (t != null) {
                t.printStackTrace();
            }
            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
        };
    }
}
