package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.util.Set;

/**
 * Builds a text box of a drawing; styles are set on the selected part of the text.
 */
public interface TextBoxBuilder {

    enum FontStyle {
        PLAIN, BOLD, ITALIC, SUPERSCRIPT, SUBSCRIPT
    }

    enum VerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    void add();

    void addText(String text);

    /** Selects the characters from <code>start</code> to <code>end</code>; -1 is the end. */
    void selectText(int start, int end);

    /**
     * This and the next setter act on the range chosen by the last selectText call.
     */
    void setSelectedFontColor(Color color);

    /**
     * Family, styles and size are applied together; superscript and subscript go in the style set.
     */
    void setSelectedFont(String family, Set<FontStyle> styles, int size);

    void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal);

    void setTopLeftCoordinate(DPoint3 point);

    void setBottomRightCoordinate(DPoint3 point);
}
