/*
 * Builds peptide structures from sequence text using the amino acid dictionaries. convert
 * validates the string, and orderName normalises it to front-to-back order with "H-" and "-OH"
 * ends and hyphens between residues. A SequenceReader then splits the string, and the resulting
 * fragment is fused into the target molecule. The two threeLetterStrToSgroup methods build on
 * this: one converts a whole sequence and returns its inner atoms, the other takes one dictionary
 * entry through buildSinglePeptide and rewrites its chirality with setConfiguration before fusing.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.DefaultSequenceBuilderFactory;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SequenceReader;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * converting peptide strings to Molecule or Sgroup
 */
public class PeptideReader {

    /**
     * These three codes are the only ones setConfiguration acts on; any other value leaves
     * chirality unchanged.
     */
    public static final int STEREO_DL = 0;
    public static final int STEREO_L = 1;
    public static final int STEREO_D = 2;

    /**
     * Creates an sgroup from an aminoacid string using the dictionary.
     * The string is read in three letter format.
     * The created atoms are fused to <code>molecule</code>.
     *
     * @param molecule the reference molecule
     * @param peptideStr the three-letter peptide string
     * @return the added atoms to sgroup
     */
    public SgroupAtom[] threeLetterStrToSgroup(Molecule molecule, String peptideStr) throws MolFormatException {
        Molecule mol = new Molecule();
        convert(mol, peptideStr, false);
        // The first and last atoms are skipped, so the array holds the atom count minus 2, and
        // every atom between them must be an SgroupAtom for the cast to succeed.
        SgroupAtom[] atomlist= new SgroupAtom[mol.getAtomCount() - 2];
        for (int i = 1; i < mol.getAtomCount() - 1; i++) {
            atomlist[i - 1] = (SgroupAtom) mol.getAtom(i);
        }
        molecule.fuse(mol);
        return atomlist;
    }

    /**
     * Creates an sgroup from an aminoacid string using the dictionary.
     * Stereo of string is forced to <code>configuration</code>
     * @param molecule the reference molecule
     * @param peptideStr the three-letter abbreviation
     * @param configuration {@link #STEREO_D} or {@link #STEREO_L} or {@link #STEREO_DL}
     * @return the superatom
     * @throws MolFormatException
     */
    public SgroupAtom threeLetterStrToSgroup(Molecule molecule, String peptideStr, int configuration) throws MolFormatException {
        Molecule mol = buildSinglePeptide(peptideStr, false);
        mol.expandSgroups();
        // The dictionary entry is treated as STEREO_L, so asking for STEREO_L changes nothing.
        // Chirality is rewritten while the sgroups are expanded, and after contraction atom 0 is
        // taken as the superatom.
        setConfiguration(mol, STEREO_L, configuration);
        mol.contractSgroups();
        SgroupAtom atom = (SgroupAtom) mol.getAtom(0);
        molecule.fuse(mol);
        return atom;
    }

    /**
     * read dictionary for mapping to the AA name
     * @param abbrev amino acid abbreviation
     * @return the molecule built from one abbreviation
     */
    private Molecule buildSinglePeptide(String abbrev, boolean isOneLetter) throws MolFormatException {
        // The argument !isOneLetter selects the same dictionary that convert uses for that
        // notation; an abbreviation the dictionary lacks raises the usual format error.
        SuperatomSgroup superatomSgroup = Dictionaries.getAminoAcidDictionary(!isOneLetter).get(abbrev);
        if (superatomSgroup == null) {
            throw new MolFormatException("Incorrect peptide format: " + abbrev + "\n Use all uppercase for one letter peptides and \"AlaTyrGly\" format for three-letter notation.");
        }
        Molecule mol = superatomSgroup.createMolecule();
        // The entry's first sgroup loses its leaving groups, and every atom has its query
        // properties cleared before the molecule is returned.
        SuperatomSgroupUtil.removeLeavingGroups((SuperatomSgroup)mol.getSgroup(0));
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).clearQProps();
        }
        return mol;
    }


    /**
     * Creates a molecule from an aminoacid string using the dictionary and fuses
     * it to <code>mol</code>.
     *
     * @param mol the target molecule
     * @param peptideStr the peptide string
     * @param isOneLetter whether the string is in one letter format
     */
    public void convert(Molecule mol, String peptideStr, boolean isOneLetter) throws MolFormatException {

        // Null and empty strings fail here and go to the error branch.
        boolean isCorrectFormat = peptideStr != null && !peptideStr.equals("");

        if (isCorrectFormat) {
            if (isOneLetter) {
                isCorrectFormat = PeptideRecognizer.canBe1LetterPeptide(peptideStr);
            } else {
                isCorrectFormat = PeptideRecognizer.canBe3LetterPeptide(peptideStr);
            }
        }

        if (isCorrectFormat) {

            // orderName returns null only when reversing a back-to-front string fails, and that
            // becomes the "Could not reorder" error.
            String orderedPeptideStr = orderName(peptideStr, isOneLetter);

            boolean orderOK = orderedPeptideStr != null;

            if (orderOK) {

                DefaultSequenceBuilderFactory factory = new DefaultSequenceBuilderFactory();
                AminoAcidDictionary dict = Dictionaries.getAminoAcidDictionary(!isOneLetter);

                SequenceReader<MoleculeForBuilder, AbbreviationForBuilder<Integer>> reader = new SequenceReader((SequenceFactory) factory, dict);

                // remove leading	"h-"
                // and trailing "-oh"
                orderedPeptideStr = orderedPeptideStr.substring(2, orderedPeptideStr.length() - 3);

                // The pattern splits on runs of hyphens that are not followed, within a word, by a
                // closing parenthesis. Doubled hyphens from orderName therefore act as one
                // separator, and hyphens inside "X(...)" are kept.
                Sequence<MoleculeForBuilder, AbbreviationForBuilder<Integer>> sequence = reader.read(orderedPeptideStr, "-+(?![-\\w]*\\))");

                Molecule frag = (Molecule) sequence.getStructure();
                frag.setDim(0);
                mol.setDim(0);

                // When leaving groups are allowed the fragment is fused as it is; otherwise
                // terminal groups are built on mol from it.
                if (FeatureSwitcher.isLeavingGroupAllowed) {
                    MoleculeUtil.fuse(mol, frag);
                } else {
                    MoleculeUtil.createTerminalGroups(mol, frag);
                }

            } else throw new MolFormatException("Could not reorder peptide string " + peptideStr);
        } else {
            int maxReportLength = 50;

            String errorString;
            // Strings over 50 characters are cut to 50 plus "..."; a null string is printed as
            // "null".
            if (peptideStr != null && peptideStr.length() > maxReportLength) {
                errorString = peptideStr.substring(0, maxReportLength) + "...";
            } else errorString = peptideStr;

            throw new MolFormatException("Incorrect peptide format: " + errorString + "\n Use all uppercase for one letter peptides and \"AlaTyrGly\" format for three-letter notation.");
        }
    }

    private String orderName(String inputName, boolean isOneLetter) {

        // Residue width used when reversing: 1 or 3 characters.
        int letterNum = isOneLetter ? 1 : 3;
        boolean reversed = false;

        String name = inputName;
        // remove "h-" and "oh-"
        if (name.startsWith("H-") || name.startsWith("h-")) name = name.substring(2);

        // A leading hydroxyl or a trailing hydrogen marks a string written back to front, which is
        // reversed below; a trailing "-OH" is only dropped.
        if (name.startsWith("OH-") ||
                name.startsWith("oh-") ||
                name.startsWith("HO-") ||
                name.startsWith("ho-")
                ) {
            name = name.substring(3);
            reversed = true;
        }

        // remove "-h" and "-oh"
        if (name.endsWith("-H") ||
                name.endsWith("-h")
                ) {
            name = name.substring(0, name.length() - 2);
            reversed = true;
        }

        if (name.endsWith("-OH") ||
                name.endsWith("-oh") ||
                name.endsWith("-HO") ||
                name.endsWith("-ho")
                ) {
            name = name.substring(0, name.length() - 3);
        }

        String orderedName = name;

        if (reversed) {
            orderedName = "";
            try {
                // Walks from the end, taking letterNum characters per residue, so "Gly-Ala" (from
                // "HO-Gly-Ala-H") becomes "Ala-Gly". A length that does not fit makes substring
                // throw, and null is returned.
                int i = name.length();
                while (i > 0) {

//		get the abbreviation
                    orderedName = orderedName + name.substring(i - letterNum, i);
//		skip its letters
                    i -= letterNum;
//		skip "-"
                    if (i > 0 && name.charAt(i - 1) == '-') {
                        orderedName = orderedName + "-";
                        i--;
                    }

                }
            } catch (Exception e) {
                return null;
            }
        }
        // add "h-" and "-oh"
        orderedName = createEndings(orderedName);

		/* add separators between the abbreviations, keeping "X(...)" groups together */
        if (isOneLetter) {

            // i is just past the "H-" and j is at the hyphen before "OH", so only the body between
            // them is separated; "H-AG-OH" becomes "H-A-G-OH".
            int i = orderedName.indexOf("-") + 1;
            int j = orderedName.lastIndexOf("-");
            StringBuilder newName = new StringBuilder();
            newName.append(orderedName.substring(0, i));
            for (int k = i; k < j; k++) {

                char c = orderedName.charAt(k);
                // An "X(" starts a group that is copied through its ')' (or to the end of the
                // body) and then followed by one hyphen.
                if (c == 'X' & orderedName.charAt(k + 1) == '(') {
                    while (true) {
                        newName.append(c);
                        if (c == ')' || k >= j - 1) break;
                        c = orderedName.charAt(++k);
                    }
                    newName.append("-");

                } else {
                    // Every other letter gets its own trailing hyphen, and existing hyphens are
                    // copied as well, so "A-G" produces doubled hyphens that the split pattern in
                    // convert merges.
                    if (c != '-') {
                        newName.append(c);
                        newName.append("-");
                    } else {
                        newName.append(c);
                    }
                }
            }
            newName.append(orderedName.substring(j + 1));
            orderedName = newName.toString();


        } else {

            // For example, "H-AlaGly-OH" gives "H-Ala-Gly-OH", while the already hyphenated
            // "H-Ala-Gly-OH" gives "H-Ala--Gly-OH".
            int i = orderedName.indexOf("-") + 1;
            int j = orderedName.lastIndexOf("-");
            StringBuilder newName = new StringBuilder(orderedName.substring(0, i));

            for (int k = i; k < j; k++) {
                char c = orderedName.charAt(k);
                if (c == 'X' && k < j - 1 && orderedName.charAt(k + 1) == '(') {
                    newName.append(c);
                    do {
                        c = orderedName.charAt(++k);
                        newName.append(c);
                    } while (c != ')' && k < j);
                    newName.append("-");

                } else {
                    // A residue is always copied as three characters, so outside X groups the body
                    // is expected to consist of whole three-letter codes.
                    if (c != '-') {
                        newName.append(c);
                        newName.append(orderedName.charAt(++k));
                        newName.append(orderedName.charAt(++k));
                        newName.append("-");

                    } else {
                        newName.append(c);
                    }
                }

            }
            newName.append(orderedName.substring(j + 1));

            orderedName = newName.toString();
        }
        return orderedName;
    }

    private static String createEndings(String str) {
        String ret = str;
        // Only the uppercase "-OH" and "H-" count as already present; otherwise they are added, so
        // "Ala-Gly" becomes "H-Ala-Gly-OH".
        if (str.length() < 3 || !str.substring(str.length() - 3).equals("-OH")) ret = ret + "-OH";
        if (str.length() < 2 || !str.substring(0, 2).equals("H-")) ret = "H-" + ret;
        return ret;
    }

    /**
     * Change configurations
     *
     * @param newConfig {@link #STEREO_D} or {@link #STEREO_L} or {@link #STEREO_DL}
     */
    private void setConfiguration(Molecule mol, int oldConfig, int newConfig) {
        // Returns early when the codes are equal; an unknown newConfig also changes nothing.
        if (oldConfig == newConfig) {
            return;
        } else if (newConfig == STEREO_L || newConfig == STEREO_D || newConfig == STEREO_DL)
            for (int i = 0; i < mol.getAtomCount(); i++) {
                // Chirality values 8 and 16 swap for STEREO_L or STEREO_D, and both become 0 for
                // STEREO_DL; all other values stay as they are.
                if (mol.getChirality(i) == 8) {
                    int stereo = newConfig == STEREO_DL ? 0 : 16;
                    mol.setChirality(i, stereo);
                } else if (mol.getChirality(i) == 16) {
                    int stereo = newConfig == STEREO_DL ? 0 : 8;
                    mol.setChirality(i, stereo);
                }
            }
    }
}
