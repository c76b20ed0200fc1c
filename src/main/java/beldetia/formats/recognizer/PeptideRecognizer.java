package beldetia.formats.recognizer;

/**
 * Tells whether a line can be a peptide sequence: one-letter ({@code AGY}, {@code H-A-G-Y-OH}) or
 * three-letter ({@code AlaGlyTyr}, {@code H-Ala-Gly-Tyr-OH}, {@code OH-Tyr-Gly-Ala-H}) residue codes,
 * {@code X(...)} groups among them. Text from the first '{' on is not looked at.
 */
public final class PeptideRecognizer {

    /**
     * An X group with any text inside but no nested parentheses, e.g. "X(Me)".
     */
    private static final String GROUP = "X\\([^()]*\\)";

    private PeptideRecognizer() {
    }

    public static boolean canBe1LetterPeptide(String line) {
        // Hyphens may come in any number before, between and after residues, so "-A--G-" matches.
        // At least one residue is required.
        return residues(line).matches("(-*([A-Z]|" + GROUP + "))+-*");
    }

    public static boolean canBe3LetterPeptide(String line) {
        return residues(line).matches("(-*([A-Z][a-z]{2}|" + GROUP + "))+-*");
    }

    /** The line without its terminal groups (H-, OH-, HO-, -H, -OH, -HO) and without the part from '{' on. */
    private static String residues(String line) {
        // Null gives "", which neither pattern matches.
        if (line == null) {
            return "";
        }
        int br = line.indexOf('{');
        String s = br < 0 ? line : line.substring(0, br);
        // (?i) makes the terminal groups case-insensitive. Only one group is stripped at each end,
        // e.g. "H-Ala-OH" leaves "Ala".
        return s.replaceFirst("^(?i)(h|oh|ho)-", "").replaceFirst("(?i)-(h|oh|ho)$", "");
    }
}
