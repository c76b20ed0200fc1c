package beldetia.marvin.io.formats.fasta;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads FASTA records from an input stream.
 */

public class FastaRecordReader extends AbstractMRecordReader {


    private String header;
    private String options;

    /**
     * Create a new FastaRecordReader from the InputStream.
     *
     * @param istr the InputStream from which to read records
     * @param opts the import options
     * @exception IOException  if I/O error occurs
     */
    public FastaRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        options = opts;
        // "fasta:" with nothing after the colon counts as no options.
        if ("fasta:".equals(opts)) {
            options = "";
        }
    }

    /**
     * Returns import options. If not set, returns the options given in the constructor.
     * @return the import options
     */
    @Override
    public String getOptions() {
        String opt = super.getOptions();
        // Options set later on the base reader take precedence. A null or empty value falls back
        // to the constructor options.
        return ((opt == null || opt.length() == 0) ? options : opt);
    }

    /**
     * Read the next record in the input stream.
     * If the EOF is reached then it returns null.
     * @return the next record.
     */
    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        // The record text holds only the sequence lines. The '>' line is kept separately in
        // header.
        StringBuffer sb = new StringBuffer();
        String line = readLine();
        if (line == null) {
            return null;
        }
        // Every record must start with a '>' line. Anything else, including a blank line, is a
        // parse error.
        if (!line.startsWith(">")) {
            throw new MRecordParseException(getPosition(),
                    "No FASTA comment line found.");
        }
        header = line + "\n";
        readSequence(sb);
        int lineno = getLineCount() - 1;
        long endpos = getFilePointer();
        int[] map = endRecord(false);
        return new MRecord(startpos, endpos, lineno, sb.toString(),
                null, map);
    }

    /**
     * Reads until end of input or until the next '>' line. That line is pushed back so the next
     * call reads it as its header. Lines starting with ';' are dropped.
     */
    private void readSequence(StringBuffer sb) throws IOException {
        String line = null;
        boolean endFound = false;
        while (!endFound) {
            line = readLine();
            if (line == null) {
                return;
            }
            if (line.startsWith(";")) { //comment
                continue;
            }
            if (line.startsWith(">")) {
                putBackLine();  //header of the next record
                endFound = true;
            } else {
                appendLine(sb, line);
            }
        }
    }

    /**
     * Skip the next record in the input stream.
     * If the EOF is reached then it returns null.
     * @return the skipped record.
     */
    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping parses the whole record, so it costs the same as reading and also replaces the
        // stored header.
        return nextRecord();
    }

    /**
     * Return the header of the current record.
     * The result is undefined if MRecord has not been read yet.
     * @return the header of the current record
     */
    @Override
    public String getHeaderAsString() {
        // The returned header keeps its trailing newline.
        return header;
    }
}
