/*
 * Paints a text box by first taking the screen bounds of all its points, then filling and framing
 * them, then writing each line of plain text at a font size scaled with the transform. All drawing
 * goes to a copy of the graphics that is disposed at the end, so the caller's colour, font and
 * stroke stay as they were.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints a text box: its background and frame when it has them, and its text lines in the
 * document's default font (sized in points at the default scale), from the top left of the
 * box, or centred on a box of one point (such as a reaction plus sign).
 */
public class MTextBoxPainter implements GraphicsPainter {

    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D t, MolPainterCommon common, boolean isFocused, Color c,
            Color selc, Color focusc) {
        MTextBox box = (MTextBox) mo;
        Rectangle2D r = null;
        for (int i = 0; i < box.getPointCount(); i++) {
            DPoint3 p = box.getPoint(i).getLocation(t);
            if (r == null) {
                r = new Rectangle2D.Double(p.x, p.y, 0, 0);
            } else {
                r.add(p.x, p.y);
            }
        }
        // A box without points has no bounds, so nothing is drawn.
        if (r == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        if (box.getBackground() != null) {
            g2.setColor(box.getBackground());
            g2.fill(r);
        }
        if (box.hasOutline() && r.getWidth() > 0) {
            g2.setColor(box.getLineColor());
            // The frame is at least one pixel wide however small the scale.
            g2.setStroke(new BasicStroke((float) Math.max(1, box.getThickness() * Math.abs(t.getScale()))));
            g2.draw(r);
        }
        MFont mf = box.getTextDocument().getDefaultFont();
        // Font points scale relative to the default scale: size 10 at twice the default scale
        // becomes 20; the result is kept at least 1.
        float size = (float) (mf.getSizeDouble() * Math.abs(t.getScale()) / MolPainterCommon.DEFAULT_PAINT_SCALE);
        g2.setFont(new Font(mf.getFamily(), (mf.isBold() ? Font.BOLD : 0) | (mf.isItalic() ? Font.ITALIC : 0), 1)
                .deriveFont(Math.max(1f, size)));
        g2.setColor(box.isSelected() && selc != null ? selc : c);
        FontMetrics fm = g2.getFontMetrics();
        // A limit of -1 keeps trailing empty lines, so a final newline still takes a line of
        // height.
        String[] lines = box.getTextDocument().getPlainText().split("\n", -1);
        boolean point = r.getWidth() < 1;
        // For a point-like box the whole text block is centred vertically on it; each baseline is
        // the line's top plus the ascent.
        double y = point ? r.getCenterY() - lines.length * fm.getHeight() / 2.0 : r.getMinY();
        for (String line : lines) {
            int w = fm.stringWidth(line);
            double x = point ? r.getCenterX() - w / 2.0 : r.getMinX();
            g2.drawString(line, (float) x, (float) (y + fm.getAscent()));
            y += fm.getHeight();
        }
        g2.dispose();
    }
}
