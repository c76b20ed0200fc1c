package beldetia.struc;

import java.util.Set;

/** Atom property kinds used by structure builders. */
public class AtomPropertyType {
    /** Enhanced stereo group type. */
    public enum EnhancedStereo { NONE, ABS, AND, OR }

    /** Query atom kinds (generic atoms, lists, pseudo atoms). */
    public enum QueryAtom { R, PSEUDO, X, LIST, NOTLIST, Q, A, STAR, M, MH, AH, QH, XH, BEILSTEINGENERIC }

    /** Amino acid (one and three letter) labels that are read as residues, not as pseudo atoms. */
    public static final Set<String> aminoAcids = Set.of("Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile",
            "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val", "Sec", "Pyl", "Asx", "Glx", "Xaa");

    /** Beilstein generic group labels. */
    public static final Set<String> belsteinGeneric = Set.of("ACY", "ABH", "AYL", "AYH", "ALK", "ALH", "AEL", "AEH",
            "AHY", "AOX", "ARY", "ARH", "CAL", "CAH", "CBC", "CBH", "CEL", "CEH", "CHC", "CHH", "CXX", "CXH", "CYC", "CYH",
            "HAR", "HAH", "HET", "HEH", "G", "GH", "G*", "GH*");
}
