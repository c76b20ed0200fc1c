/*
 * Bundles the inputs that build a label graphics instance and serves as its cache key. Equality
 * compares the source text, the label position and font-settings similarity. The atom is carried
 * along but ignored by equals and hashCode.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import java.awt.Font;

/**
 * TeXGraphics példányosításához szükséges adatok.
 *
 */
public class TeXGraphicsConfiguration {

    private final FontSettings fontSettings;
    private final String source;
    private final MolAtom atom;
    private final LabelPosition labelPosition;

    public TeXGraphicsConfiguration(MolAtom atom, String source, FontSettings fontSettings, LabelPosition position) {
        this.fontSettings = fontSettings;
        this.source = source;
        this.atom = atom;
        this.labelPosition = position;
    }

    /**
     * Copy constructor that shares the same font settings and atom references.
     */
    public TeXGraphicsConfiguration(TeXGraphicsConfiguration config) {
        this.fontSettings = config.fontSettings;
        this.source = config.source;
        this.atom = config.atom;
        this.labelPosition = config.labelPosition;
    }

    @Override
    public String toString() {
        return atom + "\t" + source + "\t" + labelPosition + "\t" + fontSettings;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        // Combines source, position ordinal and the font's family, style and integer size in base
        // 31; a null source contributes 0, while the position and font settings must be non-null
        // here.
        int hash = source != null ? source.hashCode() : 0;
        hash = hash * prime + labelPosition.ordinal();
        Font font = fontSettings.getFont();
        hash = hash * prime + font.getFamily().hashCode();
        hash = hash * prime + font.getStyle();
        hash = hash * prime + font.getSize();

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so a subclass instance never equals a base instance.
        if (obj == null || !(obj.getClass() == this.getClass())) {
            return false;
        }

        TeXGraphicsConfiguration tgc = (TeXGraphicsConfiguration) obj;

        return similarFontSettings(tgc.fontSettings) && sameDocument(tgc.source) && labelPosition.equals(tgc.labelPosition);
    }

    private boolean similarFontSettings(FontSettings fontSettings2) {
        if (this.fontSettings == null && fontSettings2 != null) {
            return false;
        }
        // Similarity, not equality, decides the font part of the key.
        return fontSettings.isSimilar(fontSettings2);
    }

    private boolean sameDocument(String source) {
        // Two null sources count as the same document; a single null does not.
        if (this.source == null && source == null) {
            return true;
        } else if (this.source == null || source == null) {
            return false;
        }
        return this.source.equals(source);
    }

    public String getSource() {
        return source;
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public LabelPosition getLabelPosition() {
        return labelPosition;
    }
}
