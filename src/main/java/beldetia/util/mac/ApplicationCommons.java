package beldetia.util.mac;

import java.io.File;

/**
 * The application's handlers that the macOS application menu and dock call.
 */
public interface ApplicationCommons {

    void about();

    /**
     * Called with each file the system asks the application to open.
     */
    void openFile(File file);

    void preferences();

    void quit();
}
