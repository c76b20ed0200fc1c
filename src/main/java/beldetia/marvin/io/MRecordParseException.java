package beldetia.marvin.io;

import beldetia.formats.MolFormatException;

/**
 * Thrown by a record reader when the input does not split into records.
 */
public class MRecordParseException extends MolFormatException {

    public MRecordParseException(long line, String message) {
        super("line " + line + ": " + message);
    }
}
