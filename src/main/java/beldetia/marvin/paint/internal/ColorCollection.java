package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * The colours of a drawing: background, foreground and the element colours, chosen for a
 * light or a dark background.
 */
public class ColorCollection {

    /**
     * Shadow grays for drawings on a light background and on a dark one.
     */
    public static final Color LIGHTBG_SHADOW_GRAY = new Color(0xC8C8C8);
    public static final Color DARKBG_SHADOW_GRAY = new Color(0x505050);

    private final Color background;
    private final boolean light;

    public ColorCollection(Color background) {
        this.background = background;
        // Lightness is decided once here; the background is final, so it cannot go out of step.
        this.light = isLight(background);
    }

    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return light ? Color.black : Color.white;
    }

    /** The colour of the extra labels (aliases, query and map labels). */
    public Color getExtraLabelColor() {
        return light ? new Color(0x3F3FB0) : new Color(0x9FC0FF);
    }

    public boolean isLight() {
        return light;
    }

    public static boolean isLight(Color c) {
        // Weighted brightness from 0 to 255, light from 128 up, and a null colour counts as light.
        // Gray 128,128,128 gives exactly 128 and is light; pure blue 0,0,255 gives about 29 and is
        // dark.
        return c == null || (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) >= 128;
    }

    /** The colour of an element by atomic number, for a light or a dark background. */
    public static Color getColor(int atno, boolean darkBackground) {
        Color c;
        // Only numbers 1 and 6 and the default change with the background; the listed others are
        // the same on both.
        switch (atno) {
            case 1: c = darkBackground ? Color.white : Color.gray; break;
            case 6: c = darkBackground ? Color.white : Color.black; break;
            case 7: c = new Color(0x3050F8); break;
            case 8: c = new Color(0xFF0D0D); break;
            case 9: case 17: c = new Color(0x1FB01F); break;
            case 15: c = new Color(0xFF8000); break;
            case 16: c = new Color(0xC8A000); break;
            case 35: c = new Color(0xA62929); break;
            case 53: c = new Color(0x940094); break;
            default: c = darkBackground ? new Color(0xD0D0D0) : new Color(0x505050);
        }
        return c;
    }
}
