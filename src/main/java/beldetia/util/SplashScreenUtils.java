package beldetia.util;

import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

/**
 * Splash screen and screen placement helpers of the desktop applications.
 */
public class SplashScreenUtils {

    /** The products that have a splash screen. */
    public enum Product { MarvinSketch, MarvinSketch_NET }

    private SplashScreenUtils() {
    }

    /**
     * Shows the splash image of a product until {@link MarvinSplashScreen#disposeSplash()}.
     * Does nothing without an image or a display.
     */
    public static void showSplashScreen(Product product, URL image) {
        // The headless check keeps AWT from being asked for a window on a system without a
        // display.
        if (image != null && !GraphicsEnvironment.isHeadless()) {
            MarvinSplashScreen.showSplash(product.name(), image);
        }
    }

    /** Returns the screen that holds the mouse pointer, or the default screen. */
    public static GraphicsDevice getActiveScreenDevice() {
        // getPointerInfo gives null when no mouse is present.
        PointerInfo pointer = MouseInfo.getPointerInfo();
        return pointer != null ? pointer.getDevice()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    }

    /** Centres a window on the active screen. */
    public static void center(Window w) {
        Rectangle screen = getActiveScreenDevice().getDefaultConfiguration().getBounds();
        // Integer halves of the leftover space. A window larger than the screen goes to the
        // screen's corner instead of a negative offset. E.g. a screen 1920 wide at x=1920 and a
        // window 800 wide give x = 1920 + 560 = 2480.
        w.setLocation(screen.x + Math.max(0, (screen.width - w.getWidth()) / 2),
                screen.y + Math.max(0, (screen.height - w.getHeight()) / 2));
    }
}
