package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;

/**
 * Builds an R-group (Markush) structure: a root molecule and R-group definitions.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface MarkushStructureBuilder<A, B> {

    /**
     * Builds the core structure that the R-groups attach to.
     */
    MoleculeBuilder<A, B> getRootBuilder();

    /** The builder of a new member of the R-group definition with the given id. */
    MoleculeBuilder<A, B> createRgroupMemberBuilder(int rgroupId);

    /** Sets the if-then R-group and the rest H flag of the R-group. */
    void setRLogic(int rgroupId, int ifThen, boolean restH);

    /**
     * range is passed as text.
     */
    void setRLogicRange(int rgroupId, String range);

    /**
     * Call once the root and all R-group members are built.
     */
    StructureForBuilder construct();
}
