/*
 * Supplies fonts and text measurements derived from one base font for a given Graphics2D. The
 * constructor keeps the base font and captures the base font's render context, which is used for
 * all later string measurements. It also caches integer ascent, descent and height from
 * FontMetrics for every FontType. The ascent, descent and height getters measure with LineMetrics
 * under that render context and use the cached integers only when the measured value is zero. The
 * variant fonts for each FontType are derived from the base font on every call rather than stored.
 */
package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.util.FontUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;

/**
 * Graphical font information.
 */
class GraphicalFontSettings implements FontSettings {

    /**
     * Tolerance used by sameFonts when comparing font sizes.
     */
    private static final double DOUBLE_PRECISION = 1.0e-6;

    protected final Font baseFont;

    // Keeps a font render context, which contains all parameters for
    // getting font information.
    final FontRenderContext fontRenderingContext;

    final EnumMap<FontType, Integer> ascentMap;
    final EnumMap<FontType, Integer> descentMap;
    final EnumMap<FontType, Integer> heightMap;

    public GraphicalFontSettings(Font newBaseFont, Graphics2D g) {
        baseFont = newBaseFont;

        // Use the G2D instance to get info about fonts.
        final FontRenderContext curFRC = FontUtil.getFontMetrics(baseFont, g).
                getFontRenderContext();
        fontRenderingContext = curFRC;

        ascentMap = new EnumMap<FontType, Integer>(FontType.class);
        descentMap = new EnumMap<FontType, Integer>(FontType.class);
        heightMap = new EnumMap<FontType, Integer>(FontType.class);

        // Relies on baseFont already being set, because getFont(type) derives each variant from
        // it; any type outside the five handled cases makes the constructor throw.
        for (FontType type : FontType.values()) {
            FontMetrics fm = FontUtil.getFontMetrics(getFont(type), g);
            ascentMap.put(type, fm.getAscent());
            descentMap.put(type, fm.getDescent());
            heightMap.put(type, fm.getHeight());
        }
    }

    @Override
    public Font getFont() {
        return baseFont;
    }

    @Override
    public Font getSmallFont() {
        // Scales the font to 10/13 of the base size; for example, 13 becomes 10 and 12 becomes
        // about 9.23.
        return baseFont.deriveFont(baseFont.getSize2D() * 10f / 13f);
    }

    @Override
    public Font getItalicFont() {
        return baseFont.deriveFont(Font.ITALIC);
    }

    @Override
    public Font getBoldFont() {
        return baseFont.deriveFont(Font.BOLD);
    }

    @Override
    public Font getBigBoldFont() {
        // Bold at one and a half times the base size; for example, 12 becomes 18.
        return baseFont.deriveFont(Font.BOLD, baseFont.getSize2D() * 1.5f);
    }

    @Override
    public Rectangle2D getBounds(String s, FontType type) {
        Font tmp = getFont(type);
        // Every font type is measured with the render context captured from the base font.
        Rectangle2D tmp2 = tmp.getStringBounds(s, fontRenderingContext);
        return tmp2;
    }

    /**
     * Maps a FontType to its derived font. Unhandled types fail the assertion when assertions are
     * enabled, and otherwise throw RuntimeException from the default branch.
     */
    private Font getFont(FontType type) {
        assert type == FontType.Normal
                || type == FontType.Bold || type == FontType.BigBold
                || type == FontType.Small || type == FontType.Italic;
        Font font;

        switch (type) {
            case Normal:
                font = getFont();
                break;
            case Bold:
                font = getBoldFont();
                break;
            case BigBold:
                font = getBigBoldFont();
                break;
            case Small:
                font = getSmallFont();
                break;
            case Italic:
                font = getItalicFont();
                break;
            default:
                throw new RuntimeException("Not handled font type");
        }
        return font;
    }

    /**
     * Returns a new GraphicalFontSettings with the given font as the base font.
     */
    protected GraphicalFontSettings deriveWithFonts(final Font newBaseFont, Graphics2D g2d) {
        return new GraphicalFontSettings(newBaseFont, g2d);
    }

    @Override
    public FontSettings deriveWithNewBaseFont(final Font newBaseFont, Graphics2D g2d) {
        return deriveWithFonts(newBaseFont, g2d);
    }

    @Override
    public float getAscent(String s, final FontType fontType) {
        String measureString = s;
        // A null string is measured with a sample character, so the caller still gets an ascent
        // for the font.
        if (s == null) {
            measureString = "f";
        }

        Font tmp = getFont(fontType);

        final float value = tmp.getLineMetrics(measureString, fontRenderingContext).getAscent();
        // A zero from LineMetrics is replaced by the cached FontMetrics ascent, which is a whole
        // number.
        if (value == 0d) {
            // fall back to the cached font metrics
            return ascentMap.get(fontType);
        } else {
            return value;
        }
    }

    @Override
    public float getDescent(String s, final FontType fontType) {
        String measureString = s;
        if (s == null) {
            measureString = "q";
        }

        Font tmp = getFont(fontType);

        final float value = tmp.getLineMetrics(measureString, fontRenderingContext).getDescent();
        if (value == 0f) {
            // fall back to the cached font metrics
            return descentMap.get(fontType);
        } else {
            return value;
        }
    }

    @Override
    public float getHeight(String s, final FontType fontType) {
        String measureString = s;
        if (s == null) {
            // Null is measured with a sample that has both a tall and a descending character, so
            // the height covers both.
            measureString = "fq";
        }

        Font tmp = getFont(fontType);
        float value = tmp.getLineMetrics(measureString, fontRenderingContext).getHeight();
        if (value == 0f) {
            // fall back to the cached font metrics
            value = heightMap.get(fontType);
        }
        return value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[{");
        sb.append(baseFont);
        sb.append("}]");
        return sb.toString();
    }

    @Override
    public FontRenderContext getFontRenderingContext() {
        return fontRenderingContext;
    }

    @Override
    public boolean isSimilar(FontSettings fontSettings) {
        if (fontSettings == null) {
            return false;
        }

        // Only the base fonts are compared, by family, style and a size within DOUBLE_PRECISION;
        // render contexts and cached metrics are ignored, and a null argument is never similar.
        return sameFonts(getFont(), fontSettings.getFont());
    }

    private boolean sameFonts(Font font, Font otherFont) {
        // Two null fonts count as the same; exactly one null does not.
        if (font == null && otherFont == null) {
            return true;
        } else if (font == null || otherFont == null) {
            return false;
        } else {
            return font.getFamily().equals(otherFont.getFamily()) && font.getStyle() == otherFont.getStyle() && Math.abs(font.getSize2D() - otherFont.getSize2D()) < DOUBLE_PRECISION;
        }
    }
}
