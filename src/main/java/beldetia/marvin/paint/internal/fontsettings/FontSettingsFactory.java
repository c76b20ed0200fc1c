/*
 * Creates GraphicalFontSettings from a font after raising its size to a minimum that depends on
 * the graphics target: 4 for iText PDF graphics and 3 otherwise, after PDF fonts below 1 are first
 * lifted to 1. For example, a 2.5 font on ordinary graphics becomes 3.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.Graphics2D;

public class FontSettingsFactory {

    public static FontSettings buildFromGraphicalFonts(Font font, Graphics2D graphics) {
        Font fontToUse = font;
        if (VectorGraphicsUtil.isPDFGraphics(graphics) && fontToUse.getSize2D() < 1.0f) {
            fontToUse = fontToUse.deriveFont(1.0f);
        }
        // minimal font size: 4 for iText PDF graphics, 3 otherwise
        if (VectorGraphicsUtil.isITextPDFGraphics(graphics)) {
            if (fontToUse.getSize2D() < 4.f) {
                fontToUse = fontToUse.deriveFont(4.0f);
            }
        } else {
            if (fontToUse.getSize2D() < 3.f) {
                fontToUse = fontToUse.deriveFont(3.0f);
            }
        }

        return new GraphicalFontSettings(fontToUse, graphics);
    }

}
