package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads molecules from a file, stream or string. The format is given as
 * {@code name[:options]} or recognised from the file extension or the content.
 * Multi-record input is read by repeated {@link #read()} or {@link #nextDoc()} calls.
 */
public class MolImporter implements Closeable {

    /**
     * 1 << 16 = 65536 bytes are read from the start to recognise the format. The stream is marked
     * for exactly that many bytes so reset() can rewind.
     */
    private static final int HEAD_SIZE = 1 << 16;

    private final String format;
    private final MolImportModule module;
    private final AbstractMRecordReader records;
    private final MolInputStream in;

    public MolImporter(String fileName) throws IOException {
        this(new File(fileName), null);
    }

    public MolImporter(String fileName, String fmt) throws IOException {
        this(new File(fileName), fmt);
    }

    public MolImporter(File file, String fmt) throws IOException {
        this(new FileInputStream(file), fmt != null ? fmt : MFileFormatUtil.getFormatByExtension(file.getName()));
    }

    public MolImporter(InputStream is) throws IOException {
        this(is, null);
    }

    /**
     * @param fmt the format string, or null (or options starting with a colon) to recognise the format
     */
    public MolImporter(InputStream is, String fmt) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        // A format that starts with ':' gives only options, and the recognised name is put in
        // front of it, e.g. "peptide" and ":1" give "peptide:1".
        if (fmt == null || fmt.isEmpty() || fmt.startsWith(":")) {
            bis.mark(HEAD_SIZE);
            // Shorter input gives fewer bytes, and only those are looked at. A multi-byte
            // character cut at the limit decodes as a replacement character.
            byte[] head = bis.readNBytes(HEAD_SIZE);
            bis.reset();
            fmt = MFileFormatUtil.recognizeFormat(new String(head, StandardCharsets.UTF_8)) + (fmt == null ? "" : fmt);
        }
        format = fmt;
        module = MFileFormatUtil.createImportModule(fmt);
        records = MFileFormatUtil.createRecordReader(bis, fmt);
        in = records == null ? new MolInputStream(bis, fmt) : null;
        if (in != null) {
            module.initMolImport(in);
        }
    }

    /**
     * Reads the next molecule.
     * @return the molecule or null at the end of the input
     */
    public Molecule read() throws IOException {
        // Each call gets a fresh molecule. The end of the input gives null, not an empty molecule.
        Molecule m = module.createMol();
        return read(m) ? m : null;
    }

    private boolean read(Molecule m) throws IOException {
        if (records != null) {
            MRecord r = records.nextRecord();
            if (r == null) {
                return false;
            }
            String header = records.getHeaderAsString();
            // The file header goes in front of every record so that each record parses as input on
            // its own.
            String text = (header == null ? "" : header) + r.getText();
            module.initMolImport(new MolInputStream(
                    new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), format));
            return module.readMol(m);
        }
        // hasMoreRecords is checked first, so readMol is not called at the end of the input.
        return module.hasMoreRecords(in) && module.readMol(m);
    }

    /**
     * Reads the next record as a document: the molecule with the graphics of the record.
     * @return the document or null at the end of the input
     */
    public MDocument nextDoc() throws IOException {
        Molecule m = read();
        if (m == null) {
            return null;
        }
        // The module's own document is used when it has one. Otherwise the molecule alone is
        // wrapped.
        MDocument doc = module.getDocument();
        return doc != null ? doc : new MDocument(m);
    }

    @Override
    public void close() throws IOException {
        // Only the stream that the constructor set is closed.
        if (records != null) {
            records.close();
        } else {
            in.close();
        }
    }

    /** Imports a molecule from a string, recognising its format. */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, (String) null);
    }

    /** Imports a molecule from a string in the given format (null to recognise it). */
    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        MolImporter mi = open(s, fmt);
        Molecule m = mi.module.createMol();
        importMol(mi, m);
        return m;
    }

    /** Imports a molecule from a string, recognising its format, into the given molecule. */
    public static void importMol(String s, Molecule m) throws MolFormatException {
        importMol(open(s, null), m);
    }

    /**
     * Other I/O failures become MolFormatException, so the string methods throw only that type.
     */
    private static MolImporter open(String s, String fmt) throws MolFormatException {
        try {
            return new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), fmt);
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
    }

    private static void importMol(MolImporter mi, Molecule m) throws MolFormatException {
        try {
            // Input that holds no molecule is a format error here, not a null result.
            if (!mi.read(m)) {
                throw new MolFormatException("No molecule in the " + mi.format + " input");
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new MolFormatException("Cannot read " + mi.format + ": " + e.getMessage(), e);
        }
    }
}
