package beldetia.struc.interfaces.chemicalgraph;

/** Implicit hydrogen counts by atom index. */
public interface StructureWithImplicitH {
    /**
     * Hydrogens counted on the atom at atomIndex but not present as atoms.
     */
    int getImplicitHCount(int atomIndex);
}
