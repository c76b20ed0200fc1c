package beldetia.marvin.beans;

import com.beldetia.version.VersionInfo;

import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Base of the Marvin beans: the version and the resource bundles of the GUI.
 */
public abstract class MarvinPane extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The version shown by the GUI. */
    public static final String VERSION = VersionInfo.getDisplayVersion();

    /**
     * Returns the resource bundle of a class, named like the class.
     *
     * @throws java.util.MissingResourceException if there is none
     */
    public static ResourceBundle getResourceBundle(String className) {
        // Uses the default locale; ResourceBundle caches the bundles it has loaded.
        return ResourceBundle.getBundle(className);
    }
}
