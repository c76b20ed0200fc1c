/*
 * Holds an immutable font description and converts it to and from java.awt.Font. The style keeps
 * the AWT bit flags, so isBold and isItalic test them with a mask.
 */
package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;

/** A font: family, style (java.awt.Font bits) and size in points. */
public class MFont implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String family;
    private final int style;
    private final double size;

    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    public MFont(Font f) { this(f.getFamily(), f.getStyle(), f.getSize2D()); }

    public String getFamily() { return family; }

    /**
     * The Font constructor takes only an int size, so the font is made at size 1 and then derived
     * to the double size; a size of 10.5 stays 10.5 instead of becoming 10.
     */
    public Font getAWTFont() { return new Font(family, style, 1).deriveFont((float) size); }

    public int getStyle() { return style; }

    public double getSizeDouble() { return size; }

    public boolean isBold() { return (style & Font.BOLD) != 0; }

    public boolean isItalic() { return (style & Font.ITALIC) != 0; }

    @Override
    public String toString() { return family + "," + style + "," + size; }
}
