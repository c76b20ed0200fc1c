/*
 * Checked exception that holds only a message and an optional underlying cause, adding nothing
 * else.
 */
package beldetia.marvin.modelling.newmd.boundary;

public class MDStepFailedException extends Exception
{
    public MDStepFailedException(String message)
    {
        super(message);
    }

    public MDStepFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
