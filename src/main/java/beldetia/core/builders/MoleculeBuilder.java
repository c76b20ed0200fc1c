package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.BondType;
import beldetia.struc.SgroupType;

/**
 * Builds a molecule atom by atom and bond by bond.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface MoleculeBuilder<A, B> {

    /**
     * Call after all atoms, bonds and groups are created.
     */
    StructureForBuilder construct();

    void setName(String name);

    AtomBuilder<A> createAtomBuilder();

    BondBuilder<B> createBondBuilder(A atom1, A atom2);

    /**
     * A bond between an atom and an abbreviation atom (either argument), connected at the
     * attachment point of the given order of the abbreviation.
     */
    BondBuilder<B> createBondBuilder(A atom1, A atom2, int attachmentOrder);

    /**
     * Both ends are abbreviation atoms, each joined at its own attachment point.
     */
    BondBuilder<B> createBondBuilder(A abbrev1, int attachmentOrder1, A abbrev2, int attachmentOrder2);

    SgroupBuilder<A, B> createSgroupBuilder(SgroupType type);

    AttachedDataBuilder<A> createAttachedDataBuilder();

    /** An atom that stands for the given abbreviation, made by an {@link AbbreviationBuilder}. */
    AbbreviationAtomBuilder<A> createAbbrevAtomBuilder(StructureForBuilder abbreviation);

    /**
     * order numbers this attachment point of the atom.
     */
    void addRgroupAttachmentPoint(A atom, int order, BondType bondType);

    /**
     * order is the ligand's position among the atom's ligands.
     */
    void setLigandOrder(A atom, int order, A ligand);
}
