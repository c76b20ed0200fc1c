/*
 * Declares the fasta import format as an option-bearing importer whose single setting is the
 * sequence type. It is created through a Builder, or through the no-argument constructor, which
 * defaults to RECOGNITION.
 */
package beldetia.marvin.io.formats.fasta;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

@Format(name = "fasta")
public class FastaImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {

    /**
     * The type of the sequence
     */
    @FormatOption(name = "the type of the sequence",
            description = "Specify the sequence type: peptide, DNA or RNA. If the sequence type is not specified, the importer will try to guess it from the comment header and from the sequence.",
            string = "%s", order = 1)
    private final SequenceType type;

    /**
     * Each constant's toString yields its option string. RECOGNITION yields the empty string, and
     * the other three match the option values that FastaImport.setOptions accepts.
     */
    public enum SequenceType {

        RECOGNITION(""),
        PEPTIDE("peptide"),
        DNA("dna"),
        RNA("rna");

        private final String string;

        private SequenceType(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    public static class Builder {

        private SequenceType type = SequenceType.RECOGNITION;

        /**
         * The private constructor means builders can only come from builder().
         */
        private Builder() {
        }

        public Builder sequenceType(SequenceType type) {
            this.type = type;
            return this;
        }

        public FastaImporter build() {
            return new FastaImporter(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The type is read from the builder once and cannot change afterwards; a builder holding a
     * null type passes null through.
     */
    protected FastaImporter(Builder builder) {
        super();
        type = builder.type;
    }

    public FastaImporter() {
        this(builder());
    }   

    public SequenceType getSequenceType() {
        return type;
    }
}
