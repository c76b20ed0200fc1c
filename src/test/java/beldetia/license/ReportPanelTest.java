/*
 * Checks that the report panel hands button clicks on to an added listener, and that showing user
 * data again replaces the earlier text.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JButton;
import javax.swing.JTextArea;
import org.junit.jupiter.api.Test;

class ReportPanelTest {

    @Test
    void createReportHandsOnTheClickAndShowsOnlyTheLatestUserData() {
        ReportPanel panel = new ReportPanel();
        AtomicBoolean clicked = new AtomicBoolean();
        panel.addButtonListener(e -> clicked.set(true));
        // Every button on the panel is clicked, since the test does not pick one out.
        for (java.awt.Component c : panel.getComponents()) {
            if (c instanceof JButton) ((JButton) c).doClick();
        }
        assertTrue(clicked.get());
        panel.displayUserData("user: a");
        int count = panel.getComponentCount();
        panel.displayUserData("user: b");
        // The second call must not add a component, so the old text area is replaced.
        assertEquals(count, panel.getComponentCount());
        // The newest text is in the last component.
        assertEquals("user: b", ((JTextArea) panel.getComponent(count - 1)).getText());
    }
}
