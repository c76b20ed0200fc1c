package beldetia.util;

import java.io.File;

/**
 * Locates the user's BeldeTia settings directory (the "dot directory"),
 * which holds licence files, custom dictionaries and native libraries.
 */
public final class DotfileUtil {

    private DotfileUtil() {}

    /** @return {@code <user.home>/.beldetia} */
    public static File getDotDir() {
        // Not created here; the directory may not exist.
        return new File(System.getProperty("user.home"), ".beldetia");
    }

    /** @return the file of the given relative path inside the dot directory */
    public static File getDotFile(String name) {
        return new File(getDotDir(), name);
    }
}
