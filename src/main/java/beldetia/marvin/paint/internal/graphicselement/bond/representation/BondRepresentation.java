package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The graphics of one bond on the screen.
 */
public interface BondRepresentation {

    /** Fills the bond's lines with the graphics' current paint. */
    void paint(Graphics2D g);

    /** The screen bounds of the bond's lines. */
    Rectangle2D getBounds();
}
