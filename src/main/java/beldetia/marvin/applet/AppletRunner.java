package beldetia.marvin.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Stand-in for the browser that hosted the applets (no browser or appletviewer runs them any
 * more): gives the applet its page parameters, puts it in a frame and calls init() and start().
 * There is no page, so no applet context and no JavaScript.
 * <p>Usage: {@code AppletRunner JMViewLaunch|JMSketchLaunch [name=value ...]}, e.g.
 * {@code AppletRunner JMViewLaunch 'mol=CCO c1ccccc1' cols=2}.
 */
@SuppressWarnings("deprecation")
public final class AppletRunner {

    private AppletRunner() {
    }

    public static void main(String[] args) throws Exception {
        // args[0] is a class name in this package, and the class needs a public no-argument
        // constructor.
        Applet applet = (Applet) Class.forName("beldetia.marvin.applet." + args[0])
                .getConstructor().newInstance();
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // The text after the first '=' is the value, and a literal \n in it becomes a line
            // break.
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1).replace("\\n", "\n"));
        }
        JFrame frame = new JFrame(args[0]);
        applet.setStub(new AppletStub() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public URL getDocumentBase() {
                // Without a page, the document base is the code base, which is the current
                // directory.
                return getCodeBase();
            }

            @Override
            public URL getCodeBase() {
                try {
                    return new File(".").getAbsoluteFile().toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public String getParameter(String name) {
                return params.get(name);
            }

            @Override
            public AppletContext getAppletContext() {
                return null;
            }

            @Override
            public void appletResize(int width, int height) {
                // Resizes the whole frame, decorations included.
                frame.setSize(width, height);
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        // The width and height parameters size the frame, 640×480 by default. A value that is not
        // a number throws NumberFormatException.
        frame.setSize(Integer.parseInt(params.getOrDefault("width", "640")),
                Integer.parseInt(params.getOrDefault("height", "480")));
        frame.setVisible(true);
        // init() and start() run after the frame is shown, so validate() then lays out the
        // components they added.
        applet.init();
        applet.start();
        frame.validate();
    }
}
