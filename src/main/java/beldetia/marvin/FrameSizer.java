package beldetia.marvin;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Gives a frame its size, kept by a later pack(): the user's last size, kept inside the screen.
 */
public class FrameSizer {

    private static final Dimension DEFAULT_SIZE = new Dimension(800, 600);

    private FrameSizer() {
    }

    public static void setSize(JFrame frame, Dimension size) {
        // A null or non-positive size falls back to 800×600.
        Dimension d = (size != null && size.width > 0 && size.height > 0) ? size : DEFAULT_SIZE;
        Rectangle screen = frame.getGraphicsConfiguration().getBounds();
        // Each side is capped at the bounds of the frame's screen, e.g. 2000×600 on a 1920×1080
        // screen gives 1920×600.
        Dimension fitted = new Dimension(Math.min(d.width, screen.width), Math.min(d.height, screen.height));
        frame.setSize(fitted);
        // The preferred size is set too, so a later pack() keeps this size.
        frame.setPreferredSize(fitted);
    }
}
