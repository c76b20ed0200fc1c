package beldetia.license;

/**
 * Thrown when a licence file is malformed.
 */
public class LicenseProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike LicenseException, so callers must handle a malformed file.
     */
    public LicenseProcessingException(String message) {
        super(message);
    }
}
