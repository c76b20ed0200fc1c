/*
 * Holds a built molecular graph with per-atom and per-bond chemical annotations on top of the
 * connectivity inherited from BasicGraph, and answers read-only queries about them. The
 * constructor takes each annotation table from a ChemicalGraphSetters builder only when the
 * builder reports that kind of data, and otherwise uses an empty map. Each getter is therefore a
 * single lookup that falls back to a neutral default (0, NO_PARITY, NONE, NO_RADICAL or -1) for an
 * absent index. Double bond stereo is stored per bond and re-expressed relative to the two ligands
 * a caller names, using the neighbour order in the inherited connection lists.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.Parity;
import beldetia.struc.interfaces.chemicalgraph.AtomProperties;
import beldetia.struc.interfaces.chemicalgraph.StructureWithDoubleBondStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithEnhancedStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithImplicitH;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;
import beldetia.struc.interfaces.chemicalgraph.StructureWithSingleBondStereo;
import beldetia.struc.interfaces.chemicalgraph.StructureWithValenceProperty;

import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.Map;

public class ChemicalGraph extends BasicGraph
        implements AtomProperties, StructureWithSingleBondStereo, StructureWithDoubleBondStereo, StructureWithEnhancedStereo, StructureWithImplicitH, StructureWithParity, StructureWithValenceProperty {

    /**
     * Indexed by atom; null when the builder has no implicit hydrogen data.
     */
    private final int[] implicitHCounts;
    /**
     * Sparse table keyed by atom index; an atom missing from the table has the default value its
     * getter returns.
     */
    private final Map<Integer, Integer> charges;
    /**
     * Keyed by bond index; getStereoForLigands returns a stored value unchanged when both given
     * ligands are first-listed ones.
     */
    private final Map<Integer, BondPropertyType.DoubleBondStereo> globalDoubleBondStereos;
    private final Map<Integer, BondPropertyType.DoubleBondStereo> localDoubleBondStereos;
    private final Map<Integer, BondPropertyType.SingleBondStereo> singleBondStereos;
    private final Map<Integer, AtomProperty.Radical> radicals;
    private final Map<Integer, Integer> isotopes;
    private final Map<Integer, Parity> globalParities;
    private final Map<Integer, Parity> localParities;
    /**
     * True only when the builder both has global parities and marks them absolute.
     */
    private final boolean absoluteStereo;
    private final Map<Integer, AtomPropertyType.EnhancedStereo> enhancedStereoGroupType;
    private final Map<Integer, Integer> enhancedStereoGroupNumber;
    private final Map<Integer, Integer> valenceProperties;


    /**
     * Tables whose builder flag is off become empty maps, so the getters never need to check the
     * builder flags.
     */
    public ChemicalGraph(ChemicalGraphSetters builder) {
        super(builder);
        implicitHCounts = builder.hasImplicitHydrogens() ? builder.implicitHCounts : null;
        charges = builder.hasCharges() ? builder.charges : Collections.emptyMap();
        radicals = builder.hasRadicals() ? builder.radicals : Collections.emptyMap();
        globalParities = builder.hasGlobalParities() ? builder.globalParities : Collections.emptyMap();
        localParities = builder.hasLocalParities() ? builder.localParities : Collections.emptyMap();
        isotopes = builder.hasIsotopes() ? builder.isotopes : Collections.emptyMap();
        globalDoubleBondStereos = builder.hasGlobalDoubleBondStereos() ? builder.globalDoubleBondStereos : Collections.emptyMap();
        localDoubleBondStereos = builder.hasLocalDoubleBondStereos() ? builder.localDoubleBondStereos : Collections.emptyMap();
        absoluteStereo = builder.hasGlobalParities && builder.absoluteStereo;
        enhancedStereoGroupType = builder.hasEnhancedStereo ? builder.enhancedStereoGroupType : Collections.emptyMap();
        enhancedStereoGroupNumber = builder.hasEnhancedStereo ? builder.enhancedStereoGroupNumber : Collections.emptyMap();
        valenceProperties = builder.hasValenceProperty ? builder.valenceProperties : Collections.emptyMap();
        singleBondStereos = builder.hasSingleBondStereo ? builder.singleBondStereos : Collections.emptyMap();
    }


    @Override
    public int getImplicitHCount(int atomIndex) {
        if (implicitHCounts == null) {
            return 0;
        }
        // An atom index outside the array throws ArrayIndexOutOfBoundsException, while the
        // map-backed getters return a default instead.
        return implicitHCounts[atomIndex];
    }

    @Override
    public int getCharge(int atomIndex) {
        Integer charge = charges.get(atomIndex);
        return charge == null ? 0 : charge;
    }

    @Override
    public Parity getGlobalParity(int atomIndex) {
        Parity parity = globalParities.get(atomIndex);
        return parity == null ? Parity.NO_PARITY : parity;
    }

    @Override
    public Parity getLocalParity(int atomIndex) {
        Parity parity = localParities.get(atomIndex);
        return parity == null ? Parity.NO_PARITY : parity;
    }

    @Override
    public int getIsotope(int atomIndex) {
        Integer isotope = isotopes.get(atomIndex);
        return isotope == null ? 0 : isotope;
    }

    @Override
    public AtomProperty.Radical getRadical(int atomIndex) {
        AtomProperty.Radical radical = radicals.get(atomIndex);
        return radical == null ? AtomProperty.Radical.NO_RADICAL : radical;
    }

    @Override
    public BondPropertyType.DoubleBondStereo getGlobalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index) {
        BondPropertyType.DoubleBondStereo stereo = globalDoubleBondStereos.get(bondIndex);
        // A bond with no stored stereo returns NONE without checking that the given ligands belong
        // to it.
        return stereo == null ? BondPropertyType.DoubleBondStereo.NONE : getStereoForLigands(bondIndex, ligand1Index, ligand2Index, stereo);
    }

    @Override
    public BondPropertyType.DoubleBondStereo getLocalDoubleBondStereo(int bondIndex, int ligand1Index, int ligand2Index) {
        BondPropertyType.DoubleBondStereo stereo = localDoubleBondStereos.get(bondIndex);
        return stereo == null ? BondPropertyType.DoubleBondStereo.NONE : getStereoForLigands(bondIndex, ligand1Index, ligand2Index, stereo);
    }

    @Override
    public BondPropertyType.SingleBondStereo getSingleBondStereo(int bondIndex) {
        BondPropertyType.SingleBondStereo singleBondStereo = singleBondStereos.get(bondIndex);
        return singleBondStereo == null ? BondPropertyType.SingleBondStereo.NONE : singleBondStereo;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public AtomPropertyType.EnhancedStereo getEnhancedStereoGroupType(int atomIndex) {
        AtomPropertyType.EnhancedStereo result = enhancedStereoGroupType.get(atomIndex);
        return result == null ? AtomPropertyType.EnhancedStereo.NONE : result;
    }

    @Override
    public int getEnhancedStereoGroupNumber(int atomIndex) {
        Integer groupNumber = enhancedStereoGroupNumber.get(atomIndex);
        return groupNumber == null ? 0 : groupNumber;
    }

    @Override
    public int getValenceProperty(int atomIndex) {
        Integer valenceProperty = valenceProperties.get(atomIndex);
        // -1 rather than 0 marks an atom with no recorded valence property.
        return valenceProperty == null ? -1 : valenceProperty;
    }


    /**
     * Resolves the stored value for an arbitrary pair of ligands, one per double bond end. If
     * exactly one of the two is first-listed, the XOR is true and the opposite value is returned.
     * For example, ligand1 first-listed and ligand2 not gives stereo.getOpposite(), while both
     * first-listed or neither gives stereo unchanged.
     */
    private BondPropertyType.DoubleBondStereo getStereoForLigands(int bondIndex, int ligand1Index, int ligand2Index, BondPropertyType.DoubleBondStereo stereo) {
        // Rows 0 and 1 of endPoints hold the two atoms of each bond.
        int atom1 = endPoints[0][bondIndex];
        int atom2 = endPoints[1][bondIndex];

        boolean isFirstLigand1 = isFirstLigand(ligand1Index, atom1, atom2);
        boolean isFirstLigand2 = isFirstLigand(ligand2Index, atom1, atom2);

        // A ligand that is not first-listed must at least be a neighbour of either end; otherwise
        // the request is rejected.
        if (!isFirstLigand1 && !isLigand(ligand1Index, atom1, atom2)) {
            throw new IllegalArgumentException("Given atom " + ligand1Index + " is not ligand at given double bond.");
        }

        if (!isFirstLigand2 && !isLigand(ligand2Index, atom1, atom2)) {
            throw new IllegalArgumentException("Given atom " + ligand2Index + " is not ligand at given double bond.");
        }

        return isFirstLigand1 ^ isFirstLigand2 ? stereo.getOpposite() : stereo;
    }

    private boolean isLigand(int ligand, int atom1, int atom2) {
        // A ligand is a neighbour of either bond atom other than the two bond atoms themselves.
        return ligand != atom1 && ligand != atom2 && (Ints.contains(connections[atom1], ligand) || Ints.contains(connections[atom2], ligand));
    }

    private boolean isFirstLigand(int ligand, int atom1, int atom2) {
        // First-listed means first in an end atom's neighbour list, or second when that first
        // neighbour is the other end of the double bond itself.
        return connections[atom1][0] == ligand
                || connections[atom2][0] == ligand
                || connections[atom1][0] == atom2 && connections[atom1][1] == ligand
                || connections[atom2][0] == atom1 && connections[atom2][1] == ligand;
    }
}
