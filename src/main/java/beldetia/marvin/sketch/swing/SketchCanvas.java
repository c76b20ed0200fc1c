/*
 * Paints an MDocument scaled to fit the component's area inside its insets, and records mouse
 * state in CalculationPromoter. Presses and releases switch the pressing flag. Mouse moves set the
 * hover flag, which each finished paint clears, so it reports only moves since the last paint.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The drawing area of the sketcher: paints its document, fitted to the area, with a {@link MolPainter}.
 */
public class SketchCanvas extends JComponent {

    private static final long serialVersionUID = 1L;

    /**
     * The painter is transient and so null after deserialization; getPainter creates it on first
     * use in either case.
     */
    private transient MolPainter painter;
    private MDocument document;

    public SketchCanvas() {
        setBackground(Color.white);
        setOpaque(true);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The pressing flag stays true from press to release, which spans any drag in
                // between.
                CalculationPromoter.setMousePressing(true);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                CalculationPromoter.setMousePressing(false);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                CalculationPromoter.setHoverChanged(true);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public MolPainter getPainter() {
        if (painter == null) {
            painter = new MolPainter();
        }
        return painter;
    }

    public MDocument getDocument() {
        return document;
    }

    public void setDocument(MDocument document) {
        this.document = document;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        // The component is opaque, so it fills its whole area itself before painting; a null
        // document leaves just the background.
        g.fillRect(0, 0, getWidth(), getHeight());
        if (document != null) {
            Insets in = getInsets();
            MolPainter p = getPainter();
            p.setBackground(getBackground());
            // The fit is recomputed on every paint, so a resize or a new document is fitted to the
            // current size at once.
            p.fitToRectangle(document, new Rectangle2D.Double(in.left, in.top,
                    getWidth() - in.left - in.right, getHeight() - in.top - in.bottom));
            p.paint((Graphics2D) g, document);
        }
        // The hover flag is cleared only after painting, so a move during this paint stays
        // reported until the next one.
        CalculationPromoter.setHoverChanged(false);
    }
}
