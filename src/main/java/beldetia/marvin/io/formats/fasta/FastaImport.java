/*
 * Imports one FASTA record into a Molecule. The def line becomes string properties, and the
 * remaining text is preprocessed and turned into a residue chain by a SequenceReader over a DNA,
 * RNA or amino-acid dictionary. setOptions fixes the format and builds the reader once; without
 * options, each readMol call guesses the format from the sequence and builds a fresh reader. The
 * reader's structure is then fused into the target molecule, or given terminal groups, depending
 * on the leaving-group feature switch. initMolImport must run before readMol, which reads from the
 * stream it stores.
 */
package beldetia.marvin.io.formats.fasta;

import beldetia.core.SequenceBuildingException;
import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.fasta.fastaimport.FastaUtil;
import beldetia.struc.DefaultSequenceBuilderFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SequenceReader;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Map;

public class FastaImport extends MolImportModule {

    
    MolInputStream inputStream;

    //Set by options
    private FastaUtil.Format format = null;

    //Set by options or replaced after format detection
    private SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> reader = null;

    //Cleared by options
    private boolean detectFormat = true;

    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        inputStream = is;

    }

    public boolean readMol(Molecule m) throws MolFormatException, IOException {  
        String comment = inputStream.readLine();
        FastaUtil.FastaHeaderInfo headerInfo = FastaUtil.readDefLine(comment);  
        for (Map.Entry<String, String> prop : headerInfo.properties.entrySet()) {
            m.properties().setString(prop.getKey(), prop.getValue());
        }

        //Detect the input format
        FastaUtil.Format guessedFormat = FastaUtil.Format.UNSPECIFIED;

        String input = FastaUtil.preprocess(inputStream);

        // guessedFormat is still UNSPECIFIED here, so whenever detection is on the sequence is
        // always guessed.
        if (detectFormat && guessedFormat == FastaUtil.Format.UNSPECIFIED) {
            guessedFormat = guessInputFormatFromSeq(input);
        }

        // While detecting, format stays null and the guess is never null, so the reader is rebuilt
        // for every record.
        if ( detectFormat && format != guessedFormat) {
            reader = getReaderForFormat(guessedFormat);
        }

        // An explicit format wins for the messages and the input format name; otherwise the
        // guessed one, for example DNA, is used.
        String inputFormat = (format == null ? guessedFormat.name() : format.name());

        if ( reader == null) {
            throw new MolFormatException("Please specify the fasta input format as fasta:dna, fasta:rna or fasta:peptide.");
        }

        Sequence<MoleculeForBuilder, AbbreviationForBuilder<Integer>> sequence = null;
        try{
            sequence = reader.read(input);
        } catch (SequenceBuildingException sbex) {
            String errorKey = sbex.getErrorKey();
            if (errorKey != null) {
                // With detection on and a bad code X, the message reads "Recognized format: DNA. X
                // is not a valid residue code for DNA"; with an explicit format the first sentence
                // is left out.
                String error = (detectFormat ? "Recognized format: " + inputFormat + ". " : "");
                error += errorKey + " is not a valid residue code for " + inputFormat;
                throw new MolFormatException(error, sbex);
            }
            throw new MolFormatException(sbex);
        }

        // For example, PEPTIDE becomes "fasta:peptide".
        m.setInputFormat("fasta:" + inputFormat.toLowerCase());

        if (FeatureSwitcher.isLeavingGroupAllowed) {
            MoleculeUtil.fuse(m, (Molecule) sequence.getStructure());
        } else {
            MoleculeUtil.createTerminalGroups(m, (Molecule) sequence.getStructure());
        }

        m.setDim(0);
        return true;
        
    }

    private static SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> getReaderForFormat(FastaUtil.Format f) {
        Map<String, SuperatomSgroup> dictionary = getDictionary(f);
        // The raw cast adapts the default builder factory to the generic factory type. Each call
        // builds a new reader.
        SequenceFactory<MoleculeForBuilder, AbbreviationForBuilder<Integer>> sequenceFactory = (SequenceFactory) new DefaultSequenceBuilderFactory();
        SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> reader = new SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>>(sequenceFactory, dictionary);
        return reader;
    }

    private static Map<String, SuperatomSgroup> getDictionary(FastaUtil.Format f) {
        if (f == FastaUtil.Format.DNA) {
            return Dictionaries.getFastaDNADictionary();
        } else if (f == FastaUtil.Format.RNA) {
            return Dictionaries.getFastaRNADictionary();
        } else {
            // Any format other than DNA or RNA, including PEPTIDE and UNSPECIFIED, uses the
            // amino-acid dictionary.
            return Dictionaries.getAminoAcidDictionary(false);
        }
    }

    /**
     * Only a length that is a multiple of 3 can give DNA or RNA, and the check order matters:
     * strings of only A, C and G give PEPTIDE. For example, "ATGCAT" gives DNA, "AUGCCC" gives RNA
     * and "ATGCA" (length 5) gives PEPTIDE. The regexes match the whole string, so lowercase
     * letters, or a mix of T and U, fall through to PEPTIDE.
     */
    private static FastaUtil.Format guessInputFormatFromSeq(String line) {
        if (line.length() % 3 == 0) {
            if (line.matches("[ACG]+")) {
                return FastaUtil.Format.PEPTIDE;
            } else if (line.matches("[ACGT]+")) {
                return FastaUtil.Format.DNA;
            } else if (line.matches("[ACGU]+")) {
                return FastaUtil.Format.RNA;
            }
        }
        return FastaUtil.Format.PEPTIDE;
    }

    public Molecule createMol() {
        return new Molecule();        
    }

    @Override
    public void setOptions(String options) throws IllegalArgumentException {
        // Null or empty options leave format detection on.
        if (options == null || options.length() == 0) {
            return;
        }
        // The format is cleared and detection is turned off before the option is checked, so a
        // rejected option leaves neither a format nor detection, while the previous reader is
        // kept. Only the exact lowercase strings "dna", "rna" and "peptide" are accepted.
        this.format = null;
        this.detectFormat = false;
        if ("dna".equals(options)) {
            this.format = FastaUtil.Format.DNA;
        } else if ("rna".equals(options)) {
            this.format = FastaUtil.Format.RNA;
        } else if ("peptide".equals(options)) {
            this.format = FastaUtil.Format.PEPTIDE;
        }
        if (this.format != null) {
            this.reader = getReaderForFormat(this.format);
        } else {
            throw new IllegalArgumentException("Unknown import options in Fasta format\"" + options + "\"");
        }
    }
}
