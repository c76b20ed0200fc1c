/*
 * Checks the pKa calculator: its table output from the command-line runner, and a run through the
 * plugin runner without a licence. Output lines are split on any line break, and cells are
 * tab-separated with empty cells for missing values.
 */
package beldetia.marvin.plugin;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.Calculator;
import beldetia.marvin.common.swing.MolPanel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CalculatorPluginTest {

    static {
        // Headless mode is set when the class is initialised, before any test creates a panel.
        System.setProperty("java.awt.headless", "true");
    }

    private static String[] calculate(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Calculator.run(args, new PrintStream(out, true));
        // \R matches any line break, so the split works with either CRLF or LF endings.
        return out.toString().split("\\R");
    }

    @Test
    void pKaTableHasAHeaderAndOneRowPerMolecule() throws Exception {
        String[] lines = calculate("pka", "NCC(=O)O", "CCC");
        // Columns are id, two acidic and two basic values, then the atoms they belong to.
        assertEquals("id\tapKa1\tapKa2\tbpKa1\tbpKa2\tatoms", lines[0]);
        // Atom numbers start at 1: in NCC(=O)O the nitrogen is 1 and the hydroxyl oxygen 5.
        assertEquals("1\t4.76\t\t10.60\t\t5,1", lines[1]); // glycine: the acid O and the amine N
        assertEquals("2\t\t\t\t\t", lines[2]);              // propane: no ionisable group
        assertArrayEquals(new String[] {"id\tapKa1\tapKa2\tatoms", "1\t4.76\t\t4"},
                calculate("pka", "-t", "acidic", "CC(=O)O"));
        assertArrayEquals(new String[] {"id\tbpKa1\tbpKa2\tatoms", "1\t10.60\t\t3"},
                calculate("pka", "-t", "basic", "CCN"));
    }

    @Test
    void withoutLicenceTheRunnerCalculatesInEvaluationMode() throws Exception {
        List<String> errors = new ArrayList<>();
        // The panel's error display only records each message, so errors can be read afterwards
        // instead of being shown.
        MolPanel panel = new MolPanel() {
            @Override
            public ErrorDisplay getErrorDisplay() {
                return (message, t) -> errors.add(message);
            }
        };
        PluginFactory factory = new PluginFactory(panel);
        // Precondition: pKa must be in demo-only mode for this run to test evaluation mode.
        assertTrue(LicenseHandler.getInstance().isDemoModePluginOnly("pKa"));
        // The parameters are the plugin name, the molecule and 0.
        new CalculatorPluginRunnerImpl().run(new CalculatorPuginParameters(factory, panel,
                new Object[] {"pka", MolImporter.importMol("CC(=O)O"), 0}));
        // the plugin ran; then the evaluation notice, which needs a screen, stopped the run
        assertEquals(4.76, factory.getPlugin(0).getResult("acidic", "1"));
        // The last recorded message must be the one that stopped the run.
        assertTrue(errors.get(errors.size() - 1).startsWith("Cannot run plugin: pKa"), errors.toString());
    }
}
