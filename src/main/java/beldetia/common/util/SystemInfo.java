package beldetia.common.util;

import java.io.File;

/**
 * Where the system-wide and the user's settings are kept.
 */
public interface SystemInfo {

    /**
     * Shared by all users, unlike the directory from getUserSettingsDir.
     */
    File getSystemSettingsDir();

    File getUserSettingsDir();
}
