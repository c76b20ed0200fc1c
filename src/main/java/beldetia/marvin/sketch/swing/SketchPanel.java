/*
 * Builds a panel whose centre holds a wrapper panel around the sketch canvas, plus an editor that
 * draws through that canvas's painter. Tool queries and change listeners are forwarded to that
 * editor, so callers reach its state through the panel.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.EditorTool;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The sketcher panel: its main panel holds the drawing canvas.
 */
public class SketchPanel extends MolPanel {

    private static final long serialVersionUID = 1L;

    /** The panel around the canvas. */
    public final JPanel mainPanel = new JPanel(new BorderLayout());

    /**
     * Must be declared before editor, because field initialisers run in order and the editor takes
     * this canvas's painter.
     */
    private final SketchCanvas canvas = new SketchCanvas();

    private final MolEditor editor = new MolEditor(null, canvas.getPainter());

    private final GUIModule guiModule = new GUIModule();

    /** The look of the panel's tool bars. */
    public static class GUIModule {
        private boolean useLargeIcons;

        public boolean getUseLargeIcons() {
            return useLargeIcons;
        }
    }

    public SketchPanel() {
        // Only the preferred size, 600 by 450 pixels, is set; the layout may still give the canvas
        // another size.
        canvas.setPreferredSize(new Dimension(600, 450));
        mainPanel.add(canvas, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.CENTER);
    }

    public SketchCanvas getCanvas() {
        return canvas;
    }

    public MolEditor getEditor() {
        return editor;
    }

    public EditorTool getTool() {
        return editor.getTool();
    }

    public GUIModule getGUIModule() {
        return guiModule;
    }

    public void addSketchChangeListener(SketchChangeListener l) {
        // Listeners are registered on the editor itself, so they hear the editor's change events.
        editor.addSketchChangeListener(l);
    }
}
