package beldetia.core.builders;

import beldetia.struc.BondType;

/**
 * Builds the leaving group of an abbreviation's attachment point.
 */
public interface LeavingGroupBuilder {

    /**
     * Call after the setters; nothing is returned.
     */
    void add();

    void setAtomicNumber(int atno);

    void setAlternativeName(String name);

    void setCoordinates(double x, double y);

    void setCrossingBondType(BondType type);
}
