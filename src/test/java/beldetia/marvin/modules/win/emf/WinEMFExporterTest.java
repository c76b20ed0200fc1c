/*
 * Checks that, away from Windows, the EMF exporter returns an empty byte array, reports itself
 * unusable and logs a message containing "needs Windows".
 */
package beldetia.marvin.modules.win.emf;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class WinEMFExporterTest {

    @Test
    void offWindowsTheExporterSaysItIsUnusableInsteadOfCrashing() {
        // Skipped, not failed, when the OS name starts with "Windows".
        assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        // A started in-memory appender attached to the exporter's logback logger collects the
        // events for the assertion at the end.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(WinEMFExporter.class)).addAppender(log);
        WinEMFExporter e = new WinEMFExporter();
        e.setMolecule("CCO");
        e.setFormat("smiles");
        // The export gives zero bytes instead of throwing.
        assertEquals(0, e.exportToEMFBinary().length);
        assertFalse(e.isUsable());
        assertTrue(log.list.get(0).getFormattedMessage().contains("needs Windows"));
    }
}
