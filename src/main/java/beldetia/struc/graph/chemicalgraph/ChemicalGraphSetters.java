/*
 * Holds the raw arrays and maps that BasicGraph and ChemicalGraph read when they are built. Each
 * has-method reports whether the matching property was supplied, mostly by testing its field for
 * null.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.Parity;

import java.util.Map;

/** The data a {@link ChemicalGraph} is built from; a property is present when its field is set. */
public class ChemicalGraphSetters {
    /**
     * connections[a] holds the neighbours of atom a; endPoints[0][b] and endPoints[1][b] hold the
     * ends of bond b.
     */
    int[][] connections, endPoints;
    int[] implicitHCounts;
    Map<Integer, Integer> charges, isotopes, enhancedStereoGroupNumber, valenceProperties;
    Map<Integer, AtomProperty.Radical> radicals;
    Map<Integer, Parity> globalParities, localParities;
    Map<Integer, BondPropertyType.DoubleBondStereo> globalDoubleBondStereos, localDoubleBondStereos;
    Map<Integer, BondPropertyType.SingleBondStereo> singleBondStereos;
    Map<Integer, AtomPropertyType.EnhancedStereo> enhancedStereoGroupType;
    boolean hasGlobalParities, hasEnhancedStereo, hasSingleBondStereo, hasValenceProperty, absoluteStereo;

    boolean hasImplicitHydrogens() { return implicitHCounts != null; }

    boolean hasCharges() { return charges != null; }

    boolean hasRadicals() { return radicals != null; }

    boolean hasIsotopes() { return isotopes != null; }

    /**
     * Global parities count as present only when the flag is set and the map is not null; the
     * other has-methods check only for null.
     */
    boolean hasGlobalParities() { return hasGlobalParities && globalParities != null; }

    boolean hasLocalParities() { return localParities != null; }

    boolean hasGlobalDoubleBondStereos() { return globalDoubleBondStereos != null; }

    boolean hasLocalDoubleBondStereos() { return localDoubleBondStereos != null; }
}
