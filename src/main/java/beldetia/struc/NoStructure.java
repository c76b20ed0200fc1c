package beldetia.struc;

/** A placeholder for a structure that is not drawn ("no structure"), at one point of a document. */
public class NoStructure extends MPoint {
    private static final long serialVersionUID = 1L;

    public NoStructure(DPoint3 p) { super(p); }

    /** Creates one at p and adds it to the document. */
    public static NoStructure createInDocumentAt(DPoint3 p, MDocument d) {
        // The returned object is the one added to the document, not a copy.
        NoStructure n = new NoStructure(p);
        d.addObject(n);
        return n;
    }
}
