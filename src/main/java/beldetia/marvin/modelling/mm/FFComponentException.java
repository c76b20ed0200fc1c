package beldetia.marvin.modelling.mm;

/**
 * Thrown when a force field component cannot be built from the atoms, bonds or angles given.
 */
public class FFComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is carried; no cause is attached.
     */
    public FFComponentException(String message) {
        super(message);
    }
}
