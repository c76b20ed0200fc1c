/*
 * Passes the lines through lazily as records and names the format smiles.
 */
package com.beldetia.calculations.io.formats;

import com.beldetia.calculations.io.Segmenter;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * SMILES files: each non-blank line is a record.
 */
public class SmilesSegmenter implements Segmenter {

    @Override
    public Function<Iterator<String>, Iterator<String>> segmentsFunction() {
        // Lines of only whitespace are dropped. All other lines pass unchanged, surrounding spaces
        // included.
        return lines -> Iterators.filter(lines, l -> !l.trim().isEmpty());
    }

    @Override
    public String getCxnFormatName() {
        return "smiles";
    }
}
