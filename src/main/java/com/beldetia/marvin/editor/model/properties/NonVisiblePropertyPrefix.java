/*
 * Prefixes that mark hidden property keys; the constructor stores its suffix argument as the
 * prefix that toString returns.
 */
package com.beldetia.marvin.editor.model.properties;

enum NonVisiblePropertyPrefix {

    GRAPHICAL_MARVIN_PROPERTY("graphicalMarvinProperty::"),
    INTERNAL_PROPERTY("internalPropertyKey::");

    private final String prefix;

    private NonVisiblePropertyPrefix(String suffix) {
        this.prefix = suffix;
    }

    @Override
    public String toString() {
        return prefix;
    }

}
