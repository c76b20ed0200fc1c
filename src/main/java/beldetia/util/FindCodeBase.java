package beldetia.util;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * Finds the directory (the "code base") that the jar or class directory of a class resource lies in.
 */
public final class FindCodeBase {

    private FindCodeBase() {}

    /** @return the code base directory of the toolkit's own classes */
    public static String getCodeBaseDir() {
        // Example: the class beldetia.util.FindCodeBase gives "/beldetia/util/FindCodeBase.class".
        return getCodeBaseDir("/" + FindCodeBase.class.getName().replace('.', '/') + ".class");
    }

    /**
     * @param resource absolute resource name, e.g. {@code /net/sf/jniinchi/JniInchiWrapper.class}
     * @return the directory holding the jar (or the class directory root) of the resource: a file path for local
     *         files, else a URL; null if the resource is not found
     */
    public static String getCodeBaseDir(String resource) {
        URL u = FindCodeBase.class.getResource(resource);
        if (u == null) {
            return null;
        }
        String s = u.toString();
        if (s.startsWith("jar:") && s.contains("!/")) {
            // Example: "jar:file:/a/b/x.jar!/p/C.class" becomes "file:/a/b/".
            s = s.substring(4, s.indexOf("!/"));
            s = s.substring(0, s.lastIndexOf('/') + 1);
        } else {
            // Keeps the resource's leading slash: "file:/a/classes/p/C.class" with "/p/C.class"
            // gives "file:/a/classes/".
            s = s.substring(0, s.length() - resource.length() + 1);
        }
        if (!s.startsWith("file:")) {
            return s;
        }
        try {
            // Going through URI decodes escapes such as %20 into spaces.
            return new File(new URI(s)).getPath();
        } catch (Exception e) {
            // A string that is not a valid file URI is returned as it is.
            return s;
        }
    }

    /** Whether the code base is a URL rather than a local path. */
    public static boolean isURL(String s) {
        return StringUtil.isURL(s);
    }
}
