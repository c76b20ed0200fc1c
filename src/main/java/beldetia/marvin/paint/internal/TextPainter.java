package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Draws TeX-formatted and plain strings onto a graphics, honoring PNG transparency.
 */
class TextPainter implements StringPainter {
    private final GlobalPainterContext painterContext;
    private final MolPainterCommon common;
    private final PaintSettings paintSettings;

    TextPainter(GlobalPainterContext painterContext) {
        this.painterContext = painterContext;
        this.common = painterContext.getCommon();
        this.paintSettings = painterContext.getPaintSettings();
    }

    /**
     * Auto-formatting is disabled so the string is drawn as written.
     */
    void drawTextWithoutFormatting(Graphics2D g, double x, double y, int align, String s,
               boolean clearBackground) {
        SimpleTeXDocument std = new SimpleTeXDocument(s);
        std.disableAutoFormatting();
        drawText(g, x, y, align, std, s, clearBackground);
    }

    /**
     * Draw a Marvin specific TeX document on the screen
     *
     * @param g           graphics
     * @param x           X coordinate
     * @param y           Y coordinate
     * @param align       left or vertical center alignment
     * @param doc         the document to be drawed
     * @param source      String equivalent of the document
     * @param clearBackground if true the area below the text will be cleared on the screen
     */
     void drawText(Graphics2D g, double x, double y, int align, SimpleTeXDocument doc,
                  String source, boolean clearBackground) {
         Color prevcolor = g.getColor();
         int ascent = (int) painterContext.getFontSettings(g).getAscent(doc.getDeFormattedContent(),
                 FontType.Normal);
         SimpleTeXGraphics texG = new SimpleTeXGraphics(doc, paintSettings.getFontSettings(), source);
         int w = texG.getBounds(new Point2D.Double()).width;
         int h = texG.getBounds(new Point2D.Double()).height;
         // set component's location
         int textCoordX =
                 (int) ((align & Alignment.HALIGN_CENTER.getValue()) != 0 ? Math.round(x) : Math.round(x + 0.5 * w));
         // With VALIGN_CENTER, e.g. y 50, height 12 and ascent 9 give 53, and the location's y
         // becomes 53 - 12 = 41.
         int textCoordY =
                 (int) ((align & Alignment.VALIGN_CENTER.getValue()) != 0 ?
                         Math.round(y - 0.5 * h + ascent) :
                         Math.round(y));
         Point2D.Double location = new Point2D.Double(textCoordX, textCoordY - h);
         texG.setLocation(location);
         g.setColor(prevcolor);
         Composite comp = g.getComposite();

         // SrcOut is applied only for PNG transparency; the saved composite and color are restored
         // afterwards.
         if (common.getPngTransparency()) {
             g.setComposite(AlphaComposite.SrcOut);
         }
         if (clearBackground) {
             // The background color is passed only when clearing is requested; null leaves the
             // area below the text untouched.
             texG.paintComponent(location, g, g.getColor(), g.getBackground());
         } else {
             texG.paintComponent(location, g, g.getColor(), null);
         }
         g.setComposite(comp);
         g.setColor(prevcolor);
     }
    /**
     * Draws a string, using the SrcOut composite when PNG transparency is set.
     *
     * @param g   the graphics with which the string will be drawn
     * @param s   The string to be drawn
     * @param x   X coordinate
     * @param y   Y coordinate
     */
    @Override
    public void drawString(Graphics2D g, String s, int x, int y) {
        Composite comp = g.getComposite();
        if (common.getPngTransparency()) {
            g.setComposite(AlphaComposite.SrcOut);
        }

        g.drawString(s, x, y);
        g.setComposite(comp);
    }

     /**
      * Clamps the baseline point into the clip bounds so the whole string stays visible. A clip
      * must be set, since getClipBounds returns null otherwise.
      */
     void drawStringToCanvas(String s,Graphics2D g ,int x, int y) {
         int w = g.getFontMetrics().stringWidth(s);
        int h = g.getFontMetrics().getHeight();
        int xcanv = x;
        int ycanv = y;
        // With clip x 0 and width 100, a string 30 wide starting past 69 is moved back to 69.
        if (x > g.getClipBounds().x + g.getClipBounds().width - w - 1) {
            xcanv = g.getClipBounds().x + g.getClipBounds().width - w - 1;
        } else if (x < g.getClipBounds().x + 1) {
            xcanv = g.getClipBounds().x + 1;
        }
        // y is a baseline, so it is kept at least one line height below the clip top.
        if (y < g.getClipBounds().y + h) {
            ycanv = g.getClipBounds().y + h;
        } else if (y > g.getClipBounds().y + g.getClipBounds().height) {
            ycanv = g.getClipBounds().y + g.getClipBounds().height;
        }
        drawString(g, s, xcanv, ycanv);

    }
  }
