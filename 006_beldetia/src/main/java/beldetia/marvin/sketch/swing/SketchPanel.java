package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolPanel;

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

    private final SketchCanvas canvas = new SketchCanvas();

    public SketchPanel() {
        canvas.setPreferredSize(new Dimension(600, 450));
        mainPanel.add(canvas, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.CENTER);
    }

    public SketchCanvas getCanvas() {
        return canvas;
    }
}
