package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondPropertyType;

/** Single bond (atropisomer) stereo by bond index. */
public interface StructureWithSingleBondStereo {
    /**
     * Stereo of the bond at bondIndex, read as an atropisomer axis.
     */
    BondPropertyType.SingleBondStereo getSingleBondStereo(int bondIndex);
}
