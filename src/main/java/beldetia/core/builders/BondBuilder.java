package beldetia.core.builders;

import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;

/**
 * Collects the properties of a bond, then adds it to the molecule.
 *
 * @param <B> the bond class
 */
public interface BondBuilder<B> {

    /**
     * Call after the setters; returns the bond between the two atoms given to createBondBuilder.
     */
    B add();

    void setType(BondType type);

    void setStereo(StereoType stereo);

    void setDoubleBondStereo(BondPropertyType.DoubleBondStereo stereo);

    void setReactingCenter(BondPropertyType.ReactingCenter center);

    void setTopology(BondPropertyType.Topology topology);

    void setStereoSearch();
}
