/*
 * Declares the "peptide" format's import option, which notation to expect, defaulting to
 * RECOGNITION. Instances come from the Builder, obtained through builder(), or from the no-arg
 * constructor.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

@Format(name = "peptide")
public class PeptideImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {
    /**
     * toString yields "", "1" or "3", the text formatted by the option's "%s" pattern. "1" and "3"
     * match the first option characters that PeptideImport.initMolImport tests, while the empty
     * string matches neither and leaves the mode to detection.
     */
    public enum PeptideFormat {
        RECOGNITION(""),
        ONE_LETTER("1"),
        THREE_LETTER("3");

        private String string;

        PeptideFormat(String str) {
            this.string = str;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    @FormatOption(name = "peptideFormat",
            description = "One or three letter peptide format.",
            string = "%s",
            order = 2
    )
    private PeptideFormat peptideFormat;

    public static class Builder {
        private Builder() {
        }
        private PeptideFormat format = PeptideFormat.RECOGNITION;

        public Builder peptideFormat(PeptideFormat format) {
            this.format = format;
            return this;
        }

        public PeptideImporter build() {
            return new PeptideImporter(this);
        }
    }

    protected PeptideImporter(Builder builder) {
        this.peptideFormat = builder.format;
    }

    /**
     * Same as builder().build(), so peptideFormat starts as RECOGNITION.
     */
    public PeptideImporter() {
        this(PeptideImporter.builder());
    }

    public static Builder builder(){
        return new Builder();
    }

    public PeptideFormat getPeptideFormat() {
        return peptideFormat;
    }
}
