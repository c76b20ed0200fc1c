/*
 * Provides the base of a Marvin applet that a page's JavaScript drives. init reads parameters,
 * sets up the shared environment and builds the GUI on the Swing event thread through the
 * subclass's createGUI. start and stop re-initialise or pause the subclass's MolPanel, and destroy
 * tears everything down. Panel property changes are forwarded to the page as JavaScript calls.
 * Calls such as validating a molecule string or setting the background are looked up by reflection
 * and run on one executor obtained in init, with the caller blocking for the result. When a
 * launcher applet is set, the codebase, parameters and applet context come from it.
 */
package beldetia.marvin.applet;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.spi.jep.ChemicalTermsEvaluator;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.spi.MarvinServiceLoader;
import beldetia.struc.Molecule;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * Implements the JavaScript interface of a Marvin applet.
 * This class can be extended to a Swing applet.
 * 
 * <br/><br/> <tt>String evaluateChemicalTerms0(expr, mol)</tt> evaluates the given
 * ChemicalTerms expression for the given molecule and returns "" if the evaluation
 * fails. <tt>boolean isChemicalTermsExpressionSyntaxError()</tt> tells whether the
 * last evaluation failed.
 *
 */
public abstract class AbstractMarvinApplet extends JApplet implements MAppletIface,
        MouseListener, PropertyChangeListener
{
    private static final long serialVersionUID = -6920824087863987239L;

    /**
     * Text looked for in the applet context's class name; a match makes init set the corresponding
     * Environment flag.
     */
    private static final String APPLET_CONTEXT_CLASS_FOR_SAFARI_ON_MAC = "WebKitAppletContext";

    static {
        // Runs once when the class loads, before any instance exists, so licensing and the skin
        // setting are in place before any GUI is built.
        LicenseHandler.getInstance();
        Environment.setSkinEnabled(true);
    }

    /**
     * prefix of settings directory
     */
    private static final String APPLET_SETTINGS_PREFIX = "applets/";
    /**
     * The settings file name is prefix + codebase host + this suffix; see getSettingsForApplet.
     */
    private static final String APPLET_SETTINGS_SUFFIX = ".marvin.properties";

    /**
     * Launcher applet hosting this one, or null; when set, it supplies the codebase, parameters
     * and applet context the browser gave it.
     */
    private JApplet parent = null;
    protected MolPanel panel = null;

    private UserSettings settings = null;

    /**
     * Read from the panel's appletid parameter at the end of init; when non-null it prefixes the
     * property names sent to JavaScript.
     */
    private transient String appletid = null;

    /**
     * Assigned in init and shut down in destroy; every reflective call is submitted here.
     */
    private ExecutorService executor;

    /**
     * debug level
     */
    protected int debug = 0;

    /**
     * False until the first start call; the first start only sets it, and later starts
     * re-initialise the panel.
     */
    private boolean alreadyStarted = false;

    /**
     * Reset at the start of each evaluation and set when that evaluation throws.
     */
    private transient boolean chemicalTermsSyntaxError = false;

    /**
     * Loaded lazily from the service loader on the first evaluation.
     */
    private ChemicalTermsEvaluator evaluator = null;

    /**
     * Looks up the named method on the object and runs it on the privileged executor.
     * The params are given as (class, value) pairs. Returns retval if the method
     * cannot be found or called.
     */
    protected <T> T enqueueForPrivilegedProcessing(final String methodName,
            final Object object, final T retval, Object... params) {
        // With nothing to call on, the fallback value is returned without touching the executor.
        if (object == null) {
            return retval;
        }
        final Class<?>[] tmpcl = new Class<?>[0];
        List<Class<?>> paramClasses = new ArrayList<Class<?>>();
        final List<Object> paramValues = new ArrayList<Object>();
        int j = 0;
        // Reads params two at a time: the loop's own i++ and the one inside consume a class and
        // then its value, so params must alternate Class and value. For (String.class, "CCO",
        // String.class, null) this gives classes [String, String] and values ["CCO", null].
        for (int i = 0; params != null && i < params.length; i++) {
            paramClasses.add(j, (Class<?>) params[i]);
            i++;
            paramValues.add(j++, params[i]);
        }
        Method method = null;
        try {
            // Lookup order is: a public method, inherited ones included; then any method declared
            // on the runtime class; then any method declared on its direct superclass only. A
            // private method further up is not found, and retval is returned.
            method = object.getClass().getMethod(methodName, paramClasses.toArray(tmpcl));
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            try {
                method = object.getClass().getDeclaredMethod(methodName,
                        paramClasses.toArray(tmpcl));
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (NoSuchMethodException ex) {
                Class<?> superClass = object.getClass().getSuperclass();
                if (superClass != null) {
                    try {
                        method = superClass.getDeclaredMethod(methodName,
                                paramClasses.toArray(tmpcl));
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                    } catch (NoSuchMethodException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    ex.printStackTrace();
                }
            }
        }
        if (method != null) {
            final Method methodToCall = method;
            Future<T> task = executor.submit(new Callable<T>() {
                @Override
                public T call() {
                    try {
                        // Needed so that private targets such as isValidMoleculeSource0 can be
                        // invoked.
                        methodToCall.setAccessible(true);
                        // A primitive result comes back boxed; any failure inside the call prints
                        // the trace and falls through to retval.
                        return (T) methodToCall.invoke(object, paramValues.toArray());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();

                    } catch (InvocationTargetException e) {
                        e.printStackTrace();

                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    return retval;
                }
            });
            try {
                // Blocks the calling thread until the executor's thread has run the method, so the
                // call is synchronous for the caller.
                return task.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    @Override
    public void setParentApplet(JApplet launcher) {
        parent = launcher;
    }

    protected JApplet getAppletInBrowser() {
        // The launcher, when present, is the applet the browser knows about, so JavaScript calls
        // must go through it.
        return parent != null ? parent : this;
    }

    @Override
    public URL getCodeBase() {
        return parent != null ? parent.getCodeBase() : super.getCodeBase();
    }

    @Override
    public String getParameter(String name) {
        // Returns the raw parameter; getParameter0 adds the decoding.
        return parent != null ? parent.getParameter(name) : super.getParameter(name);
    }

    /**
     * @return panel
     */
    protected abstract MolPanel getPanel();

    /**
     * @param panel
     */
    protected void setPanel(MolPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getAppletInfo() {
        return panel.getAppletInfo();
    }

    /**
     * Forwards property changes to the web page as a
     * <i>"propertyChange('name=value')"</i> JavaScript call.
     * The name is prefixed by the applet id if one is set.
     */
    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        // A null name or value becomes the text null, so the script is always well formed.
        if (name == null) {
            name = "null";
        }
        if (debug > 0) {
            System.out.println("propertyChange: name=" + name + " value=" + ev.getNewValue());
        }
        String value = ev.getNewValue() != null ? ev.getNewValue().toString() : "null";
        // No script is sent before a panel is set, or after destroy has cleared it.
        if (panel != null) {
            if (appletid != null) {
                name = appletid + "." + name;
            }
            // Both parts are escaped because they sit inside a single-quoted JavaScript literal.
            // With appletid m1, name mol and value x'y, the script is
            // js:propertyChange('m1.mol=x\'y').
            String script = "js:propertyChange('" + escapeJavaScriptString(name) + "="
                    + escapeJavaScriptString(value) + "')";
            JavaScriptEvaluator.evaluate(getAppletInBrowser(), script);
        }
    }

    private static String escapeJavaScriptString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.JApplet#init()
     */
    @Override
    public void init() {
        AppletContext context = null;
        // A hosted applet asks its launcher for the context, since that is the one the browser
        // created.
        if (parent != null) {
            context = parent.getAppletContext();
        } else {
            context = getAppletContext();
        }
        if (context != null
                && context.getClass().getName()
                        .contains(APPLET_CONTEXT_CLASS_FOR_SAFARI_ON_MAC)) {
            Environment.setSafariOnMac(true);
        }
        try {
            // A missing or non-numeric debug parameter throws NumberFormatException (parseInt of
            // null does too), which leaves debug at 0.
            debug = Integer.parseInt(getParameter0("debug"));
        } catch (NumberFormatException e1) {
        }

        // Must be set before anything calls enqueueForPrivilegedProcessing, which submits its work
        // here.
        executor = AppletExecutorProvider.getExecutorService();

        // Locked on the Environment class so that, when several applets initialise at once, only
        // the first one sets the shared codebase.
        synchronized (Environment.class) {
            if (BasicEnvironment.getCodeBase() == null) {
                BasicEnvironment.setCodeBase(getCodeBase());
            }
        }
        try {
            LicenseHandler.getInstance().setGlobalLicenseEnvironment(
                    "BeldeTiaGUILicenseEnvironment");

            // createGUI must run on the event thread, and invokeAndWait makes init wait until the
            // GUI exists. Errors inside the runnable are reported there, and the outer catch
            // covers licensing and the wait itself.
            if (SwingUtilities.isEventDispatchThread()) {
                createGUI();
            } else {
                Runnable inAwtThread = new Runnable() {
                    public void run() {
                        try {
                            createGUI();
                        } catch (Throwable e) {
                            reportInitializationError(e);
                        }
                    }
                };
                SwingUtilities.invokeAndWait(inAwtThread);
            }
        } catch (Throwable e1) {
            reportInitializationError(e1);
        }

        if (debug > 1) {
            Environment.printMem();
            System.err.println("Number of SketchPanel objects (total/live):"
                    + SketchPanel.getTotalInstanceNumber() + "/"
                    + SketchPanel.getLiveInstanceNumber());
        }

        // Read last, once createGUI has run.
        appletid = getPanel().getParameter("appletid");
    }

    private String getParameter0(String name) {
        String value = getParameter(name);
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
     * Prints the failure. If alertError is true or onError is non-empty, it also runs a script in
     * the page through JSObject, which is loaded by reflection. The alert comes first; onError is
     * a format string given the message as its argument, so fail('%s') adds fail('JMSketch
     * initalization has failed.'), with a semicolon appended when missing.
     */
    private void reportInitializationError(Throwable e) {
        String msg = "JMSketch initalization has failed.";
        System.err.println(msg);
        e.printStackTrace();
        String alertError = getParameter0("alertError");
        String onError = getParameter0("onError");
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
     * Silent unless debug is non-zero; a null script means the failure came before any script was
     * built.
     */
    private void reportJSErrorToConsole(String script, Exception e) {
        if (debug == 0) {
            return;
        }
        if (script == null) {
            System.err.println("Could not use JavaScript communication library.");
        } else {
            System.err.println("Could not run javascript call:" + script);
        }
        e.printStackTrace();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.JApplet#start()
     */
    @Override
    public void start() {
        // The first start comes right after init, when the GUI is fresh, so only the flag is set.
        // Later starts follow a stop, which exited the panel, so the panel is re-initialised in
        // two phases on the event thread, and the listener is re-added if listenpropertychange is
        // true.
        if (alreadyStarted) {
            final PropertyChangeListener applet = this;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getPanel().init(0);
                    getPanel().init(1);
                    if (MolPanel.isTrue(getPanel().getParameter("listenpropertychange"))) {
                        getPanel().addPropertyChangeListener(applet);

                    }
                    getPanel().startstop(false);
                    repaint();
                }

            });
        } else {
            alreadyStarted = true;
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.JApplet#stop()
     */
    @Override
    public void stop() {
        // Saved before the panel is exited below.
        saveSettings();

        if (debug > 0) {
            System.err.println(appletid + "#" + hashCode() + ".stop()");
        }
        // Removed here and re-added by a later start, so the page gets no property calls while the
        // applet is stopped.
        getPanel().removePropertyChangeListener(this);
        getPanel().startstop(true);
        synchronized (this) {
            // Wakes any thread waiting on this applet's monitor.
            notifyAll();
        }
        getPanel().exit(false);

    }

    /*
     * (non-Javadoc)
     * @see javax.swing.JApplet#destroy()
     */
    @Override
    public void destroy() {
        // After shutdown the executor accepts no new work, so reflective calls cannot be submitted
        // once destroy has begun.
        executor.shutdown();
        if (debug > 0) {
            System.err.println(appletid + "#" + hashCode() + ".destroy()");
        }
        getPanel().closeWindows();
        //destroy also menubar panels
        setJMenuBar(null);
        removeAll();
        // A fresh root pane drops the old component tree so that it can be collected.
        setRootPane(createRootPane());
        
        getPanel().destroy();
        // Clearing the field also stops propertyChange from sending further scripts.
        setPanel(null);
        MarvinModule.shutdownLoader();
        ClipboardHandler.releasePermanentResources();
        Runtime.getRuntime().gc();
        if (debug > 0) {
            System.err.println(appletid + "#" + hashCode() + " is DESTROYED");
        }
    }

    protected abstract void createGUI();

    /**
     * Created once and cached, under a name built from the codebase host, so host h gives
     * applets/h.marvin.properties. Calling this is what makes stop save settings.
     */
    protected final UserSettings getSettingsForApplet() {
        if (settings == null) {
            settings = new UserSettings(APPLET_SETTINGS_PREFIX + getCodeBase().getHost()
                    + APPLET_SETTINGS_SUFFIX);
        }
        return settings;
    }

    /**
     * Saves the user settings of the panel if applet settings are in use.
     */
    private void saveSettings() {
        // Runs only once getSettingsForApplet has created the settings object. What is saved is
        // the panel's own UserSettings, under a header naming the host; a failed save is reported
        // and otherwise ignored.
        if (settings != null) {
            try {
                getPanel().getUserSettings()
                        .save("Marvin applet parameters for the applet on "
                                + getCodeBase().getHost() + " web page.");
                System.out.println("Applet preferences saved.");
                System.out.println();
            } catch (IOException e) {
                System.err.println("Applet preferences could not be saved.");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent ev) {
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent ev) {
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent ev) {
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent ev) {
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent ev) {
    }

    /**
     * Evaluates the given ChemicalTerms expression for the given molecule.
     * In case of any problem "" is returned and the syntax error flag is set.
     *
     * @param expr ChemicalTerms expression
     * @param mol the molecule
     * @return "" in case of any problem,
     * otherwise the evaluated value of chemical term expression with the molecule
     */
    protected String evaluateChemicalTerms0(String expr, Molecule mol) {
        // If the service loader finds no evaluator, the field stays null; the resulting exception
        // in evaluate is caught below, so the call returns "" with the flag set.
        if (evaluator == null) {
            loadEvaluatorInstance();
        }
        chemicalTermsSyntaxError = false;
        try {
            return evaluator.evaluate(expr, mol);
        } catch (Exception e) {
            chemicalTermsSyntaxError = true;
            return "";
        }
    }

    /**
     * Takes the first registered evaluator and ignores any others.
     */
    private void loadEvaluatorInstance() {
        List<ChemicalTermsEvaluator> evaluators = MarvinServiceLoader
                .loadService(ChemicalTermsEvaluator.class);
        Iterator<ChemicalTermsEvaluator> evals = evaluators.iterator();
        if (evals.hasNext()) {
            evaluator = evals.next();
        }
    }

    /**
     * Checks if there was any error in the last called
     * <tt>evaluateChemicalTerms0(expr, mol)</tt>.
     *
     * @return true if there was any error in the last called
     * evaluateChemicalTerms0(expr, mol)
     */
    public boolean isChemicalTermsExpressionSyntaxError() {
        return chemicalTermsSyntaxError;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.applet.MAppletIface#validateMoleculeStr(java.lang.String)
     */
    public int validateMoleculeStr(String str) {
        return validateMoleculeStr(str, null);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.applet.MAppletIface#validateMoleculeStr(java.lang.String, java.lang.String)
     */
    public int validateMoleculeStr(String str, String format) {
        // Runs the private isValidMoleculeSource0 on the executor thread: 0 means the string
        // imported, and 1 means the import threw. If the method cannot be found or invoked, the
        // default 0 is returned. A null format is passed through to MolImporter.
        return enqueueForPrivilegedProcessing("isValidMoleculeSource0", this, 0, String.class, str, String.class, format);
    }

    /**
     * Called only by reflection. The imported molecule is discarded, since only whether the import
     * succeeds matters.
     */
    private int isValidMoleculeSource0(String str, String format) {
        int retval = 0;
        try {
            MolImporter.importMol(str, format);
        } catch (Exception e) {
            retval = 1;
            if (debug != 0) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.applet.MAppletIface#setBackgroundColor(java.lang.String)
     */
    public void setBackgroundColor(String hexValue) {
        String str = hexValue;
        // Accepts #RRGGBB or RRGGBB, so #FF0000 becomes 0xFF0000, which Color.decode reads as red.
        // An invalid hex string makes decode throw NumberFormatException before anything is
        // queued.
        if (str.startsWith("#")) {
            str = str.substring(1);
        }
        enqueueForPrivilegedProcessing("setMolbg", getPanel(), null, Color.class, Color.decode("0x" + str));//!!! sets molpanel's background color!
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.applet.MAppletIface#getBackgroundColor()
     */
    public String getBackgroundColor() {
        // Masks off the alpha byte and formats six upper-case hex digits, so an RGB value of
        // 0xFF336699 gives #336699.
        String retValue = String.format("#%06X", 0xFFFFFF & getPanel().getMolbg().getRGB());

        return retValue;
    }

}
