package beldetia.formats.recognizer;

/**
 * Tells whether a line can be a nucleic acid sequence: DNA as {@code ACGT}, {@code A-C-G-T}, {@code dAdCdGdT}
 * or {@code dA-dC-dG-dT}, RNA as {@code ACGU} or {@code A-C-G-U}. Text from the first '{' on is not looked at.
 */
public final class NucleicAcidRecognizer {

    private NucleicAcidRecognizer() {
    }

    public static boolean canBeDNASequence(String line) {
        // An optional 'd' may come before each base and an optional hyphen between bases. For
        // example, "dA-C" matches, while empty text and lowercase never do.
        return cut(line).matches("d?[ACGT](-?d?[ACGT])*");
    }

    public static boolean canBeRNASequence(String line) {
        // RNA takes no 'd' prefix. Empty text does not match.
        return cut(line).matches("[ACGU](-?[ACGU])*");
    }

    private static String cut(String line) {
        int br = line.indexOf('{');
        return br < 0 ? line : line.substring(0, br);
    }
}
