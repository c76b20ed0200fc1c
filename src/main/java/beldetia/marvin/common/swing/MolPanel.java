package beldetia.marvin.common.swing;

import beldetia.marvin.common.UserSettings;

import com.beldetia.version.VersionInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base of the panels that show molecules.
 */
public abstract class MolPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Shows the errors of the panel's actions. */
    public interface ErrorDisplay {
        void error(String message, Throwable t);
    }

    /**
     * TOTAL counts constructions. LIVE counts constructions minus destroy calls, so an undestroyed
     * panel stays counted.
     */
    private static final AtomicInteger TOTAL = new AtomicInteger();
    private static final AtomicInteger LIVE = new AtomicInteger();

    /**
     * The applet is not serialised; after deserialisation it is null, and getParameter then
     * returns null.
     */
    private transient Applet applet;
    private UserSettings userSettings;
    private Color molbg = Color.white;

    protected MolPanel() {
        super(new BorderLayout());
        TOTAL.incrementAndGet();
        LIVE.incrementAndGet();
    }

    /** @return an error display that shows the message in a dialog over the panel */
    public ErrorDisplay getErrorDisplay() {
        // The dialog is modal and shown over this panel; Swing expects it on the event dispatch
        // thread. A null Throwable shows only the message.
        return (message, t) -> {
            if (t != null) {
                t.printStackTrace();
            }
            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
        };
    }

    /** Panels made so far. */
    public static int getTotalInstanceNumber() {
        return TOTAL.get();
    }

    /** Panels made and not yet destroyed. */
    public static int getLiveInstanceNumber() {
        return LIVE.get();
    }

    /** Whether a parameter value means yes: "true", "yes", "on" or "1", in any case. */
    public static boolean isTrue(String s) {
        // "1" needs no case check. Null means no; "Yes" gives true and "0" gives false.
        return s != null && ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)
                || "on".equalsIgnoreCase(s) || "1".equals(s));
    }

    /** The applet whose page parameters the panel reads. */
    public void setApplet(Applet applet) {
        this.applet = applet;
    }

    /** A page parameter, or null without an applet. */
    public String getParameter(String name) {
        return applet != null ? applet.getParameter(name) : null;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /** Background colour of the molecule drawing area. */
    public Color getMolbg() {
        return molbg;
    }

    public void setMolbg(Color c) {
        Color old = molbg;
        molbg = c;
        // Component.firePropertyChange sends nothing when the old and new colours are equal and
        // not null.
        firePropertyChange("molbg", old, c);
        repaint();
    }

    public String getAppletInfo() {
        return getClass().getSimpleName() + " " + VersionInfo.getVersion();
    }

    /** Reads the page parameters (phase 0) and loads the molecules (phase 1). */
    public void init() {
        // Phase 0 always runs before phase 1.
        init(0);
        init(1);
    }

    /** One phase of {@link #init()}; the base panel has nothing to read. */
    public void init(int phase) {
    }

    /** Stops ({@code true}) or restarts the panel's running tasks; the base panel has none. */
    public void startstop(boolean stop) {
    }

    /** Leaves the panel: closes its windows. */
    public void exit(boolean ask) {
        // The base panel ignores ask.
        closeWindows();
    }

    /** Closes the windows the panel opened; the base panel opens none. */
    public void closeWindows() {
    }

    /** Releases the panel's components. */
    public void destroy() {
        removeAll();
        // Drops on every call, so destroy must be called once per panel to keep the count right.
        LIVE.decrementAndGet();
    }
}
