package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcParser;
import beldetia.marvin.io.formats.skc.skcimport.SkcTreeParser;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Import module of the ISIS/Draw sketch format ({@code skc}). A file holds one drawing: it is
 * read whole when the import starts, into a {@link Molecule}, an {@code RxnMolecule} or an
 * {@code RgMolecule}, which {@link #createMol()} gives; its graphics are in {@link #getDocument()}.
 * The option {@code nofix} keeps abbreviations with more than two attachment points as they are
 * (by default they are expanded).
 */
public class SkcImport extends MolImportModule {

    private boolean fixSgroups = true;
    private MDocument doc;
    private boolean read;

    @Override
    public void setOptions(String opts) {
        fixSgroups = !opts.toLowerCase().contains("nofix");
    }

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        // Marks the start with an unlimited read limit, so that reset can rewind the stream after
        // the whole file has been read.
        is.mark(Integer.MAX_VALUE);
        byte[] bytes = is.readAllBytes();
        is.reset(); // the importer checks the stream for more input before each read
        SkcTreeNode root = SkcParser.read(new DataInputStream(new ByteArrayInputStream(bytes)));
        // A null tree means the SKC header was not found, so nothing is built.
        if (root == null) {
            throw new MolFormatException("No SKC header found");
        }
        // Runtime errors from the tree parser or the builders are reported as format errors, with
        // the cause kept.
        try {
            doc = SkcStructureFactory.getDocument(new SkcTreeParser<MolAtom, MolBond>(root, fixSgroups)
                    .readGraphicalStructure(new SkcStructureFactory()));
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid SKC input: " + e, e);
        }
        doc.getPrimaryMolecule().setInputFormat("skc");
        // Each new import hands its structure out again.
        read = false;
    }

    /** The structure read, until it is handed on; then an empty molecule. */
    @Override
    public Molecule createMol() {
        return read ? new Molecule() : doc.getPrimaryMolecule();
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        if (read) {
            return false;
        }
        read = true;
        // The molecule that createMol returned already is the structure. Any other molecule gets a
        // clone of the structure fused in, plus its name.
        if (m != doc.getPrimaryMolecule()) {
            m.fuse(doc.getPrimaryMolecule().cloneMolecule());
            m.setName(doc.getPrimaryMolecule().getName());
        }
        return true;
    }

    @Override
    public MDocument getDocument() {
        return doc;
    }
}
