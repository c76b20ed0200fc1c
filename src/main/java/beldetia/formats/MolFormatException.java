package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule source cannot be read in the given or recognised format.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    /**
     * Wraps another failure as a format error. MolImporter uses this for plain I/O errors.
     */
    public MolFormatException(Throwable cause) {
        super(cause);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
