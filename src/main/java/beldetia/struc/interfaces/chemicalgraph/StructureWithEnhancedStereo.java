package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.AtomPropertyType;

/** Enhanced stereo group type and number by atom index. */
public interface StructureWithEnhancedStereo {
    AtomPropertyType.EnhancedStereo getEnhancedStereoGroupType(int atomIndex);

    /**
     * Read together with the group type of the same atom.
     */
    int getEnhancedStereoGroupNumber(int atomIndex);
}
