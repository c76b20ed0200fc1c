package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.InputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The format registry: maps format names to import modules, export modules and
 * record readers (by class name, so a module is found once its class is in the
 * build), and recognises the format of a file or string.
 */
public final class MFileFormatUtil {

    /**
     * Package prefix shared by all module class names in the table.
     */
    private static final String P = "beldetia.marvin.io.formats.";

    /** name, import module, export module, record reader, file extensions. */
    private static final String[][] FORMATS = {
        {"mrv", P + "mrv.MrvImport", P + "mrv.MrvExport", null, "mrv"},
        {"mol", P + "mdl.MdlImport", P + "mdl.MdlExport", null, "mol"},
        {"sdf", P + "mdl.MdlImport", P + "mdl.MdlExport", null, "sdf sd"},
        {"smiles", P + "smiles.SmilesImport", P + "smiles.SmilesExport", null, "smi smiles"},
        {"cxsmiles", P + "smiles.CxsmilesImport", P + "smiles.SmilesExport", null, "cxsmi cxsmiles"},
        {"smarts", P + "smiles.SmilesImport", P + "smiles.SmilesExport", null, "sma smarts"},
        {"cxsmarts", P + "smiles.CxsmilesImport", P + "smiles.SmilesExport", null, "cxsmarts"},
        {"fasta", P + "fasta.FastaImport", null, P + "fasta.FastaRecordReader", "fasta fa"},
        {"peptide", P + "peptide.PeptideImport", null, null, ""},
        {"dna", P + "NucleicAcidImport", null, null, ""},
        {"rna", P + "NucleicAcidImport", null, null, ""},
        {"inchi", P + "inchi.InchiImport", P + "inchi.InchiExport", null, "inchi"},
        {"inchikey", null, P + "inchi.InchikeyExport", null, "inchikey"},
        {"skc", P + "skc.SkcImport", null, null, "skc"},
        {"gjf", null, P + "gaussian.GjfExport", null, "gjf"},
        {"gout", P + "gaussian.GoutImport", null, null, ""},
        {"abbrevgroup", P + "abbrevgroup.AminoAcidImport", null, null, ""},
    };

    private MFileFormatUtil() {
    }

    /** The format name of a format string: the part before the colon, lower case. */
    public static String getFormatName(String fmt) {
        int c = fmt.indexOf(':');
        // " MOL:V3" gives "mol"; the root locale keeps case mapping the same under every default
        // locale.
        return (c < 0 ? fmt : fmt.substring(0, c)).trim().toLowerCase(Locale.ROOT);
    }

    private static String getOptions(String fmt) {
        int c = fmt.indexOf(':');
        // Returns everything after the first colon, untrimmed; "smiles" alone gives an empty
        // string.
        return c < 0 ? "" : fmt.substring(c + 1);
    }

    private static String[] find(String fmt) {
        String name = getFormatName(fmt);
        for (String[] f : FORMATS) {
            // The first row whose name matches wins.
            if (f[0].equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static Object create(String className) throws ReflectiveOperationException {
        // Needs an accessible no-argument constructor; callers turn a failure into a format or
        // export exception.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Creates the import module of the format and sets the options given after the colon. */
    public static MolImportModule createImportModule(String fmt) throws MolFormatException {
        String[] f = find(fmt);
        // This covers an unknown name and a format with no import module, such as inchikey or gjf.
        if (f == null || f[1] == null) {
            throw new MolFormatException("Cannot import format: " + fmt);
        }
        try {
            MolImportModule m = (MolImportModule) create(f[1]);
            m.setOptions(getOptions(fmt));
            return m;
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new MolFormatException("Import module of " + fmt + " is not available", e);
        }
    }

    /** Creates the export module of the format; the caller opens it with the format string. */
    public static MolExportModule createExportModule(String fmt) throws MolExportException {
        String[] f = find(fmt);
        // Import-only formats such as fasta or peptide end here.
        if (f == null || f[2] == null) {
            throw new MolExportException("Cannot export format: " + fmt);
        }
        try {
            // Unlike the import path, no options are set here; the caller passes the format string
            // when it opens the module.
            return (MolExportModule) create(f[2]);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new MolExportException("Export module of " + fmt + " is not available", e);
        }
    }

    /** The record reader of a multi-record format over the stream, or null if the module reads the stream itself. */
    public static AbstractMRecordReader createRecordReader(InputStream is, String fmt) throws IOException {
        String[] f = find(fmt);
        // Null means the import module reads the stream as a whole.
        if (f == null || f[3] == null) {
            return null;
        }
        try {
            // The reader needs a public (InputStream, String) constructor and gets the full format
            // string.
            return (AbstractMRecordReader) Class.forName(f[3])
                    .getConstructor(InputStream.class, String.class).newInstance(is, fmt);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new MolFormatException("Record reader of " + fmt + " is not available", e);
        }
    }

    /** The format belonging to the extension of a file name, or null. */
    public static String getFormatByExtension(String fileName) {
        // A name with no dot is taken whole as its extension; the extension is lower-cased, so
        // "a.SDF" gives "sdf".
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] f : FORMATS) {
            // Spaces pad both sides so only whole extensions match, and "sd" never matches inside
            // "sdf".
            if ((" " + f[4] + " ").contains(" " + ext + " ")) {
                return f[0];
            }
        }
        return null;
    }

    /**
     * Recognises the format from the start of the input.
     * @throws MolFormatException if no format fits
     */
    public static String recognizeFormat(String head) throws MolFormatException {
        String s = head.trim();
        // Tests run in order and the first hit wins; XML is told apart by its root element names.
        if (s.startsWith("<") && (s.contains("<cml") || s.contains("<MDocument") || s.contains("<molecule"))) {
            return "mrv";
        }
        if (s.startsWith("InChI=")) {
            return "inchi";
        }
        if (s.startsWith(">")) {
            return "fasta";
        }
        // This is checked before SMILES, on the untrimmed head; $$$$ separates SD records, so its
        // presence means sdf.
        if (head.contains("V2000") || head.contains("M  END")) {
            return head.contains("$$$$") ? "sdf" : "mol";
        }
        String first = s.split("\\R", 2)[0];
        // The first line may hold only SMILES characters, optionally followed by whitespace and
        // more, and must not start with a digit.
        if (first.matches("[A-Za-z0-9@+\\-\\[\\]()=#$:/\\\\%.*~;,&!>]+(\\s.*)?") && first.matches("^[^0-9].*")) {
            // A |...| block after whitespace marks CXSMILES, so "CCO |c:1|" gives cxsmiles.
            return first.matches("\\S+\\s+\\|.*\\|.*") ? "cxsmiles" : "smiles";
        }
        throw new MolFormatException("Cannot recognize format");
    }
}
