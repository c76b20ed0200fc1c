/*
 * Loads version and build metadata once, when the class initializes, from a properties resource
 * stored beside it, and exposes the values through static getters and a command-line entry point.
 * The static block reads the file and lets initForTest replace unfilled placeholders. It then
 * stores each trimmed value and parses the timestamp, falling back to the load time if parsing
 * fails. The date getters format the stored timestamp on each call. main prints either one value
 * chosen by its first argument or a full report with Java and OS details.
 */
package com.beldetia.version;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * A simple version info tool.
 */
@PublicApi
public class VersionInfo {

    /*
     * WARNING:
     * 
     * Load this class as late as possible because the initialization of this
     * class contains resource file operations.
     */

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Assigned only in the static block; a key absent from the file is stored as an empty string,
     * never null.
     */
    private static final String VERSION;
    private static final String DISPLAY_VERSION;
    private static final String INTERNAL_VERSION;
    private static final Date BUILD_TIMESTAMP;

    static {
        final Properties props = readPropertyFile("version.properties");
        // Must run before the fields are read so that substituted defaults are what gets stored.
        initForTest(props);
        VERSION = getTrimmedProperty(props, "version");
        DISPLAY_VERSION = getTrimmedProperty(props, "displayVersion");
        INTERNAL_VERSION = getTrimmedProperty(props, "internalVersion");
        // A missing or malformed value, including the empty string, still yields a Date, so
        // BUILD_TIMESTAMP is never null.
        BUILD_TIMESTAMP = parseBuildTimestamp(getTrimmedProperty(props, "buildTimestamp"));
    }

    /**
     * The relative name resolves inside this class's package directory. A missing resource throws,
     * and during static initialization that surfaces as an ExceptionInInitializerError.
     */
    static Properties readPropertyFile(final String fileName) {
        final InputStream inputStream = VersionInfo.class.getResourceAsStream(fileName);
        if (inputStream == null) {
            throw new RuntimeException("Failed to open file: '" + fileName + "'.");
        }
        try {
            final Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Error reading file: '" + fileName + "'.", e);
        } finally {
            // A failed close is only logged, so properties already loaded are still returned.
            try {
                inputStream.close();
            } catch (IOException e) {
                System.getLogger(VersionInfo.class.getName())
                        .log(System.Logger.Level.WARNING, "Error closing resource stream.", e);
            }
        }
    }

    /**
     * The text must match TIMESTAMP_FORMAT including the zone name; on failure the current time is
     * returned instead of propagating the error.
     */
    static Date parseBuildTimestamp(final String buildTime) {
        try {
            return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(buildTime);
        } catch (ParseException e) {
            System.getLogger(VersionInfo.class.getName())
                    .log(System.Logger.Level.WARNING,
                            "Error parsing build timestamp: '" + buildTime + "'.", e);
            return new Date();
        }
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getDisplayVersion() {
        return DISPLAY_VERSION;
    }

    public static String getInternalVersionId() {
        return INTERNAL_VERSION;
    }

    /**
     * This method calls the getJChemTableVersion method of the
     * beldetia.jchem.version.JChemVersionInfo class via reflection.
     *
     * @return the JChemTableVersion from the JChemVersionInfo class if it is present on the
     *         classpath
     * @throws UnsupportedOperationException if the JChemVersionInfo class is not present or
     *         something is wrong with it
     * @deprecated not supported anymore, use {@code JChemVersionInfo} instead
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static int getJChemTableVersion() {
        // Any failure is reported as the same UnsupportedOperationException: an absent class, an
        // absent method, a non-Integer result or a null result that fails unboxing.
        try {
            final Class<?> jchemVersionInfoClass =
                    Class.forName("beldetia.jchem.version.JChemVersionInfo");
            final Method method = jchemVersionInfoClass.getDeclaredMethod("getJChemTableVersion");
            // Passing null as the target works only if the looked-up method is static.
            return (Integer) method.invoke(null);
        } catch (Exception e) {
            throw new UnsupportedOperationException(
                    "Not supported anymore. Use JChemVersionInfo class instead.");
        }
    }

    public static Date getBuildTimestamp() {
        // Returns a copy so callers cannot change the shared timestamp.
        return (Date) BUILD_TIMESTAMP.clone();
    }

    /**
     * Uses the JVM default time zone, unlike getBuildTimestampStr, which forces UTC.
     */
    public static String getBuildDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(BUILD_TIMESTAMP);
    }

    public static String getBuildTime() {
        return new SimpleDateFormat("HH:mm:ss").format(BUILD_TIMESTAMP);
    }

    public static String getBuildYear() {
        return new SimpleDateFormat("yyyy").format(BUILD_TIMESTAMP);
    }

    protected static String getBuildTimestampStr() {
        final DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        // Forcing UTC gives the same text on every host, whatever its local zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(getBuildTimestamp());
    }

    /**
     * A system property that is not set appears as "null" in the formatted text.
     */
    protected static String getJavaVersionStr() {
        return String.format("%s (%s %s)", System.getProperty("java.version"),
                System.getProperty("java.vm.vendor"), System.getProperty("java.vm.version"));
    }

    protected static String getOsVersionStr() {
        return String.format("%s %s (%s)", System.getProperty("os.name"),
                System.getProperty("os.version"), System.getProperty("os.arch"));
    }

    // -------------------------------------------------------------------
    // for handling the command line arguments and output
    // -------------------------------------------------------------------
    public static void main(String[] args) {
        // Only the first argument is examined; an unknown flag or no arguments falls through to
        // the full report.
        if (args.length >= 1) {
            if ("-version".equals(args[0])) {
                System.out.println(getVersion());
                return;
            } else if ("-id".equals(args[0])) {
                System.out.println(getInternalVersionId());
                return;
            } else if ("-date".equals(args[0]) || "-time".equals(args[0])) {
                System.out.println(getBuildTimestampStr());
                return;
            }
        }

        System.out.println();
        System.out.println("Version:            " + getVersion());
        System.out.println("Display version:    " + getDisplayVersion());
        System.out.println("Internal version:   " + getInternalVersionId());
        System.out.println("Build time:         " + getBuildTimestampStr());
        System.out.println();
        System.out.println("Java version:       " + getJavaVersionStr());
        System.out.println("Operating system:   " + getOsVersionStr());
        System.out.println();
    }

    private static void initForTest(Properties props) {
        // Defaults are substituted only when both checks pass; otherwise placeholders are kept as
        // read.
        if (isInTest() && isInEclipse()) {
            // An unexpanded placeholder means the file was not filtered during the build.
            if ("${version}".equals(getTrimmedProperty(props, "version"))) {
                props.setProperty("version", "1.0.0");
            }
            if ("${displayVersion}".equals(getTrimmedProperty(props, "displayVersion"))) {
                props.setProperty("displayVersion", "1.0");
            }
            if ("${internalVersion}".equals(getTrimmedProperty(props, "internalVersion"))) {
                props.setProperty("internalVersion", "1.0.0-1");
            }
            if ("${buildTimestamp}".equals(getTrimmedProperty(props, "buildTimestamp"))) {
                SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
                // Formats now with the same pattern that parseBuildTimestamp reads, so the round
                // trip succeeds.
                props.setProperty("buildTimestamp", sdf.format(Date.from(Instant.now())));
            }
        }
    }

    private static String getTrimmedProperty(Properties props, String key) {
        // The empty default makes trim safe for absent keys.
        return props.getProperty(key, "").trim();
    }

    private static boolean isInTest() {
        // Runs during class initialization, so this is true when any frame on the stack that
        // loaded the class comes from a class whose name contains "junit".
        for (var element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().contains("junit")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInEclipse() {
        // The whole class path string must match; the unescaped dots around "configuration" match
        // any character.
        return System.getProperty("java.class.path", "")
                .matches(".*eclipse.configuration.org\\.eclipse\\.osgi.*");
    }
}
