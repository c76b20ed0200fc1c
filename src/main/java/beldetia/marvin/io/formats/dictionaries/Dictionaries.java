/*
 * Creates one instance of each dictionary eagerly when the class initialises and hands them out
 * through static getters. Each getter returns the same shared object on every call.
 */
package beldetia.marvin.io.formats.dictionaries;

public class Dictionaries {

    private Dictionaries() {
        super();
    }

    /**
     * Both amino acid instances read the same files, one keyed by three-letter and one by
     * one-letter codes; an exception thrown while building either one surfaces during class
     * initialisation.
     */
    private static AminoAcidDictionary aaDict3Letter = new AminoAcidDictionary(true);
    private static AminoAcidDictionary aaDict1Letter = new AminoAcidDictionary(false);
    
    private static FastaRNADictionary rnaDict = new FastaRNADictionary();
    private static FastaDNADictionary dnaDict = new FastaDNADictionary();
    
    public static AminoAcidDictionary getAminoAcidDictionary(boolean isThreeLetter) {
        if (isThreeLetter) {
            return aaDict3Letter;
        } else {
            return aaDict1Letter;
        }
    }
    
    public static FastaRNADictionary getFastaRNADictionary() {
        return rnaDict;
    }
    
    public static FastaDNADictionary getFastaDNADictionary() {
        return dnaDict;
    }
}
