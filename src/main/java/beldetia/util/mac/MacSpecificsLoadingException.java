package beldetia.util.mac;

/**
 * Thrown when the macOS specific handlers cannot be set up.
 */
public class MacSpecificsLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the failure that stopped the set-up as the cause.
     */
    public MacSpecificsLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
