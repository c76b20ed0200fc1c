package beldetia.common.util;

import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Convenience functions for determining the current execution environment.
 */
public class BasicEnvironment implements SystemInfo {

    // Web context info - needs to be set when runtime env is known
    protected static URL codeBase = null;
    protected static boolean safariOnMac = false;

    private static final String LINUX_OS_NAME = "Linux";
    private static final String WINDOWS_OS_NAME = "Windows";
    private static final String WINDOWS8_OS_NAME = "Microsoft Windows";
    private static final String MAC_OS_NAME = "Mac OS";
    private static final String OS_IDENTIFIER_PROPERTY = "os.name";
    private static final String APPLET_IDENTIFIER_PROPERTY = "os.name.applet";
    private static final String WEBSTART_IDENTIFIER_PROPERTY = "deployment.javaws.version";
    private static final String WEBSTART_IDENTIFIER_PROPERTY2 = "javawebstart.version";
    private static final String ALLUSERSPROFILEENVIRONMENTVARIABLE = "ALLUSERSPROFILE";

    private static final int javaMajorVersion;
    private static final int javaMinorVersion;
    
    static {
        // Runs at class load, so a java.version this parser rejects makes loading the class fail.
        String javaVersionString = System.getProperty("java.version");
        int[] version = parseJavaVersionString(javaVersionString);
        javaMajorVersion = version[0];
        javaMinorVersion = version[1];

    }
    
    /**
     * Static initializers run in textual order, so the logger is still null in the static block
     * above; that block must not log.
     */
    private static final Logger logger = LoggingUtil.getLogger(BasicEnvironment.class);

    /**
     * Checks whether I'm running on Linux based on the value of the
     * "os.name" system property.
     *
     * @return <code>true</code> if the system is a Linux one,
     *         <code>false</code> otherwise.
     */
    public static boolean isLinux() {
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(LINUX_OS_NAME);
    }

    /**
     * Checks whether I'm running on a Macintosh based on the value of the
     * "os.name" system property.
     *
     * @return <code>true</code> if the system is a Mac OS one,
     *         <code>false</code> otherwise.
     */
    public static boolean isMacOs() {
        // A prefix match, so "Mac OS X" also counts.
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(MAC_OS_NAME);
    }

    /**
     * Checks whether I'm running on the Windows platform based on the value
     * of the "os.name" system property.
     *
     * @return <code>true</code> if the system is a Windows one,
     *         <code>false</code> otherwise.
     */
    public static boolean isWindows() {
        // The second prefix catches os.name values that begin with "Microsoft Windows" rather than
        // "Windows".
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(WINDOWS_OS_NAME)
                || System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(WINDOWS8_OS_NAME);
    }

    /**
     * Checks whether I'm running under an applet based on the
     * "os.name.applet" system property.
     *
     * @return <code>true</code> if my context is an applet,
     *         <code>false</code> otherwise.
     */
    public static boolean isApplet() {
        String prop = System.getProperty(APPLET_IDENTIFIER_PROPERTY);
        // Only the exact lowercase "true" counts; "TRUE" or an unset property gives false.
        return prop != null && prop.equals("true");
    }

    /**
     * Checks whether I'm running under Java WebStart using the
     * "deployment.javaws.version" and "javawebstart.version" system properties.
     *
     * @return <code>true</code> if my context is a WebStart application,
     *         <code>false</code> otherwise.
     */
    public static boolean isWebstart() {
        return System.getProperty(WEBSTART_IDENTIFIER_PROPERTY) != null
                || System.getProperty(WEBSTART_IDENTIFIER_PROPERTY2) != null;
    }

    /**
     * Major version of the JRE.
     */
    public static int getJavaMajorVersion() {
        return javaMajorVersion;
    }
    
    /**
     * Returns true if the JRE version is at least x.y
     */
    public static boolean isJavaVersionAtLeast(int major, int minor) {
        // With version 8.292, (8, 100) gives true and (9, 0) gives false.
        return javaMajorVersion>major || (javaMajorVersion==major && javaMinorVersion>=minor); 
    }

    /**
     * Returns integers "major" and "minor" if the java version string corresponds to "major.minor" 
     * like the x.y.z
     */
    static int[] parseJavaVersionString(String javaVersionString) {
        // Find "." separated part at the beginning:
        javaVersionString = javaVersionString.split("[^0-9._]")[0];
        // The line above cut the string at the first character that is not a digit, '.' or '_'.
        // For example, "1.8.0_292-b10" becomes "1.8.0_292", which splits into {"1", "8", "0",
        // "292"}.
        String[] parts = javaVersionString.split("[._]");
        int javaMajorVersion, javaMinorVersion;
        // Old "1.x" scheme: the major version is the second part and the minor is the update
        // number after '_'. "1.8.0_292" gives {8, 292}.
        if (parts[0].equals("1")) {
            // "1.x.y":
            javaMajorVersion = Integer.parseInt(parts[1]);
            // Checked only with assertions enabled; then a string with fewer than three parts
            // fails here.
            assert parts[2].equals("0");
            if (parts.length>3) {
                javaMinorVersion = Integer.parseInt(parts[3]);
            } else {
                javaMinorVersion = 0;
            }
        } else {
            // "x.y":
            javaMajorVersion = Integer.parseInt(parts[0]);
            // New scheme: "17.0.1" gives {17, 0} and "21" gives {21, 0}, so the minor is the
            // second component, not the update.
            if (parts.length>1) {
                javaMinorVersion = Integer.parseInt(parts[1]);
            } else {
                javaMinorVersion = 0;
            }
        }
        return new int[] {javaMajorVersion, javaMinorVersion};
    }

    /**
     * os specific settings folder
     */
    public static String getSystemSettingsPath() {
        if (isLinux()) {
            return "/etc/beldetia";
        } else if (isMacOs()) {
            return "/Library/BeldeTia";
        }
        // Used for every OS that is neither Linux nor Mac. If ALLUSERSPROFILE is unset, getenv
        // returns null and the path begins with "null".
        return System.getenv(ALLUSERSPROFILEENVIRONMENTVARIABLE) + "\\BeldeTia";
    }

    /**
     * A java.lang.Class like getResourceAsStream() that checks for resource
     * in codebase if they do not exist in the classpath.
     *
     * @param cl Class that initiates the query.
     * @param filename Name of the requested resource.
     * @param ignoreCache Ignore cached version at the URL location
     * @return an InputStream for the resource or null if not found anywhere.
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename, boolean ignoreCache) {
        // The classpath is searched first; the codebase is consulted only when this returns null
        // and a codebase has been set.
        InputStream resource = cl.getResourceAsStream(filename);

        if (resource == null && codeBase != null) {
            try {
                URL url = new URL(
                        codeBase,
                        filename.charAt(0) != '/' ? filename : filename.substring(1));
                URLConnection conn = url.openConnection();
                // When ignoreCache is true, URLConnection caches are bypassed.
                conn.setUseCaches(!ignoreCache);
                resource = conn.getInputStream();
            } catch (MalformedURLException e) {
                // Failures are logged and the method returns null, the same result as not found.
                logger.log(
                        Level.WARNING,
                        String.format("Could not load resource %s in %s", filename, codeBase),
                        e);
            } catch (IOException e) {
                logger.log(
                        Level.WARNING,
                        String.format("Could not load resource %s in %s", filename, codeBase),
                        e);
            }
        }
        return resource;
    }

    /**
     * A java.lang.Class like getResourceAsStream() that checks for resource
     * in codebase if they do not exist in the classpath.
     *
     * @param cl Class that initiates the query.
     * @param filename Name of the requested resource.
     * @return an InputStream for the resource or null if not found anywhere.
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename) {
        return getResourceAsStream(cl, filename, false);
    }

    /**
     * @return <code>true</code> if a console is attached to the JVM, <code>false</code> otherwise.
     */
    public static boolean checkCommandLine() {
        return System.console() != null;
    }

    /**
     * @return True if we are running applet inside Safari on the Mac.
     */
    public static boolean isSafariOnMac() {
        // All three conditions must hold; the safariOnMac flag alone is not enough.
        return (BasicEnvironment.isMacOs() && BasicEnvironment.isApplet() && safariOnMac);
    }

    public static URL getCodeBase() {
        return codeBase;
    }

    /**
     * Sets the codebase variable and publishes it in the
     * "beldetia.marvin.util.codeBase" system property when allowed.
     *
     * @param url URL to set as codebase.
     */
    public static synchronized void setCodeBase(URL url) {
        // The field is set before the property, so it keeps the new value even when publishing the
        // property throws.
        codeBase = url;

        try {
            /*
             * Under security restrictions setting the property throws a
             * SecurityException; clients then have to use getCodeBase()
             * to obtain the codebase URL.
             */
            System.setProperty("beldetia.marvin.util.codeBase", url.toString());
        } catch (SecurityException ex) {
            // do nothing!
        }

    }

    /**
     * Same as {@link #getResource(Class, String)} but returns <code>null</code>
     * on a SecurityException.
     */
    public static URL getLocalURL(Class<?> cl, String filename) {
        URL url = null;
        try {
            url = getResource(cl, filename);
        } catch (SecurityException sex) {
            // Printed to stderr rather than the logger; the caller then gets null.
            sex.printStackTrace();
        }
        return url;
    }

    /**
     * Replacement for the <code>java.lang.Class.getResource(String)</code> method.
     * When running under WebStart and the resource is found in a jar, the
     * returned URL is rebuilt to point into the jar the class was loaded from.
     *
     * @param cl Class which is used as a context when looking for the resource.
     * @param filename Name of the resource. If it starts with a '/' character
     * it is interpreted an absolute name, otherwise it is handled as a relative
     * one.
     * @return URL of the resource or <code>null</code> when it cannot be
     * found.
     */
    public static URL getResource(Class<?> cl, String filename) {

        URL result = cl.getResource(filename);

        // Only WebStart results with the "jar" protocol are rebuilt; all others are returned as
        // found.
        if ((isWebstart()) && (result != null) && "jar".equals(result.getProtocol())) {
            // construct the jar URL manually from the class source location
            String fullname;
            if (filename.startsWith("/")) {
                fullname = filename;
            } else {
                // A relative name is resolved against the class's package, e.g. package a.b and
                // "x.png" give "/a/b/x.png".
                fullname = "/" + cl.getPackage().getName().replace('.', '/') + "/" + filename;
            }

            URL classSourceLocationURL = cl.getProtectionDomain().getCodeSource().getLocation();
            String urlString = "jar:" + classSourceLocationURL.toExternalForm() + "!" + fullname;
            try {
                result = new URL(urlString);
            } catch (MalformedURLException muex) {
                muex.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * Copies the content of the URL into the local file, creating missing
     * parent directories.
     */
    public static void downloadURL(URL url, File localfile) throws IOException {
        int buff_size = 1000;

        // The source is opened before any directory or file is created, so a failed open leaves
        // the disk untouched.
        BufferedInputStream is = new BufferedInputStream(url.openStream());
        File parentDir = localfile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            // The result of mkdirs is ignored; if it fails, the FileOutputStream below throws
            // FileNotFoundException.
            parentDir.mkdirs();
        }
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(localfile));
        int size;
        byte buff[] = new byte[buff_size];

        // read may return fewer bytes than the buffer holds, so exactly size bytes are written; -1
        // means end of stream.
        while ((size = is.read(buff, 0, buff_size)) != -1) {
            os.write(buff, 0, size);
        }
        os.flush();
        is.close();
        os.close();
    }

	@Override
	public File getSystemSettingsDir() {
		return new File(getSystemSettingsPath());
	}

	@Override
	public File getUserSettingsDir() {
		return DotfileUtil.getDotDir();
	}
}
