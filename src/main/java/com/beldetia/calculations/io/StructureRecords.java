package com.beldetia.calculations.io;

import com.google.common.base.Function;

/**
 * Makes structure records of texts.
 */
public final class StructureRecords {

    private StructureRecords() {
    }

    /** @param format the import format of the text, null to recognise it */
    public static StructureRecord ofSource(String source, String format) {
        return new StructureRecord(source, format);
    }

    public static Function<String, StructureRecord> ofSourceFunction(String format) {
        // The format is captured once and shared by every record this function makes.
        return s -> ofSource(s, format);
    }
}
