package beldetia.core.builders.graphical;

import java.awt.Color;
import java.awt.Font;

/**
 * An abbreviation atom builder that also takes the label's color and font.
 */
public interface GraphicalAbbreviationAtomBuilder {

    /**
     * Sets the color, and below it the font, of the abbreviation label.
     */
    void setColor(Color color);

    void setFont(Font font);
}
