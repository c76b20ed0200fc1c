/*
 * Provides an in-canvas editor for an atom label: a text pane with accept and cancel buttons below
 * it, placed at the atom's screen point. The widget is sized to the rendered label text and pushed
 * back inside the canvas when it would stick out. Invalidation marks the placement stale, so the
 * next paint recomputes it. Both buttons act through simulated key presses on the text pane, and
 * saving is handed to a LabelSaver with the shared context.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;

public class LabelEditorWidget extends JComponent {

    private static final String ACCEPT_BUTTON_ICON = "/com/beldetia/icons/common/tick16.png";
    private static final String CANCEL_BUTTON_ICON = "/com/beldetia/icons/common/cross16.png";
    private static final int BUTTON_SIZE = 16;
    private static final int BUTTON_ICON_SIZE = 8;
    private static final long serialVersionUID = 851294671446369618L;
    /**
     * With a 16 px button this gives a 38 px minimum width.
     */
    private static final int MIN_WIDGET_WIDTH = BUTTON_SIZE + 22; //the minimum width includes 2 buttons
    private static final int MARGIN_X = 5;
    private static final int MARGIN_Y = 3;

    private final JTextPane editor;
    private boolean locationIsValid = false; // this is for putting the widget next to the atom in proper position

    private JButton cancel = new JButton();
    private JButton accept = new JButton();
    private LabelSaver saver = new LabelSaver();

    //containing some parameters
    private LabelEditorContext context;

    public LabelEditorWidget(LabelEditorContext context) {
        this.context = context;
        // The editor must exist before initLocation, because the placement measures its text.
        this.editor = new LabelEditorComponent(context);
        initLocation();
        decorateWidget();
        add(editor);
        add(cancel);
        add(accept);
        initButtonEvents();
    }

    private void initButtonEvents() {
        accept.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The accept button sends a simulated Enter press to the text pane, so the pane's
                // own key handling treats the click exactly like pressing Enter.
                editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, e.getWhen(), 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_UNKNOWN));
            }
        });
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Likewise, the cancel button sends a simulated Escape press.
                editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, e.getWhen(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_UNKNOWN));
            }
        });
    }

    /**
     * Places the widget next to the atom label. The bounds of the
     * label text are calculated around the screen point of the atom,
     * then the widget (text and buttons) is shifted to stay inside
     * the canvas.
     */
    private synchronized void initLocation() {
        SimpleTeXGraphics g = new SimpleTeXGraphics(context.getDocument(), context.getFontSettings(), editor.getText());

        // The atom's model coordinates are converted to a screen point, and the label bounds are
        // centered on that point.
        Point location = context.getGraphicalPointCalculator().calcGP(context.getAtom().getX(),
                context.getAtom().getY(), context.getAtom().getZ());

        TeXGraphicsConfiguration build = new TeXGraphicsConfiguration(null, editor.getText(), context.getFontSettings(), LabelPosition.CENTER);
        Rectangle textBounds = TeXGraphicsFactory.getTeXGraphics(build).getBounds(location);

        // The width adds three horizontal margins and never goes below the minimum, and the height
        // adds three vertical margins plus a button row. For text bounds of 40x20 this gives
        // max(55, 38) = 55 wide and 20 + 9 + 16 = 45 high.
        int widgetWidth = Math.max(textBounds.width + 3 * MARGIN_X, MIN_WIDGET_WIDTH);
        int widgetHeight = textBounds.height + 3 * MARGIN_Y + BUTTON_SIZE;

        Rectangle widgetBoundsWithButtons = new Rectangle(textBounds.x, textBounds.y, widgetWidth, widgetHeight);

        // Each axis is clamped on its own, and the low edge takes priority. A widget starting left
        // of the canvas moves to its left edge; one overhanging the right edge is shifted so its
        // right side meets the canvas edge. The same rule applies vertically.
        if (!context.getCanvas().getBounds().contains(widgetBoundsWithButtons)) {
            if (widgetBoundsWithButtons.getMinX() < context.getCanvas().getBounds().getMinX()) {
                widgetBoundsWithButtons.x = (int) context.getCanvas().getBounds().getX();
            } else if (widgetBoundsWithButtons.getMaxX() > context.getCanvas().getBounds().getMaxX()) {
                widgetBoundsWithButtons.x = (int) context.getCanvas().getBounds().getMaxX() - widgetWidth;
            }

            if (widgetBoundsWithButtons.getMinY() < context.getCanvas().getBounds().getMinY()) {
                widgetBoundsWithButtons.y = (int) context.getCanvas().getBounds().getY();
            } else if (widgetBoundsWithButtons.getMaxY() > context.getCanvas().getBounds().getMaxY()) {
                widgetBoundsWithButtons.y = (int) context.getCanvas().getBounds().getMaxY() - widgetHeight;
            }
        }

        //final positions
        editor.setBounds(0, 0, widgetWidth, textBounds.height + 3 * MARGIN_Y);
        // The widget takes the clamped screen bounds, while the children use coordinates relative
        // to the widget: the editor fills the top, and the buttons sit in the row below it.
        setBounds(widgetBoundsWithButtons);
        // Cancel starts 30 px from the right edge, and accept sits flush right.
        cancel.setBounds(widgetWidth - 30, textBounds.height + 3 * MARGIN_Y, BUTTON_SIZE, BUTTON_SIZE);
        accept.setBounds(widgetWidth - BUTTON_SIZE, textBounds.height + 3 * MARGIN_Y, BUTTON_SIZE, BUTTON_SIZE);

        // Marks the placement as current until the next invalidate.
        locationIsValid = true;
    }

    private void decorateWidget() {
        assert editor != null;
        editor.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1), editor.getBorder()));
        editor.setMargin(new Insets(MARGIN_Y, MARGIN_X, MARGIN_Y, MARGIN_X));

        ImageIcon acceptIcon = new ImageIcon(this.getClass().getResource(ACCEPT_BUTTON_ICON));
        ImageIcon cancelIcon = new ImageIcon(this.getClass().getResource(CANCEL_BUTTON_ICON));
        // The icons are scaled to 8 px so they fit inside the 16 px buttons.
        accept.setIcon(new ImageIcon(acceptIcon.getImage().getScaledInstance(BUTTON_ICON_SIZE, BUTTON_ICON_SIZE, Image.SCALE_SMOOTH)));
        cancel.setIcon(new ImageIcon(cancelIcon.getImage().getScaledInstance(BUTTON_ICON_SIZE, BUTTON_ICON_SIZE, Image.SCALE_SMOOTH)));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Placement is recomputed only when the component is invalid or its location is stale, and
        // it is skipped while the editor text is empty.
        if (!isValid() || !locationIsValid) {
            if (!editor.getText().isEmpty()) initLocation();
            super.paintComponent(g);
        }
    }

    public LabelEditorContext getContext() {
        return context;
    }

    JTextPane getEditor() {
        return editor;
    }

    public boolean save() {
        return saver.save(context);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Clearing the flag after Swing's own invalidation forces initLocation to run again on the
        // next paint.
        locationIsValid = false;
    }
}
