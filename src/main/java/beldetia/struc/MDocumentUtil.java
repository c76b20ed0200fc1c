package beldetia.struc;

/** Document helpers. */
public final class MDocumentUtil {
    /**
     * Static helpers only; the private constructor forbids instances.
     */
    private MDocumentUtil() { }

    /** The document of the structure the atom belongs to, or null. */
    public static MDocument getDocumentOfAtom(MolAtom a) { return a.getParent() == null ? null : a.getParent().getDocument(); }
}
