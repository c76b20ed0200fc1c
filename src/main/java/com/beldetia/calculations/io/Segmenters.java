package com.beldetia.calculations.io;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.calculations.io.formats.SdfSegmenter;
import com.beldetia.calculations.io.formats.SmilesSegmenter;
import com.google.common.base.Function;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Segmenters of the record formats, and the export of molecules into record texts.
 */
public final class Segmenters {

    private Segmenters() {
    }

    /** The segmenter of "smiles" or "sdf" files. */
    public static Segmenter ofFormat(String format) {
        // Matching ignores case, and "smi" and "sd" are aliases. A null format throws
        // NullPointerException.
        switch (format.toLowerCase()) {
            case "smiles":
            case "smi":
                return new SmilesSegmenter();
            case "sdf":
            case "sd":
                return new SdfSegmenter();
            default:
                throw new IllegalArgumentException("Unknown record format: " + format);
        }
    }

    /** Exports each molecule in the given format. */
    public static Function<Molecule, String> molExporter(String format) {
        return m -> {
            try {
                // Guava's Function cannot throw checked exceptions, so an export IOException
                // reaches callers as UncheckedIOException with the original as its cause.
                return MolExporter.exportToFormat(m, format);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
