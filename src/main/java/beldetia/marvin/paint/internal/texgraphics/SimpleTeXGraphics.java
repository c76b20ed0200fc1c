/*
 * Label graphics with no atom, centered over the whole document. Setting the location or
 * invalidating clears the per-element measurement caches, so later painting measures the elements
 * again.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.geom.Point2D;

import javax.swing.text.StyledDocument;

public class SimpleTeXGraphics extends AbstractTeXGraphics {

    Point2D location = new Point2D.Double();

    public SimpleTeXGraphics(StyledDocument document, FontSettings fontSettings, String source) {
        super(document, fontSettings, null, source, LabelPosition.CENTER);
    }

    public void setLocation(Point2D p) {
        reset();
        location = p;
    }

    public Point2D getLocation() {
        return location;
    }

    public void invalidate() {
        reset();
    }

}
