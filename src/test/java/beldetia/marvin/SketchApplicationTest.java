package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window and the error dialog need a display (run under xvfb-run). */
class SketchApplicationTest {

    /**
     * A V2000 molfile with three heavy atoms and two single bonds, and no hydrogens listed, so the
     * pane should report exactly 3 atoms.
     */
    private static final String ETHANOL = "ethanol\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n    1.3000    0.7500    0.0000 C   0  0\n"
            + "    2.6000    0.0000    0.0000 O   0  0\n  1  2  1  0\n  2  3  1  0\nM  END\n";

    @Test
    void startWithAMoleculeFileShowsItInTheWindow(@TempDir Path dir) throws Exception {
        // Skips instead of failing when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Path mol = Files.writeString(dir.resolve("ethanol.mol"), ETHANOL);
        SketchApplication.main(new String[] {mol.toString()});
        // An empty task queued after main returns runs only once the events main queued have run,
        // so the window exists by the next line.
        SwingUtilities.invokeAndWait(() -> { });
        SketchApplication frame = null;
        // Frame.getFrames() also lists frames that are already disposed, so only a displayable one
        // is taken.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SketchApplication && f.isDisplayable()) {
                frame = (SketchApplication) f;
            }
        }
        try {
            MSketchPane pane = (MSketchPane) frame.getContentPane();
            assertEquals(3, pane.getMol().getAtomCount());
            assertTrue(frame.getTitle().startsWith("ethanol.mol - MarvinSketch"), frame.getTitle());
            JMenu file = frame.getJMenuBar().getMenu(0);
            assertEquals("New", file.getItem(0).getText());
            assertEquals("exit", file.getItem(file.getItemCount() - 1).getActionCommand());
        } finally {
            // Disposing in finally keeps this window from lingering into other tests.
            frame.dispose();
        }
    }

    @Test
    void thePaneReadsAFileAndReportsOneItCannotRead(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Path bad = dir.resolve("bad.mol");
        Files.writeString(bad, "not a molfile");
        MSketchPane pane = new MSketchPane(new UserSettings());
        pane.setConfirmExit(false);
        // setMol blocks while the modal error dialog is open, so a second thread has to find the
        // dialog, record its message and close it.
        CompletableFuture<String> shown = new CompletableFuture<>();
        Thread closer = new Thread(() -> {
            while (!shown.isDone()) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle())) {
                        // The JOptionPane is the first component of the dialog's content pane.
                        JOptionPane message = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        shown.complete(String.valueOf(message.getMessage()));
                        // Disposal is handed to the event thread rather than done from this
                        // polling thread.
                        SwingUtilities.invokeLater(w::dispose);
                    }
                }
                // Polls every 50 ms (50,000,000 ns).
                LockSupport.parkNanos(50_000_000L);
            }
        });
        // As a daemon thread, it cannot keep the JVM alive if no dialog ever appears.
        closer.setDaemon(true);
        closer.start();
        pane.setMol(bad.toFile(), null); // returns when the modal error dialog is closed
        // The timeout makes the test fail after 10 s instead of hanging.
        String message = shown.get(10, TimeUnit.SECONDS);
        assertTrue(message.startsWith("Cannot read " + bad), message);
        assertTrue(pane.getMol().isEmpty());
        // The same pane must still load a good file after a failed read.
        pane.setMol(Files.writeString(dir.resolve("ethanol.mol"), ETHANOL).toFile(), null);
        assertEquals(3, pane.getMol().getAtomCount());
    }
}
