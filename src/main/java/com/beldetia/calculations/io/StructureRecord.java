package com.beldetia.calculations.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * The text of one structure, read into a molecule on demand.
 */
public final class StructureRecord {

    private final String source;
    private final String format;

    /**
     * Package-private, so records are made only through StructureRecords.
     */
    StructureRecord(String source, String format) {
        this.source = source;
        this.format = format;
    }

    public String getSource() {
        return source;
    }

    /** The structure of the text, in the record's format (recognised if none was given). */
    public Molecule getMolecule() throws MolFormatException {
        // Parses the text again on every call, since nothing is cached.
        return MolImporter.importMol(source, format);
    }
}
