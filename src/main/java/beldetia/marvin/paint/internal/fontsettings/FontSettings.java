/*
 * Interface for the fonts of one scale and their text metrics, each measurement taking the string
 * and the font type to use; deriveWithNewBaseFont makes a set from another base font measured in a
 * given graphics.
 */
package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * The fonts of a drawing at one scale, with their metrics.
 */
public interface FontSettings {

    Font getFont();

    Font getSmallFont();

    Font getItalicFont();

    Font getBoldFont();

    Font getBigBoldFont();

    Rectangle2D getBounds(String s, FontType type);

    FontSettings deriveWithNewBaseFont(Font newBaseFont, Graphics2D g2d);

    float getAscent(String s, FontType fontType);

    float getDescent(String s, FontType fontType);

    float getHeight(String s, FontType fontType);

    FontRenderContext getFontRenderingContext();

    boolean isSimilar(FontSettings fontSettings);
}
