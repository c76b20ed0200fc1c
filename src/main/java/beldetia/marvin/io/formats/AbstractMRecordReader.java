package beldetia.marvin.io.formats;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Splits a multi-record input into {@link MRecord}s; subclasses know where a record ends.
 */
public abstract class AbstractMRecordReader implements Closeable {

    private final MolInputStream in;
    private long filePointer;
    private int lastLength;
    private int lineCount;
    private int recordStartLine;

    protected AbstractMRecordReader(InputStream is, String opts) throws IOException {
        in = new MolInputStream(is, opts);
    }

    /** Import options found in the input itself; none by default. */
    public String getOptions() {
        return null;
    }

    public abstract MRecord nextRecord() throws MRecordParseException, IOException;

    public abstract MRecord skipRecord() throws MRecordParseException, IOException;

    /** Text to put in front of the current record when it is imported, or null. */
    public abstract String getHeaderAsString();

    protected long getFilePointer() {
        return filePointer;
    }

    protected String readLine() throws IOException {
        String line = in.readLine();
        if (line != null) {
            // UTF-8 byte length plus one byte for the line end: "abc" counts 4, "é" counts 3.
            lastLength = line.getBytes(StandardCharsets.UTF_8).length + 1;
            filePointer += lastLength;
            lineCount++;
        }
        return line;
    }

    /**
     * Only the last line read can be put back correctly, because lastLength holds that one line's
     * length.
     */
    protected void putBackLine() {
        in.putBackLine();
        filePointer -= lastLength;
        lineCount--;
    }

    protected int getLineCount() {
        return lineCount;
    }

    /** The current line number, for error messages. */
    protected int getPosition() {
        // The same as getLineCount: the number of the last line read.
        return lineCount;
    }

    /**
     * Ends the current record.
     * @param skipped whether the record was skipped rather than read
     * @return the first and the last line number of the record
     */
    protected int[] endRecord(boolean skipped) {
        int[] map = {recordStartLine, lineCount};
        // The next record starts where this one ended; skipped does not change the result.
        recordStartLine = lineCount;
        return map;
    }

    protected void appendLine(StringBuffer sb, String line) {
        // Always appends '\n', whatever line end was read.
        sb.append(line).append('\n');
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
