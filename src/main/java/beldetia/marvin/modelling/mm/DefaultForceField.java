/*
 * Keeps one process-wide force field code in a static field and builds a new force field of the
 * matching kind on each request.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.mm.mmff94.MMFF94;

/**
 * Holds the default force field type and creates the corresponding force field.
 */
public class DefaultForceField {

    public static final int FORCEFIELD_CXN_DREIDING = 0;

    public static final int FORCEFIELD_MMFF94 = 1;

    /**
     * Shared by every caller and starts as the Dreiding code until the setter changes it.
     */
    private static int forceFieldType = FORCEFIELD_CXN_DREIDING;

    public static void setDefaultForceField(int defaultForceField) {
        forceFieldType = defaultForceField;
    }

    public static ForceField getDefaultForceField() {
        switch (forceFieldType) {
            case FORCEFIELD_CXN_DREIDING:
                return new Dreiding();
            case FORCEFIELD_MMFF94:
                return new MMFF94();
            // Reached for any code other than 0 or 1, such as after setDefaultForceField(5), and
            // callers then get null.
            default:
                return null;
        }
        
    }
    public static int getDefaultForceFieldType() {
        return forceFieldType;
    }
    
}
