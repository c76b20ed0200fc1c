package beldetia.marvin.common;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The user's GUI settings, kept in a properties file in the user's home directory.
 */
public class UserSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entries in the file are stored under these keys; renaming a key loses the values saved under
     * the old name.
     */
    static final String LAST_SKETCH_FRAME_SIZE = "lastSketchFrameSize";
    static final String STARTUP_SELECTOR_SHOWN = "startupSelectorShown";
    static final String IMAGE_IMPORT_SERVICE_URL = "imageImportServiceURL";

    private final Properties properties = new Properties();
    private final File file;

    /** Loads the settings from {@code ~/.beldetia/MarvinSketch.properties}, if it exists. */
    public UserSettings() {
        this("MarvinSketch.properties");
    }

    /** Loads the settings from the named file under {@code ~/.beldetia}, if it exists. */
    public UserSettings(String name) {
        // The .beldetia directory under the user home is created only by save.
        file = new File(new File(System.getProperty("user.home"), ".beldetia"), name);
        // A missing file leaves the settings empty, so defaults apply. A read error is printed and
        // not thrown.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                System.err.println("Cannot read " + file + ": " + ex.getMessage());
            }
        }
    }

    /** The size of the last closed sketch window, or null. */
    public Dimension getLastSketchFrameSize() {
        String s = properties.getProperty(LAST_SKETCH_FRAME_SIZE);
        if (s != null) {
            // Stored as "WIDTHxHEIGHT": "800x600" gives 800 by 600. A value without an x, or with
            // a part that is not a number, gives null.
            String[] wh = s.split("x");
            try {
                return new Dimension(Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()));
            } catch (RuntimeException ex) {
                // malformed: no size
            }
        }
        return null;
    }

    public void setLastSketchFrameSize(Dimension d) {
        properties.setProperty(LAST_SKETCH_FRAME_SIZE, d.width + "x" + d.height);
    }

    /** Whether the start-up dialog (new or open) is shown when a window opens. */
    public boolean isStartupSelectorShown() {
        // True when unset; any text other than "true" (in any case) means false.
        return Boolean.parseBoolean(properties.getProperty(STARTUP_SELECTOR_SHOWN, "true"));
    }

    public void setStartupSelectorShown(boolean b) {
        properties.setProperty(STARTUP_SELECTOR_SHOWN, String.valueOf(b));
    }

    public void setImageImportServiceURL(String url) {
        // Properties rejects null, so a null url throws NullPointerException.
        properties.setProperty(IMAGE_IMPORT_SERVICE_URL, url);
    }

    /** Writes the settings to the user's settings file. */
    public void save() throws IOException {
        save("MarvinSketch user settings");
    }

    /** Writes the settings with the given header comment. */
    public void save(String comment) throws IOException {
        // The result of mkdirs is not checked; if the directory is missing, opening the stream
        // throws.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Rewrites the whole file; store writes the comment and a timestamp line first.
            properties.store(out, comment);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
