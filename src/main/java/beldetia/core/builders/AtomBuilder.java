package beldetia.core.builders;

import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;

/**
 * Collects the properties of an atom, then adds it to the molecule.
 *
 * @param <A> the atom class
 */
public interface AtomBuilder<A> {

    /**
     * Whether a reaction inverts or keeps the atom's configuration.
     */
    enum ReactionStereo {
        INVERSION, RETENTION
    }

    /**
     * Call after the setters; returns the new atom.
     */
    A add();

    void setAtomicNumber(int atno);

    void setCoordinates(double x, double y);

    void setCharge(int charge);

    /**
     * Takes a mass number.
     */
    void setIsotope(int massNumber);

    void setRadical(AtomProperty.Radical radical);

    void setAlias(String alias);

    void setExtraLabel(String label);

    /**
     * An atom list query, given as atomic numbers.
     */
    void setList(int[] atomicNumbers);

    void setMap(int map);

    void setQueryAtom(AtomPropertyType.QueryAtom queryAtom);

    void setQueryProperty(String key, int value);

    void setRgroupId(int rgroupId);

    /** The atom is shown with its special symbol (D, T). */
    void setSpecialSymbol(boolean special);

    void setValenceProp(int valence);

    /** Makes a link node repeated at most <code>repeat</code> times. */
    void setLinkNode(int repeat);

    /**
     * group numbers the stereo group of the given type.
     */
    void setEnhancedStereo(AtomPropertyType.EnhancedStereo type, int group);

    void setReactionStereo(ReactionStereo stereo);
}
