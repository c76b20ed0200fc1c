package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondPropertyType;

/** Double bond stereo relative to one ligand on each end. */
public interface StructureWithDoubleBondStereo {
    /**
     * ligand1Index and ligand2Index pick one neighbour on each end of the bond; the answer is
     * relative to them.
     */
    BondPropertyType.DoubleBondStereo getGlobalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index);

    /**
     * Same ligand choice as the global form, but read on the local atom indices.
     */
    BondPropertyType.DoubleBondStereo getLocalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index);
}
