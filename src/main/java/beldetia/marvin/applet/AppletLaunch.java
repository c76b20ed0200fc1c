/*
 * Stands in the page for a heavier applet. init shows a splash image, or a loading label with a
 * progress bar when no image loads, and starts a thread that loads the class named by
 * delegateName. That thread hands the new instance to the subclass's showApplet on the event
 * thread. start waits for the thread, then starts the delegate or reports a recorded load error to
 * the page. stop and destroy pass on to the delegate, mouse and property events go to whatever
 * getDelegate returns, and subclasses supply delegateName, showApplet and getDelegate.
 */
package beldetia.marvin.applet;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Applet launcher applet with splash screen possibility.
 *
 */
public abstract class AppletLaunch extends JApplet implements AppletStub, Runnable,
        MouseListener, PropertyChangeListener
{
    private static final long serialVersionUID = 953710707247570776L;

    /**
     * Runs run(). start joins it, so by the time start goes on the delegate has either loaded or
     * failed.
     */
    private Thread loaderThread = null;

    /**
     * delegate class
     */
    protected String delegateName = null;

    /**
     * Splash screen image URL
     */
    protected String splashImageURL = null;

    /**
     * Waiting applet window background color
     */
    protected Color bgColor = Color.WHITE;

    /**
     * Splash image
     */
    private Image splashImage = null;

    /**
     * Applet is started flag
     */
    protected boolean isStarted;

    /**
     * Waiting text
     */
    protected JLabel label = null;

    /**
     * delegate applet
     */
    protected JApplet delegate = null;

    /**
     * Exception while delegating. (Need to report it).
     */
    private Throwable initError = null;

    @Override
    public String getAppletInfo() {
        // Returns null until the delegate exists.
        return getDelegate() != null ? ((JApplet) getDelegate()).getAppletInfo() : null;
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        // Events that arrive before the delegate exists are dropped, and the delegate must
        // implement MouseListener for the cast to succeed.
        if (getDelegate() != null) {
            ((MouseListener) getDelegate()).mouseClicked(e);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        if (getDelegate() != null) {
            ((MouseListener) getDelegate()).mouseEntered(e);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseExited(MouseEvent e) {
        if (getDelegate() != null) {
            ((MouseListener) getDelegate()).mouseExited(e);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (getDelegate() != null) {
            ((MouseListener) getDelegate()).mousePressed(e);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (getDelegate() != null) {
            ((MouseListener) getDelegate()).mouseReleased(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        // The delegate must also implement PropertyChangeListener.
        if (getDelegate() != null) {
            ((PropertyChangeListener) getDelegate()).propertyChange(ev);
        }
    }

    @Override
    public void init() {
		// Read before delegateName is checked, so the splash URL is kept even when no delegate is
		// loaded.
		splashImageURL = getParameter("splashScreenImage");
        if (bgColor != null) {
            setBackground(bgColor);
        }
        // Without a delegate class name, no splash is built and no loader thread starts.
        if (delegateName == null) {
            return;
        }
        // The splash is built on the event thread; when init runs on another thread it is only
        // queued, so the loader may start before the splash appears.
        if (SwingUtilities.isEventDispatchThread()) {
            createSplashScreen();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    createSplashScreen();
                }
            });
        }

        // Loads the delegate off the calling thread, so init returns while the splash shows.
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    private void createSplashScreen() {
        this.getContentPane().setLayout(new BorderLayout());
        try {
            loadSplash();
            // A missing image (no parameter, or a malformed URL) takes the same fallback path as a
            // load error by throwing InterruptedException.
            if (splashImage == null) {
                throw new InterruptedException();
            }
            this.getContentPane().add(new JLabel(new ImageIcon(splashImage)));
        } catch (InterruptedException ex) {
            JPanel panel = new JPanel();
            // The fallback layout's sizes follow the applet size: for 300 by 200, the spacer is
            // 270 by 60, the label row 300 by 30 and the progress bar 200 by 15.
            Dimension size = new Dimension(getWidth() - 30, Math.round(getHeight() / 2) - 40);
            JPanel dummy = new JPanel();
            dummy.setPreferredSize(size);
            panel.add(dummy);
            size = new Dimension(getWidth(), 30);
            JPanel labelpanel = new JPanel();
            labelpanel.setPreferredSize(size);
            labelpanel.add(new JLabel("Applet is loading... Please wait."));
            panel.add(labelpanel);
            JProgressBar progress = new JProgressBar();
            size = new Dimension(2 * Math.round(getWidth() / 3), 15);
            progress.setMinimumSize(size);
            progress.setPreferredSize(size);
            progress.setMaximumSize(size);
            // Indeterminate because loading progress is not measured.
            progress.setIndeterminate(true);
            progress.setDoubleBuffered(true);
            progress.setOrientation(SwingConstants.HORIZONTAL);
            panel.add(progress);
            this.getContentPane().add(panel, BorderLayout.CENTER);
        }
        setVisible(true);
    }

    /**
     * Load the splash image
     *
     * @throws InterruptedException
     */
    private void loadSplash() throws InterruptedException {
        if (splashImageURL != null) {
            if (splashImageURL.startsWith("@javascript-URI-encoded@")) {
                try {
                    // 24 is the length of the @javascript-URI-encoded@ marker, so only the text
                    // after it is decoded.
                    String temp = splashImageURL.substring(24);
                    splashImageURL = URLDecoder.decode(temp, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
            }
            MediaTracker mt = new MediaTracker(this);
            try {
                // The parameter is treated as a path relative to the codebase and joined to it by
                // plain string concatenation.
                splashImage = getImage(new URL(getCodeBase() + splashImageURL));
                mt.addImage(splashImage, 1);
                // Blocks until the image has loaded or failed.
                mt.waitForID(1);
            } catch (MalformedURLException e) {
            }
            // A failed load is turned into InterruptedException so that createSplashScreen shows
            // the fallback.
            if (mt.isErrorAny()) {
                throw new InterruptedException();
            }
        }
    }

    @Override
    public void start() {
        try {
            // Waits for the loader thread to finish; an interrupt just ends the wait early.
            loaderThread.join();
        } catch (InterruptedException e) {
        }
        if (delegate != null) {
            delegate.start();
            isStarted = true;
        } else {
            System.err.println("Problem while loading applet.");
            if (initError != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Reported on the event thread, using the Throwable that run recorded.
                        reportInitializationError(initError);
                    }
                });
            }
        }
    }

    @Override
    public void stop() {
        if (delegate != null) {
            delegate.stop();
        }
        isStarted = false;
    }

    @Override
    public void destroy() {
        if (delegate != null) {
            delegate.destroy();
        }
        // Cleared so that a later run does not stop or destroy it again.
        delegate = null;

        removeAll();
        removePropertyChangeListener(this);
    }

    @Override
    public void run() {
        try {
            Class<?> cls = Class.forName(delegateName);
            // An existing delegate is stopped (only if it was started) and destroyed before it is
            // replaced.
            if (delegate != null) {
                if (isStarted) {
                    delegate.stop();
                }
                delegate.destroy();
            }

            // The named class needs an accessible no-argument constructor and must be a JApplet.
            delegate = (JApplet) cls.newInstance();

            if (SwingUtilities.isEventDispatchThread()) {
                showApplet();
            } else {
                // Waits until showApplet has finished, so once join returns in start the delegate
                // is fully shown.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        showApplet();
                    }
                });
            }
        } catch (Throwable e) {
            // Any failure, including a missing class or an error in showApplet, is kept for start
            // to report.
            this.initError = e;
        }
    }

    @Override
    public String getParameter(String name) {
        // Same decoding as getParameter0 in AbstractMarvinApplet: the optional marker is stripped,
        // then any non-null value is URL-decoded.
        String value = super.getParameter(name);
        if (value != null && value.startsWith("@javascript-URI-encoded@")) {
            value = value.substring("@javascript-URI-encoded@".length());
        }
        String retval = value;
        if (value != null) {
            try {
                retval = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                System.err.println("Error reading parameter " + name + ".");
            }
        }
        return retval;
    }

    /**
     * Same page notification as in AbstractMarvinApplet: an alert when alertError is true, then
     * the onError format string filled with the message.
     */
    private void reportInitializationError(Throwable e) {
        String msg = "JMSketch initalization has failed.";
        System.err.println(msg);
        e.printStackTrace();
        String alertError = getParameter("alertError");
        String onError = getParameter("onError");
        if ("true".equals(alertError) || (onError != null && !onError.isEmpty())) {
            String script = null;
            try {
                Class<?> cls = Class.forName("netscape.javascript.JSObject");
                Method getWindow = cls.getMethod("getWindow", new Class[] { Applet.class });
                Object obj = getWindow.invoke(null, new Object[] { this });
                Method eval = cls.getMethod("eval", new Class[] { String.class });
                if ("true".equals(alertError)) {
                    script = "alert(\"" + msg + "\");";
                }
                if (onError != null && !onError.isEmpty()) {
                    script = (script != null ? script : "")
                            + String.format(onError, new Object[] { msg });
                    if (!script.endsWith(";")) {
                        script += ";";
                    }
                }
                eval.invoke(obj, new Object[] { script });
            } catch (ClassNotFoundException e1) {
                System.err.println("Could not load JavaScript communication library.");
                e1.printStackTrace();
            } catch (SecurityException e1) {
                reportJSErrorToConsole(script, e1);
            } catch (NoSuchMethodException e1) {
                reportJSErrorToConsole(script, e1);
            } catch (IllegalArgumentException e1) {
                reportJSErrorToConsole(script, e1);
            } catch (IllegalAccessException e1) {
                reportJSErrorToConsole(script, e1);
            } catch (InvocationTargetException e1) {
                reportJSErrorToConsole(script, e1);
            }
        }
    }

    /**
     * Unlike the delegate's version, this always prints, since the launcher has no debug level.
     */
    private void reportJSErrorToConsole(String script, Exception e) {
        if (script == null) {
            System.err.println("Could not use JavaScript communication library.");
        } else {
            System.err.println("Could not run javascript call:" + script);
        }
        e.printStackTrace();
    }

    /**
     * Resize applet method
     */
    @Override
    public void appletResize(int width, int height) {
        // Resize requests are ignored until the delegate exists.
        if (getDelegate() != null) {
            resize(width, height);
        }
    }

    /**
     * Shows the loaded delegate applet.
     */
    protected abstract void showApplet();

    /**
     * @return applet
     */
    protected abstract Object getDelegate();
}
