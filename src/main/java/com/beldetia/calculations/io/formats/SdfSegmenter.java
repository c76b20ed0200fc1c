/*
 * Groups lines lazily into SD records, each ending with its $$$$ line, with line breaks restored.
 * Each computeNext call reads only up to the next delimiter.
 */
package com.beldetia.calculations.io.formats;

import com.beldetia.calculations.io.Segmenter;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * SD files: a record is the text up to and including its "$$$$" line.
 */
public class SdfSegmenter implements Segmenter {

    @Override
    public Function<Iterator<String>, Iterator<String>> segmentsFunction() {
        return lines -> new AbstractIterator<String>() {
            @Override
            protected String computeNext() {
                StringBuilder sb = new StringBuilder();
                while (lines.hasNext()) {
                    String l = lines.next();
                    sb.append(l).append('\n');
                    // Uses startsWith, so a delimiter line with trailing text still ends the
                    // record.
                    if (l.startsWith("$$$$")) {
                        return sb.toString();
                    }
                }
                // Lines after the last $$$$ form a final record unless they are all blank, in
                // which case the data ends.
                return sb.toString().trim().isEmpty() ? endOfData() : sb.toString();
            }
        };
    }

    @Override
    public String getCxnFormatName() {
        return "sdf";
    }
}
