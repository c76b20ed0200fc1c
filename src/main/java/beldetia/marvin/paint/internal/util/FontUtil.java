package beldetia.marvin.paint.internal.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Font metrics with or without a graphics context.
 */
public class FontUtil {

    /**
     * One shared 1×1 image context gives the metrics when no graphics is passed. Its default font
     * render context decides them.
     */
    private static final Graphics2D METRICS_SOURCE =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    private FontUtil() {
    }

    /** The metrics of the font in the context, or in a default context when {@code g} is null. */
    public static FontMetrics getFontMetrics(Font font, Graphics2D g) {
        return g != null ? g.getFontMetrics(font) : METRICS_SOURCE.getFontMetrics(font);
    }
}
