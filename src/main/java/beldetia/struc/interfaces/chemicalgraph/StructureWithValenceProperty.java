package beldetia.struc.interfaces.chemicalgraph;

/** User-set valence by atom index (-1: none). */
public interface StructureWithValenceProperty {
    /**
     * Callers must check for -1 before using the value as a valence.
     */
    int getValenceProperty(int atomIndex);
}
