/*
 * Callback that receives diagnostic text to be printed.
 */
package beldetia.marvin.modelling.debug;

public interface VerbosePrinter {
    void print(String s);
}
