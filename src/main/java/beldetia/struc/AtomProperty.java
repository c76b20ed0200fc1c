package beldetia.struc;

/** Atom property value types. */
public class AtomProperty {
    /** Radical state, with the codes of {@link MolAtom#getRadical()}. */
    public enum Radical {
        /**
         * NO_RADICAL is the literal 0; every other code comes from the matching MolAtom constant.
         */
        NO_RADICAL(0), MONOVALENT(MolAtom.RAD1), DIVALENT(MolAtom.RAD2), DIVALENT_SINGLET(MolAtom.RAD2_SINGLET),
        DIVALENT_TRIPLET(MolAtom.RAD2_TRIPLET), TRIVALENT(MolAtom.RAD3), TRIVALENT_DOUBLET(MolAtom.RAD3_DOUBLET),
        TRIVALENT_QUARTET(MolAtom.RAD3_QUARTET);

        private final int code;

        Radical(int code) { this.code = code; }

        public int getIntValue() { return code; }
    }
}
