/*
 * Checked exception that holds only a message and an optional underlying cause, adding nothing
 * else.
 */
package beldetia.marvin.modelling.newmd.boundary;

public class MDInitFailedException extends Exception
{
    public MDInitFailedException(String message)
    {
        super(message);
    }

    public MDInitFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
