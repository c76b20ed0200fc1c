package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.AtomProperty;

/** Charge, isotope and radical of the atoms of a structure, by atom index. */
public interface AtomProperties {
    /**
     * Each value is read by the atom's index in the structure, one call per property.
     */
    int getCharge(int atomIndex);

    /**
     * Isotope of the atom at atomIndex, read alongside its charge and radical.
     */
    int getIsotope(int atomIndex);

    AtomProperty.Radical getRadical(int atomIndex);
}
