package beldetia.core.builders.graphical;

import java.awt.Color;

/**
 * A bond builder that also takes the bond's look.
 */
public interface GraphicalBondBuilder {

    enum DisplayMode {
        PLAIN, BOLD, HASHED
    }

    void setColor(Color color);

    /**
     * Sets the line width of the drawn bond.
     */
    void setThickness(double thickness);

    void setDisplayMode(DisplayMode mode);
}
