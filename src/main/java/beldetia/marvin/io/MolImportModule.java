package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A format reader plugged into {@link beldetia.formats.MolImporter}.
 * The importer calls {@link #setOptions}, then {@link #initMolImport} and then
 * {@link #readMol} once per record.
 */
public abstract class MolImportModule {

    /** Takes the part of the format string after the colon. */
    public void setOptions(String opts) {
    }

    public abstract void initMolImport(MolInputStream is) throws IOException;

    /**
     * Reads the next record into the molecule.
     * @return false at the end of the input
     */
    public abstract boolean readMol(Molecule m) throws IOException;

    /** Whether another record may follow; by default whether the input has another line. */
    public boolean hasMoreRecords(MolInputStream is) throws IOException {
        // Reads a line only to test for input, then puts it back so the next readMol still sees
        // it. A blank line counts as more input.
        if (is.readLine() == null) {
            return false;
        }
        is.putBackLine();
        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    /** The document of the last record read when the format holds more than the molecule (e.g. graphics), else null. */
    public MDocument getDocument() {
        return null;
    }
}
