package beldetia.struc;

/**
 * A CIP stereo descriptor of a structure: its kind, its value and the atoms it belongs to.
 */
public interface CIPStereoDescriptorIface {

    /** Kinds of stereo descriptors. */
    enum CIPType {
        CHIRALITY, CISTRANS, ATROP
    }

    /** Value of a descriptor. */
    interface CIPValue {

        /** Tetrahedral chirality. */
        enum ChiralityStereoValue implements CIPValue {
            /**
             * Lower-case r and s are separate constants from R and S; valueOf and name() are
             * case-sensitive.
             */
            R, S, r, s, UNKNOWN
        }

        /** Double bond stereo. */
        enum CisTransStereoIUPACValue implements CIPValue {
            E, Z, seqCis, seqTrans, WIGGLY, UNKNOWN
        }

        /** Axial chirality. */
        enum AtropStereoValue implements CIPValue {
            /**
             * Each value enum has its own WIGGLY and UNKNOWN; constants of different enums are
             * never equal.
             */
            M, P, WIGGLY, UNKNOWN
        }

        /** Axial chirality, IUPAC names. */
        enum AtropStereoIUPACValue implements CIPValue {
            Ra, Sa, WIGGLY, UNKNOWN
        }
    }

    /** An atom that takes part in the stereo unit (the centre, or an end of the double bond or axis). */
    interface StereoActivePart {
        int getStereoActiveAtom();
    }

    CIPType getType();

    CIPValue getStereoValue();

    StereoActivePart[] getStereoActiveParts();
}
