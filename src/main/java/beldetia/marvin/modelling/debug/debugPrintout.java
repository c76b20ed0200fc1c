package beldetia.marvin.modelling.debug;

import java.io.PrintStream;
import java.util.Locale;

/**
 * HTML debug log with nested sections, written to a stream (standard error by default).
 */
public class debugPrintout {

    private final PrintStream out;
    private int level = 0;

    public debugPrintout() {
        this(System.err);
    }

    public debugPrintout(PrintStream out) {
        this.out = out;
    }

    /** Right-aligned fixed-point text of d, at least width characters, frac digits after the point. */
    public static String formatNumber(int width, int frac, double d) {
        // Locale.US keeps the decimal point a dot under any default locale. For example, (8, 3,
        // 3.14159) gives "   3.142".
        return String.format(Locale.US, "%" + width + "." + frac + "f", d);
    }

    public void print(String s) {
        out.print(s);
    }

    public void println(String s) {
        // The text is written without HTML escaping, so callers may embed markup, as reportError
        // does.
        out.println(s + "<BR>");
    }

    public void reportError(String s) {
        println("<FONT COLOR=RED>" + s + "</FONT>");
    }

    /** Opens a section with the given title. */
    public void incLevel(String title) {
        level++;
        // HTML has no heading beyond H6, so deeper sections reuse H6 and nest only through
        // BLOCKQUOTE.
        out.println("<H" + Math.min(level, 6) + ">" + title + "</H" + Math.min(level, 6) + "><BLOCKQUOTE>");
    }

    public void decLevel() {
        // Calls beyond the opened sections are ignored, so level never goes below 0.
        if (level > 0) {
            level--;
            out.println("</BLOCKQUOTE>");
        }
    }
}
