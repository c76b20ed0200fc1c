package beldetia.marvin.util.text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decoding of the strings a web page hands to an applet.
 */
public final class EncodingUtil {

    private static final String JS_PREFIX = "@javascript-URI-encoded@";

    private EncodingUtil() {
    }

    /**
     * Decodes a value that JavaScript marked with {@value #JS_PREFIX} and URI-encoded;
     * other values (and null) are returned as they are.
     */
    public static String decodeJs(String s) {
        if (s == null || !s.startsWith(JS_PREFIX)) {
            return s;
        }
        try {
            return URLDecoder.decode(s.substring(JS_PREFIX.length()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
