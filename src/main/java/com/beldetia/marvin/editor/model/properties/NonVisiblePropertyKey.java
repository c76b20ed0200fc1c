/*
 * Keys for properties kept out of view, each built as a NonVisiblePropertyPrefix string plus a
 * name. toString yields that full string, and isNonVisiblePropertyKey checks whether a key is one
 * of these keys or simply begins with a known prefix.
 */
package com.beldetia.marvin.editor.model.properties;

public enum NonVisiblePropertyKey {

    /**
     * Yields "graphicalMarvinProperty::FormattedLabel".
     */
    GRAPHICAL_PROPERTY_FORMATTED_LABEL(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "FormattedLabel"),

    GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "FormattedLeftLabel"),

    GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "FormattedRightLabel"),

    GRAPHICAL_PROPERTY_LABEL_ALIGNMENT(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "LabelAlignment"),

    GRAPHICAL_PROPERTY_AROMATIC_RING_BOND(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "AromaticRingBond"),

    GRAPHICAL_PROPERTY_AROMATIC_RING_DATA(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "AromaticRingData"),

    GRAPHICAL_PROPERTY_BOND_ALIGNMENT(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "BondAlignment"),

    GRAPHICAL_PROPERTY_MOLECULE_ID(NonVisiblePropertyPrefix.GRAPHICAL_MARVIN_PROPERTY + "MoleculeId"),

    INTERNAL_PROPERTY_UID(NonVisiblePropertyPrefix.INTERNAL_PROPERTY + "UID"),

    INTERNAL_PROPERTY_DOCUMENT_REFERENCE(NonVisiblePropertyPrefix.INTERNAL_PROPERTY + "DocumentReference");

    private final String outputName;

    NonVisiblePropertyKey(String outputName) {
        this.outputName = outputName;
    }

    @Override
    public String toString() {
        return outputName;
    }

    public static boolean isNonVisiblePropertyKey(String key) {
        // Exact matches are checked first, then prefixes. So an unlisted key such as
        // "internalPropertyKey::Other" also counts, while a null key returns false.
        for (NonVisiblePropertyKey pk : values()) {
            if (pk.toString().equals(key)) {
                return true;
            }
        }
        for (NonVisiblePropertyPrefix prefix : NonVisiblePropertyPrefix.values()) {
            if (key != null && key.startsWith(prefix.toString())) {
                return true;
            }
        }
        return false;
    }

}
