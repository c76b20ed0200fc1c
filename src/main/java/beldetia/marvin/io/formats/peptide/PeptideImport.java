/*
 * Imports peptide text one line per molecule, turning each sequence line into a Molecule through
 * PeptideReader. initMolImport must be called first: it stores the stream and fixes the letter
 * mode from the options or the stream's format name, or leaves it at -1 when neither names a mode.
 * readMol then reads one line and, if the mode is still undecided, tests that line for
 * three-letter notation; the mode found is kept for every later record.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

public class PeptideImport extends MolImportModule {
    private MolInputStream istream;
    private String options = null;
    /**
     * Letter mode: 1 or 3, or -1 while it still has to be detected from the input.
     */
    private int abbrev;
    public static final String ONE_LETTER_NAME = "1";
    public static final String THREE_LETTER_NAME = "3";

    public PeptideImport() {
    }

    public void setOptions(String opts) {
        this.options = opts;
    }

    public void initMolImport(MolInputStream is) throws IOException {
        this.istream = is;
        if (this.options != null && this.options.length() != 0) {
            // Only the first option character counts, so "1x" still selects one-letter mode. The
            // stream format is consulted only when options are non-empty, so null options leave
            // detection on even for "peptide:1".
            if (!"1".equals(this.options.substring(0, 1)) && !this.istream.getFormat().equals("peptide:1")) {
                if (!"3".equals(this.options.substring(0, 1)) && !this.istream.getFormat().equals("peptide:3")) {
                    this.abbrev = -1;
                } else {
                    this.abbrev = 3;
                }
            } else {
                this.abbrev = 1;
            }
        } else {
            this.abbrev = -1;
        }

    }

    public boolean readMol(Molecule m) throws IOException {
        String line = this.istream.readLine();
        if (this.abbrev < 0) {
            this.abbrev = PeptideRecognizer.canBe3LetterPeptide(line) ? 3 : 1;
        }

        String format = "peptide:" + this.abbrev;
        m.clearForImport(format);
        // A null line means end of input: no exception is thrown and false is returned.
        boolean isCorrectFormat = line != null;
        if (isCorrectFormat && line.trim().equals("")) {
            // A blank line still counts as a record: the molecule is left cleared and true is
            // returned.
            return true;
        } else {
            if (isCorrectFormat && this.abbrev == 1) {
                // Only one-letter lines are checked here; three-letter syntax is checked inside
                // PeptideReader.convert, whose failure is rewrapped below.
                isCorrectFormat = PeptideRecognizer.canBe1LetterPeptide(line);
            }

            if (!isCorrectFormat && line != null) {
                int maxReportLength = 50;
                if (line.length() > maxReportLength) {
                    // For example, an 80-character line is reported as its first 50 characters
                    // followed by "...".
                    line = line.substring(0, maxReportLength) + "...";
                }

                throw new MolFormatException("Incorrect peptide format: " + line + "\n Use all uppercase for one letter peptides and \"AlaTyrGly\" format for three-letter notation.");
            } else {
                if (isCorrectFormat) {
                    try {
                        // cut off everything from the first '{'
                        int brInd = line.indexOf(123);
                        if (brInd > -1) {
                            line = line.substring(0, brInd);
                        }

                        (new PeptideReader()).convert(m, line, this.abbrev == 1);
                        m.setInputFormat(format);
                    } catch (Exception e) {
                        // Any failure during conversion, including a MolFormatException from the
                        // reader, is wrapped with the cut line as context.
                        throw new MolFormatException(line + " : error in molecule file", e);
                    }
                }

                return isCorrectFormat;
            }
        }
    }

    public Molecule createMol() {
        return new Molecule();
    }
}
