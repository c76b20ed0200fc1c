package beldetia.marvin.plugin;

/**
 * Thrown when a calculator plugin cannot be created, set up or run.
 */
public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    /** @return the exception that caused this one, or null */
    public Throwable getException() {
        // Same as getCause; null when only a message was given.
        return getCause();
    }
}
