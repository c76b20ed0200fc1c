/*
 * Writes molecules as text through the export module named by the format string. The module's open
 * result comes first, each molecule's convert result follows, and the close result is written
 * before the writer closes, so close must be called to get the footer. The static methods run the
 * same sequence on one molecule in memory.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecules to a file or stream in the format {@code name[:options]}.
 */
public class MolExporter implements Closeable {

    private final Writer out;
    private final MolExportModule module;

    public MolExporter(OutputStream os, String fmt) throws IOException {
        this(new OutputStreamWriter(os, StandardCharsets.UTF_8), fmt);
    }

    public MolExporter(String fileName, String fmt) throws IOException {
        this(new FileOutputStream(fileName), fmt);
    }

    MolExporter(Writer w, String fmt) throws IOException {
        out = w;
        module = MFileFormatUtil.createExportModule(fmt);
        append(module.open(fmt));
    }

    private void append(Object o) throws IOException {
        // Module results may be null when there is no header, body or footer; those write nothing.
        if (o != null) {
            out.write(o.toString());
        }
    }

    public boolean write(Molecule mol) throws IOException {
        append(module.convert(mol));
        return true;
    }

    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // The footer must go out before the writer is closed.
        append(module.close());
        out.close();
    }

    /** The molecule as a string in the given format. */
    public static String exportToFormat(Molecule mol, String fmt) throws IOException {
        return exportToObject(mol, fmt).toString();
    }

    /** The molecule in the given format: the module's own result (e.g. bytes) or a string with header and footer. */
    public static Object exportToObject(Molecule mol, String fmt) throws IOException {
        if (fmt.startsWith("base64:")) {
            // The base64: prefix exports in the rest of the format string, then encodes byte
            // results as they are and any other result as UTF-8 text.
            Object o = exportToObject(mol, fmt.substring("base64:".length()));
            byte[] b = o instanceof byte[] ? (byte[]) o : o.toString().getBytes(StandardCharsets.UTF_8);
            return java.util.Base64.getEncoder().encodeToString(b);
        }
        MolExportModule mod = MFileFormatUtil.createExportModule(fmt);
        Object head = mod.open(fmt);
        Object body = mod.convert(mol);
        Object tail = mod.close();
        if (head == null && tail == null) {
            // Without a header and footer the module's own object is returned unchanged, for
            // example a byte array; otherwise the three parts are joined as text.
            return body;
        }
        return (head == null ? "" : head.toString()) + body + (tail == null ? "" : tail.toString());
    }
}
