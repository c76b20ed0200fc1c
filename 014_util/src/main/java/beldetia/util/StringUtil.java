package beldetia.util;

/**
 * String helpers.
 */
public class StringUtil {

    /** True when s starts with a URL scheme such as "http:", "https:", "ftp:" or "file:". */
    public static boolean isURL(String s) {
        return s != null && s.matches("(?i)(https?|ftp|file|jar):.*");
    }
}
