package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A document: one main structure and the graphical objects drawn with it. */
public class MDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A mark a structure checker left on atoms of the document. */
    public static class CheckerMark implements Serializable {
        private static final long serialVersionUID = 1L;
        private final MolAtom[] atoms;
        private final MolBond[] bonds;

        public CheckerMark(MolAtom[] atoms, MolBond[] bonds) {
            // Only the arrays are copied, here and in the getters; the atoms and bonds are shared.
            // Null arrays throw NullPointerException.
            this.atoms = atoms.clone();
            this.bonds = bonds.clone();
        }

        public MolAtom[] getAtoms() { return atoms.clone(); }

        public MolBond[] getBonds() { return bonds.clone(); }
    }

    private MoleculeGraph main;
    private final List<MObject> objects = new ArrayList<>();
    private final List<CheckerMark> checkerMarks = new ArrayList<>();
    private MObject focus;
    private final java.util.Map<Integer, beldetia.struc.graphics.MFont> atomSetFonts = new java.util.HashMap<>();

    public MDocument(MoleculeGraph main) { setMainMoleculeGraph(main); }

    public MoleculeGraph getMainMoleculeGraph() { return main; }

    public void setMainMoleculeGraph(MoleculeGraph g) {
        main = g;
        // A null graph leaves the document without a main structure; otherwise the graph is linked
        // back to this document.
        if (g != null) g.setDocument(this);
    }

    /** The main structure if it is a molecule, else null. */
    public Molecule getPrimaryMolecule() { return main instanceof Molecule ? (Molecule) main : null; }

    public void addObject(MObject o) {
        // A second add of the same object (by equals) is ignored, so addNotify runs once.
        if (objects.contains(o)) return;
        objects.add(o);
        o.addNotify();
    }

    /**
     * removeNotify runs only if the object was held.
     */
    public void removeObject(MObject o) { if (objects.remove(o)) o.removeNotify(); }

    public boolean contains(MObject o) { return objects.contains(o); }

    public int getObjectCount() { return objects.size(); }

    public MObject getObject(int i) { return objects.get(i); }

    /** The document's own objects, then those held by the main structure (such as a reaction arrow). */
    public List<MObject> getAllObjects() {
        // A new list each call; changing it does not change the document.
        List<MObject> r = new ArrayList<>(objects);
        if (main instanceof MObjectContainer) r.addAll(((MObjectContainer) main).getAllObjects());
        return r;
    }

    public boolean isEmpty() { return (main == null || main.isEmpty()) && objects.isEmpty(); }

    /** Font of the atoms of an atom set (by set number), or null for the default. */
    public beldetia.struc.graphics.MFont getAtomSetFont(int set) { return atomSetFonts.get(set); }

    public MObject getFocus() { return focus; }

    public CheckerMark[] getCheckerMarks() { return checkerMarks.toArray(new CheckerMark[0]); }

}
