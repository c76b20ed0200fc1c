package beldetia.struc;

/** A selection of atoms and bonds of another graph: it shares them and does not become their parent. */
public class SelectionMolecule extends MoleculeGraph {
    public SelectionMolecule() { }

    @Override
    protected boolean ownsAtoms() { return false; }

    @Override
    protected MoleculeGraph newInstance() { return new SelectionMolecule(); }

    /** A copy of the selection with new atoms and bonds (owned by the copy). */
    @Override
    public SelectionMolecule clone() {
        Molecule m = new Molecule();
        // The copy is first built in a Molecule that owns the new atoms; the returned selection
        // only refers to them.
        clonecopy(m);
        SelectionMolecule s = new SelectionMolecule();
        for (MolAtom a : m.getAtomArray()) s.add(a);
        for (MolBond b : m.getBondArray()) s.add(b);
        s.setDim(dim);
        return s;
    }
}
