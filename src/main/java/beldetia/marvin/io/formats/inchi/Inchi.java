/*
 * Locates, installs and loads the native InChI library when the class is loaded. The static block
 * runs configure, which picks the platform library file name and a per-version scratch directory,
 * then install, which creates that directory, fills in the library file if it is absent and loads
 * it through the wrapper. Installation tries a classpath resource first, then a downloaded or
 * local native jar found from the code base. Any failure is kept in instErr, and init then reports
 * false on every later call without retrying.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import net.sf.jniinchi.JniInchiWrapper;

/**
 * Installer class for native library.
 */
public class Inchi {

    /**
     * Part of both the scratch directory name and the native jar names, so a new value means a new
     * directory and a new download or extraction.
     */
    public static final String INCHI_VERSION = "1.3";
    private static File inchiDir = null;
    private static String libname = null;
    private static boolean loaded = false;
    /**
     * Set by the static block or by init; once it is non-null, init returns false without trying
     * again.
     */
    private static Exception instErr = null;

    private static final Logger log = Logger.getLogger(Inchi.class.getName());

    static {
        try {
            configure();
            install();
            loaded = true;
        } catch (Exception e) {
            instErr = e;
        }
    }

    /**
     * Must run before install, which reads libname and inchiDir. On 64-bit Linux and Windows,
     * detected by os.arch ending in "64", the name becomes the platform form of "inchi64", for
     * example "libinchi64.so" on Linux with os.arch "amd64"; other platforms keep the "inchi"
     * form.
     */
    public static void configure() throws SecurityException {
        // set up all the variables needed for downloading the native library
        libname = System.mapLibraryName("inchi");
        String arch = System.getProperty("os.arch");
        if (BasicEnvironment.isLinux() && arch != null && arch.endsWith("64")) {
            libname = System.mapLibraryName("inchi64");
        }
        if (BasicEnvironment.isWindows() && arch != null && arch.endsWith("64")) {
            libname = System.mapLibraryName("inchi64");
        }
        // Find a scratch directory
        inchiDir = DotfileUtil.getDotFile("lib/inchi-" + INCHI_VERSION);
    }

    /**
     * An existing library file is reused as it is, and only a missing one triggers installNative;
     * the load is attempted either way.
     */
    public static void install() throws IOException {
        if (!inchiDir.exists() && !inchiDir.mkdirs()) {
            throw new IOException("Cannot create " + inchiDir.getAbsolutePath());
        }
        File inchiNatlibFile = new File(inchiDir, libname);

        if (!inchiNatlibFile.exists()) {
            installNative(inchiNatlibFile);
        }
        loadNative(inchiNatlibFile);
    }

    /**
     * Sources are tried in order: a classpath resource named libname, then the code base URL, then
     * the jar in the code base directory. With no code base URL, the directory is looked up, and
     * under Web Start a URL-shaped directory is turned into a URL so the download path is used. If
     * no source applies, nothing is written and loadNative finds no readable file.
     */
    private static void installNative(File inchiNatlibFile) throws IOException {
        if (installFromResource(inchiNatlibFile)) {
            return;
        }
        String codeBaseDir = null;
        URL codeBase = BasicEnvironment.getCodeBase();
        if (codeBase == null) {
            codeBaseDir = getCodeBaseDir();
            if (BasicEnvironment.isWebstart()
                    && FindCodeBase.isURL(codeBaseDir)) {
                codeBase = new URL(codeBaseDir);
            }
        }
        if (codeBase != null) {
            installFromURL(codeBase);
        } else if (codeBaseDir != null) {
            installFromJar(codeBaseDir, inchiNatlibFile);
        }
    }

    /**
     * Finds the directory of the code that holds the wrapper class; if loading or locating it
     * throws anything, the general code base directory is used instead.
     */
    private static String getCodeBaseDir() {
        String codebasedir;
        try {
            // forces loading of the wrapper class
            Class.forName("net.sf.jniinchi.JniInchiWrapper");
            codebasedir = FindCodeBase
                    .getCodeBaseDir("/net/sf/jniinchi/JniInchiWrapper.class");
        } catch (Throwable thw) {
            codebasedir = FindCodeBase.getCodeBaseDir();
        }
        return codebasedir;
    }

    /**
     * Copies the resource into the target file in 4096-byte chunks and returns true. Returns false
     * without touching the file when the resource is not on the classpath. Nested finally blocks
     * close both streams even when copying fails.
     */
    private static boolean installFromResource(File inchiNatlibFile)
            throws IOException {
        boolean success = false;
        InputStream libStream = Inchi.class
                .getResourceAsStream("/" + libname);
        if (libStream != null) {
            try {
                FileOutputStream natLibTarget = new FileOutputStream(
                        inchiNatlibFile);
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = libStream.read(buffer)) != -1) {
                        natLibTarget.write(buffer, 0, n);
                    }
                    success = true;
                    log.fine("installed inchi from resource");
                } finally {
                    natLibTarget.close();
                }
            } finally {
                libStream.close();
            }
        } else {
            log.info("could not open from resource: " + libname);
        }
        return success;
    }

    /**
     * Under Web Start the jar name carries the "RM" cache prefix. Only libname is extracted from
     * the jar into inchiDir.
     */
    private static void installFromJar(String codebasedir, File inchiNatlibFile)
            throws IOException {
        String natjarname = null;
        if (BasicEnvironment.isWebstart()) {
            natjarname = getNativeJarName("RM", null);
        } else {
            natjarname = getNativeJarName(null, null);
        }
        File localjar = new File(codebasedir, natjarname);
        InstallFromJar.extractFromJar(localjar, libname,
                inchiDir);
    }

    /**
     * Resolves the platform jar against the code base URL, downloads it into inchiDir and extracts
     * libname from that local copy.
     */
    private static void installFromURL(URL codebase) throws IOException {
        String natjarname = getNativeJarName(null, null);
        URL remotejar = new URL(codebase, natjarname);
        File localjar = new File(inchiDir,
                natjarname);
        BasicEnvironment.downloadURL(remotejar, localjar);
        InstallFromJar.extractFromJar(localjar, libname,
                inchiDir);
    }

    /**
     * Nothing happens when the file cannot be read, so a missing library raises no error here. A
     * load failure is printed and rethrown as IllegalStateException, which the static block or
     * init then records.
     */
    private static void loadNative(File inchiNatlibFile) {
        // Load the native library
        if (inchiNatlibFile.canRead()) {
            try {
                // Same monitor that InchiExport holds around its wrapper calls.
                synchronized (JniInchiWrapper.class) {
                    // jni-inchi 0.8 takes no path: it loads the native code it bundles (x86/x86-64 only)
                    JniInchiWrapper.loadLibrary();
                }
            } catch (Exception e) {
                System.err.println("Failure while loading"
                        + " native inchi library from " + inchiNatlibFile + ":");
                e.printStackTrace();
                throw new IllegalStateException("Failure while loading"
                        + " native inchi library from " + inchiNatlibFile, e);
            }

        }
    }

    public String getNativeDinamicLinkLibraryName() {
        return libname;
    }

    public String getInChIDirectory() {
        return inchiDir.getAbsolutePath();
    }

    // Under Java Web Start the jar name gets the given cache prefix and postfix.
    public static String getNativeJarName(String cachePrefix,
            String cachePostfix) throws IOException {
        // For example, Windows or Linux with an os.arch ending in "64" gives
        // "inchi-native-windows64-1.3.jar" or "inchi-native-linux64-1.3.jar", and Mac OS gives
        // "inchi-native-macosx-1.3.1.jar". Any other platform throws IOException. A null prefix or
        // postfix is skipped.
        String jarname = null;
        if (BasicEnvironment.isWindows()) { // Windows
            String arch = System.getProperty("os.arch");
            if (arch != null && arch.endsWith("64")) {
                jarname = "inchi-native-windows64-" + INCHI_VERSION + ".jar";
            } else {
                jarname = "inchi-native-windows-" + INCHI_VERSION + ".jar";
            }
        } else if (BasicEnvironment.isMacOs()) { // Mac OS
            jarname = "inchi-native-macosx-" + INCHI_VERSION + ".1.jar";
        } else if (BasicEnvironment.isLinux()) { // Linux
            String arch = System.getProperty("os.arch");
            if (arch != null && arch.endsWith("64")) {
                jarname = "inchi-native-linux64-" + INCHI_VERSION + ".jar";
            } else {
                jarname = "inchi-native-linux-" + INCHI_VERSION + ".jar";
            }
        } else {
            throw new IOException(
                    "Unsupported platform: no InChI library for this platform");
        }
        if (BasicEnvironment.isWebstart()) {
            if (cachePrefix != null) {
                jarname = cachePrefix + jarname;
            }
            if (cachePostfix != null) {
                jarname = jarname + cachePostfix;
            }
        }
        return jarname;
    }

    /**
     * Initializes the InChI library.
     * @return True if the library could be initialized, otherwise false.
     */
    public static boolean init() {
        // A recorded failure is final. The configure and install sequence below runs again only
        // when neither loaded nor instErr is set, and a failure there is logged and recorded.
        if (instErr != null) {
            return false;
        }
        if (!loaded) {
            try {
                configure();
                install();
                loaded = true;
            } catch (Exception e) {
                log.warning(
                        e.getMessage() + " during inchi init\n" + e.toString());
                instErr = e;
                return false;
            }
        }
        return true;
    }
}
