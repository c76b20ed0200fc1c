/*
 * Launches the viewer and sketcher wrappers through the applet runner and drives them by their
 * public methods. The tests are skipped when there is no display. The launch helper takes the
 * newest frame, disposes it and returns the wrapper it holds, so the tests call the wrapper with
 * no window on screen. A third test lays out a viewer panel for a page that gives a row count but
 * no molecules.
 */
package beldetia.marvin.applet;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JApplet;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** Applets need a display (run under xvfb-run). */
@SuppressWarnings("deprecation")
class AppletLaunchTest {

    /**
     * Returns the wrapper the runner put first into its newest frame's content pane.
     */
    private static AppletLaunch launch(String... args) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        AppletRunner.main(args);
        Frame[] frames = Frame.getFrames();
        JFrame f = (JFrame) frames[frames.length - 1];
        // The frame is disposed at once; the wrapper is still used after that.
        f.dispose();
        return (AppletLaunch) f.getContentPane().getComponent(0);
    }

    @Test
    void viewerLoadsJMViewAndRoundTripsMolecules() throws Exception {
        // The mol parameter holds two SMILES split by a newline, so the viewer gets two cells.
        JMViewLaunch view = (JMViewLaunch) launch("JMViewLaunch", "mol=CCO\nc1ccncc1");
        assertTrue(view.getDelegate() instanceof JMView);
        assertEquals(2, view.getCellCount());
        view.setM(1, "CCN");
        assertEquals("CCN", view.getM(1, "smiles").trim());
        // Ethanol, the molecule in cell 0, has formula C2H6O.
        assertEquals("C2H6O", view.evaluateChemicalTerms("formula()", 0));
        // logP() gives an empty result and sets the syntax error flag.
        assertEquals("", view.evaluateChemicalTerms("logP()", 0));
        assertTrue(view.isChemicalTermsExpressionSyntaxError());
    }

    @Test
    void viewerPageWithRowsButNoMoleculesLaysOutAnEmptyGrid() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JApplet page = new JApplet() {
            @Override
            public String getParameter(String name) {
                // The page answers only rows, with 2; every other parameter is null.
                return "rows".equals(name) ? "2" : null;
            }
        };
        ViewPanel panel = new ViewPanel(page, 2, new UserSettings());
        assertDoesNotThrow(() -> panel.init());
    }

    @Test
    void sketcherLoadsJMSketchAndEditsTheMolecule() throws Exception {
        JMSketchLaunch sketch = (JMSketchLaunch) launch("JMSketchLaunch", "mol=CCO");
        assertTrue(sketch.getDelegate() instanceof JMSketch);
        // Atom 2 is the oxygen of ethanol; undo must take its charge back to 0.
        sketch.setAtomCharge(2, -1);
        assertTrue(sketch.getMol("mrv").contains("formalCharge=\"-1\""), sketch.getMol("mrv"));
        sketch.undo();
        assertEquals(0, sketch.getAtomCharge(2));
    }
}
