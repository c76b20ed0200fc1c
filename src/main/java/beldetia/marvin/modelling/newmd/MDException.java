package beldetia.marvin.modelling.newmd;

/**
 * Thrown when a molecular dynamics run cannot be set up or continued.
 */
public class MDException extends Exception {
    /**
     * The message is passed unchanged to Exception.
     */
    public MDException(String message) {
        super(message);
    }
}
