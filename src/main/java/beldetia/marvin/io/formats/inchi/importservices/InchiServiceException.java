package beldetia.marvin.io.formats.inchi.importservices;

/**
 * Tells, if an inchi import service failed. The suggested action after such exception is a fall-back to another service or sole JNI solution.
 */

public class InchiServiceException extends Exception {

	public InchiServiceException(Exception e) {
		// The original exception is kept as the cause.
		super(e);
	}

	public InchiServiceException(String message) {
		super(message);
	}
    
}
