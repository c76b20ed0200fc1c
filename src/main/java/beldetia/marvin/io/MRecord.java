package beldetia.marvin.io;

/**
 * One record of a multi-record file, as split by a record reader.
 * The importer only needs its text; positions are given for error reports.
 */
public class MRecord {

    private final String text;

    /**
     * @param start  position of the record in the stream
     * @param end    position after the record
     * @param lineNo line number of the last line of the record
     * @param text   the record text
     * @param header header text belonging to the record or null
     * @param lineMap first and last line numbers of the record
     */
    public MRecord(long start, long end, int lineNo, String text, String header, int[] lineMap) {
        // Only the text is kept; the positions and the line map are accepted but not stored. The
        // header goes directly before the text with no separator, so any line break between them
        // must be in the header.
        this.text = header == null ? text : header + text;
    }

    public String getText() {
        return text;
    }
}
