/*
 * Asks the user in a modal option dialog whether to go to a product's demo page, with text built
 * from the licence handler's problem message and the product name. A static helper opens a given
 * URI in the system browser.
 */
package beldetia.marvin.plugin;

import beldetia.license.LicenseExceptionHandler;
import beldetia.marvin.common.swing.MolPanel;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Offers the demo page of a calculator that runs in demo mode instead of the calculation.
 */
public class DemoPageDialog {

    public enum Option { GO_TO_DEMO, CANCEL }

    private final String productName;
    private final MolPanel panel;

    public DemoPageDialog(String productName, MolPanel panel) {
        this.productName = productName;
        this.panel = panel;
    }

    public Option show() {
        Object[] options = {"Go to demo page", "Cancel"};
        int answer = JOptionPane.showOptionDialog(panel,
                LicenseExceptionHandler.getInstance().getProblemMessage() + " for " + productName + ". You can try it on its demo page.",
                productName, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
        // Index 0 is the first option; closing the dialog returns -1, which also maps to CANCEL.
        return answer == 0 ? Option.GO_TO_DEMO : Option.CANCEL;
    }

    /** Opens the page in the system browser. */
    public static void openUri(URI uri) {
        try {
            Desktop.getDesktop().browse(uri);
        } catch (IOException | UnsupportedOperationException e) {
            System.err.println("Cannot open " + uri + ": " + e.getMessage());
        }
    }
}
