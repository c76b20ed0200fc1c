package beldetia.struc;

/** Stereo codes shared by atoms, bonds and molecules. */
public interface StereoConstants {
    /** Atom parities (MDL convention, on atom indices, implicit H counted last). */
    int PARITY_ODD = 1, PARITY_EVEN = 2, PARITY_EITHER = 3, PARITY_MASK = 3;
    /** Chirality codes ({@link Molecule#getChirality}). */
    int CHIRALITY_ANY = 3, CHIRALITY_R_OR_S = 4, CHIRALITY_R = 8, CHIRALITY_S = 16,
            CHIRALITY_r = 32, CHIRALITY_s = 64, CHIRALITY_P = 128, CHIRALITY_M = 256;
    /** Wedge flags of a bond, seen from its first atom. */
    int UP = 16, DOWN = 32, WAVY = 48, STEREO1_MASK = 48;
    /** Double bond stereo flags: trans, cis, either, and "unknown". */
    int TRANS = 64, CIS = 128, CTUNSPEC = 192, CTUNKNOWN = 256, CTUMASK = 448;
    /** Enhanced stereo group types. */
    int STGRP_NONE = 0, STGRP_ABS = 1, STGRP_OR = 2, STGRP_AND = 3;
}
