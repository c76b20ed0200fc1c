package beldetia.core.builders;

/**
 * Builds a data attached to the molecule, its atoms or an S-group.
 *
 * @param <A> the atom class
 */
public interface AttachedDataBuilder<A> {

    /**
     * Says whether the data belongs to the molecule, an atom, a bond or a group.
     */
    enum ContextType {
        MOLECULE, ATOM, BOND, GROUP
    }

    /**
     * The comparison used when the value is a query condition.
     */
    enum OperatorType {
        BETWEEN, CONTAINS, LIKE, GREATEROREQUAL, LESSOREQUAL, LESSGREATER, GREATER, LESS
    }

    void add();

    void addAtom(A atom);

    void setName(String name);

    void setTag(char tag);

    void setValue(String value);

    void setContext(ContextType context);

    void setCoordinates(double x, double y);

    void setQueryOperator(OperatorType operator);
}
