/*
 * Checked exception wrapping the cause of a failed rich-text document conversion.
 */
package beldetia.marvin.modules.datatransfer.rtf;

/**
 * A rich-text conversion failed.
 */
public class DocumentConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DocumentConversionException(Throwable cause) {
        super(cause);
    }
}
