package beldetia.marvin.common.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Base of the panels that show molecules.
 */
public abstract class MolPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    protected MolPanel() {
        super(new BorderLayout());
    }
}
