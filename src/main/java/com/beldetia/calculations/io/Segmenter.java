package com.beldetia.calculations.io;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * Splits the lines of a structure file into the texts of its records, and writes records back.
 */
public interface Segmenter {

    /** Turns the lines of a file into the texts of its records. */
    Function<Iterator<String>, Iterator<String>> segmentsFunction();

    /** The import format name of the records. */
    String getCxnFormatName();

    /** A sink writing each record text to the stream, ended by a line break; closing it closes the stream. */
    default CloseableStringSink composer(PrintStream ps) {
        return new CloseableStringSink() {
            @Override
            public void put(String record) {
                // A line break is added only when missing, so records that already end in "\n" are
                // not doubled. PrintStream records write errors instead of throwing them.
                ps.print(record.endsWith("\n") ? record : record + "\n");
            }

            @Override
            public void close() {
                // Flushing first lets standard output show everything even though it stays open.
                ps.flush();
                // Standard streams are left open so that later output to them still works.
                if (ps != System.out && ps != System.err) {
                    ps.close();
                }
            }
        };
    }

    /** A composer to the stream if there is one. */
    default Optional<CloseableStringSink> optionalComposer(Optional<PrintStream> ps) {
        // An absent stream gives an absent sink.
        return ps.isPresent() ? Optional.of(composer(ps.get())) : Optional.<CloseableStringSink>absent();
    }
}
