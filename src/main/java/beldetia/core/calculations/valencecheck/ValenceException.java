package beldetia.core.calculations.valencecheck;

/** The atom has no valence rule, or its bonds take more electrons than it has. */
public class ValenceException extends Exception {
    /**
     * The message names the atom by its 1-based index.
     */
    public ValenceException(String message) {
        super(message);
    }
}
