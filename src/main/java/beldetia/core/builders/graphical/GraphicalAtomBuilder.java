package beldetia.core.builders.graphical;

import java.awt.Color;
import java.awt.Font;

/**
 * An atom builder that also takes the atom's color and font.
 */
public interface GraphicalAtomBuilder {

    /**
     * Sets the color, and below it the font, of the atom.
     */
    void setColor(Color color);

    void setFont(Font font);
}
