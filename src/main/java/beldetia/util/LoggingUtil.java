/*
 * Hands out java.util.logging loggers by name; the class variant uses the fully qualified class
 * name.
 */
package beldetia.util;

import java.util.logging.Logger;

/**
 * Hands out the toolkit's java.util.logging loggers.
 */
public final class LoggingUtil {

    private LoggingUtil() {}

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public static Logger getLogger(Class<?> cl) {
        return Logger.getLogger(cl.getName());
    }
}
