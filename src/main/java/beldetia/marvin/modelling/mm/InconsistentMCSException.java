package beldetia.marvin.modelling.mm;

/**
 * Exception thrown when inconsistent entries in a molecule cores is detected.
 */
public class InconsistentMCSException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InconsistentMCSException(String message) {
        super(message);
    }
}
