package beldetia.naming.document.annotate;

/** A document that cannot be read or annotated. */
public class AnnotationException extends Exception {

    public AnnotationException(String message, Throwable cause) {
        super(message, cause);
    }
}
