package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.DPoint3;

/**
 * Builds a reaction from its reactant, agent and product molecules.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface ReactionBuilder<A, B> {

    /**
     * The part a component molecule plays in the reaction.
     */
    enum Role {
        REACTANT, AGENT, PRODUCT
    }

    /** The builder of a new component molecule of the given role. */
    MoleculeBuilder<A, B> createComponentBuilder(Role role);

    /** Places the reaction arrow. */
    void setArrow(DPoint3 tail, DPoint3 head);

    /**
     * Returns the reaction made from the component builders and the arrow given so far.
     */
    StructureForBuilder construct();
}
