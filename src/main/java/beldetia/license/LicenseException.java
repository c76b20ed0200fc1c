package beldetia.license;

/**
 * Thrown when a licence check cannot be carried out, e.g. because the
 * system clock is set before the build date.
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and LicenseProvider rethrows it instead of logging it and skipping the file.
     */
    public LicenseException(String message) {
        super(message);
    }
}
