/*
 * Reads one line per call from a DNA or RNA sequence stream and turns it into a molecule. The line
 * is checked against the nucleic acid recognizer and then stripped. The stripped string is handed
 * to a SequenceReader that uses the FASTA DNA or RNA dictionary. The result gets terminal groups
 * added to the target molecule. initMolImport must run before readMol, because it supplies the
 * stream and decides, once for the whole stream, whether lines are read as RNA or DNA.
 */
package beldetia.marvin.io.formats;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.SequenceFactory;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.NucleicAcidRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.DefaultSequenceBuilderFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SequenceReader;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Map;

public class NucleicAcidImport extends MolImportModule {

    private MolInputStream istream;
    /**
     * Fixed by initMolImport and used by both readMol and convert to pick the recognizer, the
     * abbreviation type and the dictionary.
     */
    private boolean isRNA;

    @Override
    public void setOptions(String s) {
    }

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        this.istream = is;
        // Only a format name equal to "rna", ignoring case, selects RNA; any other name is read as
        // DNA.
        isRNA = is.getFormat().equalsIgnoreCase("rna");
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        String abbrevType = isRNA ? "RNA" : "DNA";
        m.clearForImport("nucleicacid:" + abbrevType);
        String line;
        line = istream.readLine();
        // A null line means end of input and leads to a plain false return, while an empty line is
        // rejected and reaches the exception below.
        boolean isCorrectFormat = (line != null && !line.equals(""));
        if (isCorrectFormat) {
            if (isRNA) {
                isCorrectFormat = NucleicAcidRecognizer.canBeRNASequence(line);
            } else {
                isCorrectFormat = NucleicAcidRecognizer.canBeDNASequence(line);
            }
        }
        if (!isCorrectFormat && line != null) {
            // Keeps the message short: a 60-character bad line is reported as its first 50
            // characters followed by "...".
            final int maxReportLength = 50;
            if (line.length() > maxReportLength) {
                line = line.substring(0, maxReportLength) + "...";
            }
            throw new MolFormatException("Incorrect nucleic acid format: "
                    + line + "\n Use the following formats:"
                    + "\nACGT, A-C-G-T, dAdCdGdT or dA-dC-dG-dT to import DNA"
                    + "\nACGU or A-C-G-U to import RNA");
        }
        if (isCorrectFormat) {
            try {
                // The recognizer has already seen the whole line; here everything from the first
                // '{' on is dropped, so "ACGT{x}" is converted as "ACGT".
                int brInd = line.indexOf('{');
                if (brInd > -1) {
                    line = line.substring(0, brInd);
                }
                m.setDim(0);
                MoleculeUtil.createTerminalGroups(m, convert(line));
            } catch (Exception e) {
                e.printStackTrace();
                throw new MolFormatException(line + " : error in molecule file");
            }
        }
        // Returns false only at end of input; every other outcome either fills the molecule or
        // throws.
        return isCorrectFormat;
    }

    private Molecule convert(String line) throws MolFormatException {
        Map<String, SuperatomSgroup> dict = (isRNA) ? Dictionaries.getFastaRNADictionary() : Dictionaries.getFastaDNADictionary();
        // Removes every '-' and then every lowercase 'd', so the notations "dA-dC-dG-dT",
        // "A-C-G-T" and "dAdCdGdT" all become "ACGT" before lookup.
        String processedLine = line.replaceAll("-", "");
        processedLine = processedLine.replaceAll("d", "");
        SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> sr = new SequenceReader((SequenceFactory) new DefaultSequenceBuilderFactory(), dict);
        return (Molecule) sr.read(processedLine).getStructure();
    }

    @Override
    public Molecule createMol() {
        return new Molecule();
    }

}
