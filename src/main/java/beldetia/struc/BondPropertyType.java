package beldetia.struc;

/** Bond property kinds used by structure builders. */
public class BondPropertyType {
    /** Reaction center flags. */
    public enum ReactingCenter { CENTER, CHANGE, MAKE_AND_CHANGE, MAKE_OR_BREAK, NOT_CENTER, NOT_CHANGE }

    /** Ring/chain topology of a query bond. */
    public enum Topology { CHAIN, RING }

    /** Double bond stereo relative to two reference ligands; the int value is the bond flag. */
    public enum DoubleBondStereo {
        /**
         * NONE is 0; the other values are the StereoConstants flags themselves.
         */
        NONE(0), TRANS(StereoConstants.TRANS), CIS(StereoConstants.CIS), CIS_OR_TRANS(StereoConstants.CTUNSPEC);

        private final int value;

        DoubleBondStereo(int value) { this.value = value; }

        public int getIntValue() { return value; }

        /** The stereo seen from the other ligand of one end: cis and trans swap. */
        public DoubleBondStereo getOpposite() { return this == CIS ? TRANS : this == TRANS ? CIS : this; }
    }

    /** Single bond (atropisomer) stereo. */
    public enum SingleBondStereo { NONE, P, M }
}
