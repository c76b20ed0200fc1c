/*
 * Shows at most one splash window holding an image and closes it again. The window is held in a
 * static field guarded by the class lock. showSplash creates one only when the field is empty, and
 * disposeSplash empties the field before disposing, so a later showSplash makes a new window.
 */
package beldetia.marvin.beans.splash;

import java.awt.Rectangle;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The splash window shown while a Marvin application starts.
 */
public class MarvinSplashScreen extends JWindow {

    private static final long serialVersionUID = 1L;

    private static MarvinSplashScreen splash;

    private MarvinSplashScreen(String title, URL image) {
        JLabel label = new JLabel(new ImageIcon(image));
        label.setToolTipText(title);
        getContentPane().add(label);
        pack();
        Rectangle screen = getGraphicsConfiguration().getBounds();
        // Centres the packed window on its screen: on a 1920x1080 screen at (0, 0), a 400x300
        // window is placed at (760, 390).
        setLocation(screen.x + (screen.width - getWidth()) / 2, screen.y + (screen.height - getHeight()) / 2);
    }

    /** Shows the splash image; a splash already shown stays. */
    public static synchronized void showSplash(String title, URL image) {
        if (splash == null) {
            splash = new MarvinSplashScreen(title, image);
            splash.setVisible(true);
        }
    }

    /** Closes the splash window, if any. */
    public static void disposeSplash() {
        MarvinSplashScreen s;
        synchronized (MarvinSplashScreen.class) {
            s = splash;
            splash = null;
        }
        if (s != null) {
            s.dispose();
        }
    }
}
