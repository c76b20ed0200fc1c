package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Graphics2D;

import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * Tells the vector graphics (PDF) contexts apart from screen and image contexts.
 */
public class VectorGraphicsUtil {

    /**
     * Only static helpers; no instances.
     */
    private VectorGraphicsUtil() {
    }

    /** Whether the context writes a FreeHEP PDF. */
    public static boolean isPDFGraphics(Graphics2D g) {
        return g instanceof PDFGraphics2D;
    }

    /** Whether the context writes an iText PDF (recognised by its class name; iText is optional). */
    public static boolean isITextPDFGraphics(Graphics2D g) {
        // Comparing the class name needs no iText class at runtime. A null graphics gives false.
        return g != null && g.getClass().getName().startsWith("com.itextpdf.");
    }
}
