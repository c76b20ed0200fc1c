package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Input of an import module: a byte stream that can also be read line by line,
 * with one line of push-back. It knows the format string it is read in.
 */
public class MolInputStream extends FilterInputStream {

    private final String format;
    private String lastLine;
    private boolean putBack;

    public MolInputStream(InputStream in, String format) {
        // An already buffered stream is not wrapped again. readLine reads one byte at a time,
        // which needs a buffer underneath.
        super(in instanceof BufferedInputStream ? in : new BufferedInputStream(in));
        this.format = format;
    }

    /** The format string, e.g. {@code "peptide:1"}. */
    public String getFormat() {
        return format;
    }

    /**
     * Reads the next line without its end-of-line characters.
     * @return the line or null at the end of the stream
     */
    public String readLine() throws IOException {
        if (putBack) {
            putBack = false;
            return lastLine;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        // A line ends at '\n', and a '\r' right before it is dropped below, so LF and CRLF endings
        // both work. The bytes are decoded together, which keeps multi-byte UTF-8 characters
        // whole.
        while ((c = in.read()) != -1 && c != '\n') {
            b.write(c);
        }
        // A last line without '\n' is still returned. Only an empty read at the end gives null.
        if (c == -1 && b.size() == 0) {
            lastLine = null;
            return null;
        }
        String s = b.toString(StandardCharsets.UTF_8);
        lastLine = s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        return lastLine;
    }

    /** The next {@link #readLine()} returns the last line again. */
    public void putBackLine() {
        // Before the first read or after the end there is no line to give back. Only one line is
        // held, so repeated calls give the same line.
        putBack = lastLine != null;
    }
}
