package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/** Data attached to atoms: a field name and a value, drawn at a place of its own or next to the atoms. */
public class DataSgroup extends Sgroup {
    /**
     * data is never null, because setData turns null into an empty string.
     */
    private String fieldName, data = "";
    private boolean detached = true;
    private int displayedLines;

    public DataSgroup(Molecule parent) { super(parent, ST_DATA); }

    @Override
    protected Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> map) {
        DataSgroup s = new DataSgroup(null);
        copyTo(s, m, map);
        s.fieldName = fieldName;
        s.data = data;
        s.detached = detached;
        s.displayedLines = displayedLines;
        return s;
    }

    public String getFieldName() { return fieldName; }

    public void setFieldName(String n) { fieldName = n; }

    public String getData() { return data; }

    public void setData(String d) { data = d == null ? "" : d; }

    public boolean isDataDetached() { return detached; }

    public void setDataDetached(boolean d) { detached = d; }

    /**
     * The limit -1 keeps trailing empty lines, so "a\n" counts as 2 lines.
     */
    public int getDataLineCount() { return data.split("\n", -1).length; }

    /** Number of lines shown (0: all). */
    public int getDisplayedLines() { return displayedLines; }

    /** The i-th line of the data as shown. */
    public String getLineOnScreen(int i) { return data.split("\n", -1)[i]; }
}
