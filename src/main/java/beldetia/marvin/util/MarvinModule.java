package beldetia.marvin.util;

import javax.swing.JPanel;

/**
 * An optional GUI module (such as the chart "MChart"), loaded by name from beldetia.marvin.modules when
 * present in the build, and driven through {@link #modfunc(Object[])}.
 */
public abstract class MarvinModule extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * @param name the module's class name in beldetia.marvin.modules
     * @param param the module's constructor argument, or null for its no-argument constructor
     * @return the module, or null if this build has no such module
     */
    public static Object load(String name, Object param) {
        try {
            Class<?> cls = Class.forName("beldetia.marvin.modules." + name);
            // The one-argument constructor must be declared with an Object parameter; a
            // constructor taking the param's own type is not found.
            return param == null ? cls.getConstructor().newInstance()
                    : cls.getConstructor(Object.class).newInstance(param);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** Releases the module loader: modules come from the application class loader, which stays. */
    public static void shutdownLoader() {
    }

    /** Calls the module function named by args[0] with the other arguments; returns its result. */
    public abstract Object modfunc(Object[] args);
}
