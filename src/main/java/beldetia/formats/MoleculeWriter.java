/*
 * Fits a MolExporter to the CloseableWriter interface over a given Writer; the exporter writes the
 * format's header on construction and its footer on close.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes molecules to a character stream in the given format.
 */
public class MoleculeWriter implements CloseableWriter<Molecule> {

    private final MolExporter exporter;

    public MoleculeWriter(Writer writer, String format) throws IOException {
        exporter = new MolExporter(writer, format);
    }

    @Override
    public void write(Molecule mol) throws IOException {
        exporter.write(mol);
    }

    @Override
    public void close() throws IOException {
        exporter.close();
    }
}
