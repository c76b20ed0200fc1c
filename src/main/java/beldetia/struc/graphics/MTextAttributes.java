package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;

/** Attributes of a run of text: which attributes are set, sub/superscript level, colour, font, scale and offsets. */
public class MTextAttributes implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int setBits, subLevel;
    private final Color foreground;
    private final MFont font;
    private final double scale, dx, dy;

    /**
     * Values are stored as given, and the Color and MFont objects are shared. A null font makes
     * MTextDocument.getAttrFont fall back to the default font.
     */
    public MTextAttributes(int setBits, int subLevel, Color foreground, MFont font, double scale, double dx, double dy) {
        this.setBits = setBits;
        this.subLevel = subLevel;
        this.foreground = foreground;
        this.font = font;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    /** Sub/superscript level: negative for subscripts, positive for superscripts. */
    public int getSubLevel() { return subLevel; }

    public Color getForeground() { return foreground; }

    public MFont getFont() { return font; }

    public double getScale() { return scale; }

}
