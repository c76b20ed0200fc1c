/*
 * Keeps styled text as an ordered list of sections whose strings, joined, give the plain text;
 * character positions count across all sections. An insert either grows the section at that
 * position, when it has the very same attributes object, or splits it around a new section.
 * setText drops all styling.
 */
package beldetia.struc.graphics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Styled text: sections of text, each with its attributes (null: the defaults). */
public class MTextDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A run of text with one set of attributes. */
    public static class Section implements Serializable {
        private static final long serialVersionUID = 1L;
        private String text;
        private final MTextAttributes attributes;

        Section(String text, MTextAttributes attributes) {
            this.text = text;
            this.attributes = attributes;
        }

        public String getString() { return text; }

        public MTextAttributes getAttributes() { return attributes; }
    }

    private final List<Section> sections = new ArrayList<>();
    /**
     * getAttrFont falls back to this whenever the attributes or their font are null; style 0 is
     * plain in java.awt.Font terms.
     */
    private MFont defaultFont = new MFont("SansSerif", 0, 10);

    public MFont getDefaultFont() { return defaultFont; }

    public void setDefaultFont(MFont f) { defaultFont = f; }

    /** The font of the attributes, or the default font. */
    public MFont getAttrFont(MTextAttributes a) { return a == null || a.getFont() == null ? defaultFont : a.getFont(); }

    /**
     * Rebuilds the plain text on each call to find the end position; a position at the end matches
     * the last section, so text with the same attributes joins it.
     */
    public void append(String s, MTextAttributes a) { insert(getPlainText().length(), s, a); }

    /** Inserts text at a character position. */
    public void insert(int pos, String s, MTextAttributes a) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section sec = sections.get(i);
            int end = start + sec.text.length();
            // A position on a boundary goes to the earlier section, because the loop stops at the
            // first match: pos 3 in "abc","de" lands in "abc".
            if (pos <= end && pos >= start) {
                // Attributes are compared by reference, so equal but distinct attribute objects
                // still start a new section.
                if (sec.attributes == a) {
                    sec.text = sec.text.substring(0, pos - start) + s + sec.text.substring(pos - start);
                } else {
                    Section tail = new Section(sec.text.substring(pos - start), sec.attributes);
                    sec.text = sec.text.substring(0, pos - start);
                    sections.add(i + 1, new Section(s, a));
                    // An empty tail and an emptied head are dropped, so no split leaves an empty
                    // section: inserting "X" at 0 into "ab" gives "X","ab".
                    if (!tail.text.isEmpty()) sections.add(i + 2, tail);
                    if (sec.text.isEmpty()) sections.remove(i);
                }
                return;
            }
            start = end;
        }
        // Reached when there are no sections or pos lies outside 0..length; the text is then added
        // at the end.
        sections.add(new Section(s, a));
    }

    public int getSectionCount() { return sections.size(); }

    public Section getSection(int i) { return sections.get(i); }

    public String getPlainText() {
        StringBuilder sb = new StringBuilder();
        for (Section s : sections) sb.append(s.text);
        return sb.toString();
    }

    /** Replaces the whole text by plain text. */
    public void setText(String s) {
        sections.clear();
        // Null or empty input leaves no sections, so getPlainText then returns "".
        if (s != null && !s.isEmpty()) sections.add(new Section(s, null));
    }
}
