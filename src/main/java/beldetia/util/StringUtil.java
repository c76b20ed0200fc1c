package beldetia.util;

/**
 * String helpers.
 */
public class StringUtil {

    /** True when s starts with a URL scheme such as "http:", "https:", "ftp:" or "file:". */
    public static boolean isURL(String s) {
        // Case-insensitive, and it also accepts "jar:". Only the scheme is checked, not the rest.
        return s != null && s.matches("(?i)(https?|ftp|file|jar):.*");
    }

    /** The entries as {@code key=value} pairs, sorted, separated by commas. */
    public static String toSeparatedValues(java.util.Collection<? extends java.util.Map.Entry<String, ?>> entries) {
        // Sorted as whole "key=value" strings. An empty collection gives "".
        return entries.stream().map(e -> e.getKey() + "=" + e.getValue()).sorted()
                .collect(java.util.stream.Collectors.joining(", "));
    }
}
