package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;

/**
 * Builds a shape of a drawing. A line runs from the top left to the bottom right coordinate.
 */
public interface GraphicalObjectBuilder {

    enum GraphicalObjects {
        RECTANGLE, ROUNDEDRECTANGLE, LINE, ELLIPSE, BRACKET
    }

    enum BracketType {
        ROUND, SQUARE
    }

    /**
     * Adds the object with the settings made so far.
     */
    void add();

    /**
     * For a LINE these two points are its start and end, not box corners.
     */
    void setTopLeftCoordinate(DPoint3 point);

    void setBottomRightCoordinate(DPoint3 point);

    void setLineColor(Color color);

    void setBackgroundColor(Color color);

    void setThickness(double thickness);

    void setArcWidth(double width);

    void setArcHeight(double height);

    /**
     * The bracket type and corners are settings of a BRACKET object.
     */
    void setBracketType(BracketType type);

    void setBracketCorners(DPoint3[] corners);

    /** Draws a line with an arrow head at its end. */
    void setArrow(boolean arrow);
}
