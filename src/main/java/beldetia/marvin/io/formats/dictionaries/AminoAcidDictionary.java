/*
 * Builds amino acid entries by reading a bundled tab-separated dictionary resource and then an
 * optional custom file from the dot directory. Each data line is parsed by an AminoAcidImport into
 * a molecule, which is kept in two forms. An ungrouped clone goes into the aromatic or kekule
 * molecule map, and a contracted sgroup goes into the dictionary itself or the aromatic sgroup
 * map. The first line for a code is stored as the kekule form, and any later line for the same
 * code is treated as aromatic. A Pairs instance links one- and three-letter codes so a missing
 * name on either side can be filled in.
 */
package beldetia.marvin.io.formats.dictionaries;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.abbrevgroup.AminoAcidImport;
import beldetia.marvin.io.formats.fasta.DictionaryUtil;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class AminoAcidDictionary extends DefaultDictionary {

    private static final long serialVersionUID = 2537841648695449863L;

    private static final String defaultDictPath = "/beldetia/aminoacids.dict";
    private static String customDictPath;

    /**
     * Static, so both dictionary instances write into it; each entry is stored under both the
     * one-letter and the three-letter code.
     */
    private static Map<String, String> fullNames = new HashMap<>();

    /**
     * Two-way link between each one-letter code and its three-letter code, filled as lines are
     * read.
     */
    private final Pairs<String> oneThreeLetterMapping = new Pairs<>();
    private final Map<String, SuperatomSgroup> aromaticAminoAcids = new HashMap<>();
    /**
     * Molecules stored here and in kekuleMolecules are ungrouped clones taken before the sgroup is
     * contracted, so they hold every atom.
     */
    private final Map<String, Molecule> aromaticMolecules = new HashMap<>();
    private final Map<String, Molecule> kekuleMolecules = new HashMap<>();

    static {
        customDictPath = DotfileUtil.getDotDir().toString() + File.separator
                + "custom_aminoacids.dict";
    }

    /**
     * The flag decides whether entries are keyed by three-letter or one-letter codes; the same
     * files are read in both cases.
     */
    AminoAcidDictionary(boolean threeLetter) {
        initDictionary(threeLetter);
    }

    /**
     * Initalizes dictionary. Load dictionary file if available.
     *
     * @param threeLetter true if three letter names dictionary is wanted.
     */
    private void initDictionary(boolean threeLetter) {
        InputStream dictFile = BasicEnvironment.getResourceAsStream(
                AminoAcidDictionary.class, defaultDictPath);
        // Without the bundled resource the dictionary stays empty and the custom file is not read
        // either.
        if (dictFile == null) {
            System.err.println("Cannot find " + defaultDictPath);
            return;
        }
        try {
            readDictionary(dictFile, threeLetter);
            dictFile.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // The custom path is always set by the static block, and a missing or unreadable custom
        // file is silently skipped. A custom line whose code already has an entry is filed as
        // aromatic rather than replacing it.
        if (customDictPath != null) {
            try {
                dictFile = new FileInputStream(customDictPath);
                readDictionary(dictFile, threeLetter);
                dictFile.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads dictionary file.
     *
     * @param dictFile    resource
     * @param threeLetter true if three letter name dictionary is wanted
     * @throws IOException if file cannot be read
     */
    private void readDictionary(InputStream dictFile, boolean threeLetter)
            throws IOException {
        DataInputStream in = new DataInputStream(dictFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = br.readLine()) != null) {
            if (line.startsWith("#")) // comment
            {
                continue;
            }
            StringTokenizer st = new StringTokenizer(line, "\t");
            int tc = st.countTokens();
            // Lines with fewer than five tab-separated tokens are skipped; the count includes the
            // optional molName token.
            if (tc >= 5) {
                StringBuffer sb = new StringBuffer();
                String longName = st.nextToken();
                String threeLetterCode;
                // Example: "molName=Alanine\tAla\tA\tx\ty" gives long name "Alanine", three-letter
                // code "Ala", one-letter code "A" and abbrev "Ala\tx\ty\t". Without the prefix,
                // the first token serves as both long name and three-letter code.
                if (longName.startsWith("molName=")) {
                    longName = longName.substring("molName=".length());
                    threeLetterCode = st.nextToken();
                } else {
                    threeLetterCode = longName;
                }
                sb.append(threeLetterCode + '\t');
                String oneLetterCode = st.nextToken();
                while (st.hasMoreTokens()) {
                    sb.append(st.nextToken() + '\t');
                }
                oneThreeLetterMapping.put(oneLetterCode, threeLetterCode);
                String abbrev = sb.toString();

                // A code that already has a dictionary entry marks this line as the aromatic
                // variant, because only non-aromatic sgroups are put into this map.
                boolean aromatic = (threeLetter && get(threeLetterCode) != null)
                        || (!threeLetter && get(oneLetterCode) != null);
                SuperatomSgroup aaSgroup = readTo2DMolecule((threeLetter) ? threeLetterCode : oneLetterCode,
                        abbrev,
                        aromatic,
                        longName);
                // add full names
                String aaName = aaSgroup.getSubscript();
                fullNames.put(aaName, longName);
                fullNames.put(getOtherAACode(aaName), longName);
            }
        }
    }

    public String getOtherAACode(String code) {
        return oneThreeLetterMapping.getPair(code);
    }

    /**
     * Maps the one and three letter codes of nucleotides/aminoacids.
     *
     * @param <T> Dictionary entry.
     */
    private static class Pairs<T> {

        /**
         * pairing1 maps key to value and pairing2 maps value back to key.
         */
        private final Map<T, T> pairing1;
        private final Map<T, T> pairing2;

        public Pairs() {
            super();
            pairing1 = new HashMap<>(32);
            pairing2 = new HashMap<>(32);
        }

        public void put(T key, T value) {
            // A value keeps only its newest key. After put("A","Ala") then put("X","Ala"), "A" is
            // removed from pairing1 and pairing2 maps "Ala" to "X".
            if (pairing1.containsValue(value)) {
                pairing1.remove(pairing2.get(value));
            }
            pairing1.put(key, value);
            pairing2.put(value, key);
        }

        /**
         * The forward map is checked first and then the reverse map, so either code of a pair
         * returns the other; unknown codes give null.
         */
        public T getPair(T key) {
            if (pairing1.containsKey(key)) {
                return pairing1.get(key);
            }
            if (pairing2.containsKey(key)) {
                return pairing2.get(key);
            }
            return null;
        }
    }

    private SuperatomSgroup readTo2DMolecule(String key, String abbrev, boolean aromatic, String longName) {
        Molecule aminoAcid = new Molecule();
        aminoAcid.setName(longName);
        try {
            AminoAcidImport importer = new AminoAcidImport();
            importer.initMolImport(new MolInputStream(new ByteArrayInputStream(abbrev.getBytes()), "abbrevgroup"));
            importer.setOptions("noLG");
            importer.readMol(aminoAcid);
            // fill aromatic or kekule molecule map
            final Molecule cloneAA = aminoAcid.cloneMolecule();
            final AminoAcidSgroup cloneAA_Sgroup = (AminoAcidSgroup) MoleculeUtil.getAminoAcidSgroup(cloneAA);
            cloneAA.ungroupSgroup(cloneAA_Sgroup);
            if (aromatic) {
                aromaticMolecules.put(key, cloneAA);
            } else {
                kekuleMolecules.put(key, cloneAA);
            }

            for (MolAtom atom : aminoAcid.getAtomArray()) {
                atom.clearQProps();
            }
            aminoAcid.setDim(2);
            aminoAcid.valenceCheck();
            AminoAcidSgroup aaSgroup = (AminoAcidSgroup) MoleculeUtil.getAminoAcidSgroup(aminoAcid);
            // Whichever name the import filled in is used to derive the other through the code
            // pairing.
            if (aaSgroup.getOneLetterName().length() > 0) {
                aaSgroup.setThreeLetterName(getOtherAACode(aaSgroup.getOneLetterName()));
            } else {
                aaSgroup.setOneLetterName(getOtherAACode(aaSgroup.getThreeLetterName()));
            }
            aaSgroup.contract(0);
            // Leaving groups are added only when there is more than one attachment point and
            // points 1 and 2 are both empty.
            if (aaSgroup.getAttachmentPointCount() > 1
                    && aaSgroup.getAttachmentPoint(1).isEmpty()
                    && aaSgroup.getAttachmentPoint(2).isEmpty()) {
                DictionaryUtil.addLeavingGroups(aaSgroup);
            }
            if (aromatic) {
                aromaticAminoAcids.put(key, aaSgroup);
            } else {
                this.put(key, aaSgroup);
            }
            return aaSgroup;
        } catch (MolFormatException e) {
            throw new IllegalArgumentException("Can't fill dictionary from input " + abbrev, e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't fill dictionary from input " + abbrev, e);
        }
    }

    /**
     * @param aaName one or three letter name
     * @return full name of aminoacid (e.g. Phenylalanine) or <b>null</b> if the abbreviation is not found
     */
    public static String getFullName(String aaName) {
        // Returns null for a code that appeared in no dictionary line read so far, by either
        // instance.
        return fullNames.get(aaName);
    }

    /**
     * @return Attachmentpoint atom aromatic aminoacids.
     */
    public Map<String, SuperatomSgroup> getAromaticAASgroups() {
        // Returns a new map so adding or removing entries leaves the dictionary unchanged; the
        // sgroup objects themselves are shared.
        return new HashMap<>(aromaticAminoAcids);
    }

    /**
     * @param aromatic do aromatic dictionary is wanted
     * @return Fully filled molecules with the essential atoms.
     */
    public Map<String, Molecule> getAminoAcidMolecules(boolean aromatic) {
        // Copies the chosen map as getAromaticAASgroups does; the molecule objects are shared with
        // the dictionary.
        return (aromatic) ? new HashMap<>(aromaticMolecules) : new HashMap<>(kekuleMolecules);
    }
}
