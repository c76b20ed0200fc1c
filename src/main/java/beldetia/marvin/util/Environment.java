package beldetia.marvin.util;

import javax.swing.UIManager;

/**
 * Look-and-feel settings of the Marvin desktop GUI.
 */
public class Environment {

    private static final String PLASTIC_LAF = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";

    private static boolean skinEnabled;
    private static boolean safariOnMac;

    private Environment() {
    }

    /**
     * Installs the Plastic look and feel when it is on the class path; otherwise the current
     * look and feel stays.
     *
     * @param force also replace a look and feel other than the cross-platform default
     */
    public static void installPlasticLookAndFeel(boolean force) {
        // Without force, a look and feel other than the cross-platform default, such as a system
        // one, is kept.
        if (!force && !UIManager.getLookAndFeel().getClass().getName()
                .equals(UIManager.getCrossPlatformLookAndFeelClassName())) {
            return;
        }
        try {
            // Components created before this keep their old UI unless updated with
            // SwingUtilities.updateComponentTreeUI.
            UIManager.setLookAndFeel(PLASTIC_LAF);
        } catch (Exception ex) {
            // not on the class path: keep the current one
        }
    }

    public static void setSkinEnabled(boolean enabled) {
        skinEnabled = enabled;
    }

    /** Set when the applet runs in Safari on a Mac. */
    public static void setSafariOnMac(boolean b) {
        safariOnMac = b;
    }

    /** Prints the memory use of the virtual machine. */
    public static void printMem() {
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates: 1,535 bytes prints as 1k.
        System.err.println("Memory: total " + rt.totalMemory() / 1024 + "k, free "
                + rt.freeMemory() / 1024 + "k, max " + rt.maxMemory() / 1024 + "k");
    }
}
