/*
 * Shows annotation progress in a small window with a progress bar. Each change is posted with
 * invokeLater, so the methods can be called from the worker thread while Swing work stays on the
 * event thread.
 */
package beldetia.naming.document.annotate;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** A small window showing the progress of the annotation. */
public class SwingProgressBar {

    private final JFrame frame = new JFrame("Document Annotator");
    private final JProgressBar bar = new JProgressBar(0, 100);

    public SwingProgressBar(String message) {
        bar.setStringPainted(true);
        bar.setString(message);
        frame.add(bar);
        frame.setSize(480, 70);
        frame.setLocationRelativeTo(null);
    }

    public void start() {
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
    }

    public void stop() {
        SwingUtilities.invokeLater(frame::dispose);
    }

    /**
     * Takes a value from 0 to 100 and truncates it; ProgressInfo carries a fraction of 1, so that
     * value must be scaled by 100 first.
     */
    public void showProgress(double percent, String message) {
        SwingUtilities.invokeLater(() -> {
            bar.setValue((int) percent);
            bar.setString(message);
        });
    }
}
