package beldetia.core;

/**
 * A sequence cannot be built, e.g. because a residue code is not in the dictionary.
 */
public class SequenceBuildingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorKey;

    /**
     * Unchecked, so builder methods can throw it without declaring it. errorKey carries the
     * residue code apart from the message.
     */
    public SequenceBuildingException(String message, String errorKey) {
        super(message);
        this.errorKey = errorKey;
    }

    /** The residue code that could not be used, or null. */
    public String getErrorKey() {
        return errorKey;
    }
}
