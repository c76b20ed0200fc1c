package beldetia.util;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** The entries as {@code key=value} pairs, sorted, separated by commas. */
    public static String toSeparatedValues(Collection<? extends Map.Entry<String, ?>> entries) {
        return entries.stream().map(e -> e.getKey() + "=" + e.getValue()).sorted()
                .collect(Collectors.joining(", "));
    }
}
