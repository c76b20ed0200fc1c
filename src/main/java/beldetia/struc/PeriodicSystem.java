package beldetia.struc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Element data: symbols, standard masses, isotopes (exact masses, natural abundances), Pauling
 * electronegativities, covalent radii, default valences and metal flags. The numbers are read from
 * the resource {@code periodic.txt} (one element per line: symbol, standard mass, electronegativity,
 * covalent radius, then {@code massNumber:exactMass[:abundance%]} isotopes).
 */
public final class PeriodicSystem {
    /**
     * The arrays have N + 1 slots so an atomic number indexes them directly; slot 0 stays unused.
     */
    private static final int N = 118;
    private static final String[] SYMBOL = new String[N + 1];
    /**
     * Masses stay text so the number of decimals written in the file gives the precision.
     */
    private static final String[] MASS = new String[N + 1];
    private static final double[] EN = new double[N + 1], RADIUS = new double[N + 1];
    private static final int[][] ISO_A = new int[N + 1][];
    private static final String[][] ISO_MASS = new String[N + 1][];
    private static final double[][] ISO_AB = new double[N + 1][];
    private static final Map<String, Integer> BY_SYMBOL = new HashMap<>();
    /** Non-metals and metalloids; every other element is a metal. */
    private static final String NON_METALS = " H He B C N O F Ne Si P S Cl Ar Ge As Se Br Kr Sb Te I Xe At Rn Ts Og ";

    static {
        // A missing resource, or a file with fewer than 118 lines, ends in NullPointerException
        // and so in ExceptionInInitializerError.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                PeriodicSystem.class.getResourceAsStream("periodic.txt"), StandardCharsets.US_ASCII))) {
            // Line z of the file is element z.
            for (int z = 1; z <= N; z++) {
                // Fields are split on single spaces, so a double space would shift every field.
                String[] f = r.readLine().split(" ");
                SYMBOL[z] = f[0];
                MASS[z] = f[1];
                EN[z] = Double.parseDouble(f[2]);
                RADIUS[z] = Double.parseDouble(f[3]);
                int n = f.length - 4;
                ISO_A[z] = new int[n];
                ISO_MASS[z] = new String[n];
                ISO_AB[z] = new double[n];
                for (int i = 0; i < n; i++) {
                    String[] iso = f[4 + i].split(":");
                    ISO_A[z][i] = Integer.parseInt(iso[0]);
                    ISO_MASS[z][i] = iso[1];
                    // An isotope without an abundance gets 0 and does not count as naturally
                    // occurring.
                    ISO_AB[z][i] = iso.length > 2 ? Double.parseDouble(iso[2]) : 0;
                }
                BY_SYMBOL.put(f[0], z);
            }
        } catch (IOException | NullPointerException e) {
            throw new ExceptionInInitializerError("Cannot read periodic.txt: " + e);
        }
    }

    private PeriodicSystem() { }

    /** Number of elements known. */
    public static int getElementCount() { return N; }

    /**
     * Out-of-range numbers give "" rather than an exception.
     */
    public static String getSymbol(int z) { return z >= 1 && z <= N ? SYMBOL[z] : ""; }

    /** Atomic number of an element symbol (case sensitive; D and T are hydrogen); IllegalArgumentException if unknown. */
    public static int findAtomicNumber(String symbol) {
        // D and T are checked before the table, so they never need their own lines.
        if ("D".equals(symbol) || "T".equals(symbol)) return 1;
        Integer z = BY_SYMBOL.get(symbol);
        if (z == null) throw new IllegalArgumentException("Unknown element: " + symbol);
        return z;
    }

    /** Standard atomic mass (the most stable isotope's mass for elements with no natural isotope). */
    public static double getMass(int z) { return z >= 1 && z <= N ? Double.parseDouble(MASS[z]) : 0; }

    /** Number of decimal digits the standard mass is known to. */
    public static int getMassPrecision(int z) { return z >= 1 && z <= N ? decimals(MASS[z]) : 0; }

    /** Exact mass of an isotope; the mass number itself if the isotope is unknown. */
    public static double getMass(int z, int massNo) {
        int i = isoIndex(z, massNo);
        // An unknown isotope returns massNo, so for example getMass(z, 99) is 99.0.
        return i < 0 ? massNo : Double.parseDouble(ISO_MASS[z][i]);
    }

    public static int getMassPrecision(int z, int massNo) {
        int i = isoIndex(z, massNo);
        return i < 0 ? 0 : decimals(ISO_MASS[z][i]);
    }

    /** Natural abundance of an isotope in percent (0 for unstable isotopes). */
    public static double getAbundance(int z, int massNo) {
        int i = isoIndex(z, massNo);
        return i < 0 ? 0 : ISO_AB[z][i];
    }

    /** Number of naturally occurring isotopes (1, the most stable one, if there is none). */
    public static int getIsotopeCount(int z) { return natural(z).length; }

    /** Mass number of the i-th naturally occurring isotope (in increasing mass number order). */
    public static int getIsotope(int z, int i) { return natural(z)[i]; }

    /** Pauling electronegativity (0 if unknown). */
    public static double getElectronegativity(int z) { return z >= 1 && z <= N ? EN[z] : 0; }

    /** Covalent radius in Angstroms (1.5 if unknown). */
    public static double getCovalentRadius(int z) { return z >= 1 && z <= N && RADIUS[z] > 0 ? RADIUS[z] : 1.5; }

    /**
     * The symbol is padded with spaces so only whole symbols match: "S" does not match inside " Si
     * ".
     */
    public static boolean isMetal(int z) { return z >= 1 && z <= N && !NON_METALS.contains(" " + SYMBOL[z] + " "); }

    /** Period (row) of the element, 1 to 7. */
    public static int getRow(int z) {
        // These are the last atomic numbers of periods 1 to 7. Above 118 the result is 0.
        int[] ends = {2, 10, 18, 36, 54, 86, 118};
        for (int i = 0; i < ends.length; i++) if (z <= ends[i]) return i + 1;
        return 0;
    }

    /** IUPAC group (1-18; 3 for lanthanides and actinides). */
    public static int getGroup(int z) {
        if (z == 1) return 1;
        if (z == 2) return 18;
        if (z <= 18) {
            // In periods 2 and 3, offsets 0-1 become groups 1-2 and offsets 2-7 become groups
            // 13-18; for z = 6, c = 3 gives group 14.
            int c = (z - 3) % 8;
            return c < 2 ? c + 1 : c + 11;
        }
        // This is the first atomic number of the period.
        int start = z <= 36 ? 19 : z <= 54 ? 37 : z <= 86 ? 55 : 87;
        int c = z - start;
        if (start >= 55) {
            // From period 6, offsets 2 to 16 are the f-block (group 3), and later offsets shift
            // back by 14; for z = 79, c = 24 becomes 10, giving group 11.
            if (c >= 2 && c <= 16) return 3;
            if (c > 16) c -= 14;
        }
        return c + 1;
    }

    /** Number of valence electrons of the neutral atom in its main group (group 1-2 and 13-18), else -1. */
    public static int getValenceElectrons(int z) {
        int g = getGroup(z);
        // Group 15 gives 5. Groups 3-12, including the f-block, give -1.
        return g <= 2 ? g : g >= 13 ? g - 10 : -1;
    }

    private static int[] natural(int z) {
        if (z < 1 || z > N) return new int[0];
        int n = 0;
        for (double a : ISO_AB[z]) if (a > 0) n++;
        // With no natural isotope, the rounded standard mass stands in as the only mass number.
        if (n == 0) return new int[] {(int) Math.round(getMass(z))};
        int[] r = new int[n];
        n = 0;
        for (int i = 0; i < ISO_A[z].length; i++) if (ISO_AB[z][i] > 0) r[n++] = ISO_A[z][i];
        return r;
    }

    private static int isoIndex(int z, int massNo) {
        if (z < 1 || z > N) return -1;
        for (int i = 0; i < ISO_A[z].length; i++) if (ISO_A[z][i] == massNo) return i;
        return -1;
    }

    private static int decimals(String s) {
        int dot = s.indexOf('.');
        // Exponent notation counts as 0 decimals; "12.011" gives 3.
        return dot < 0 || s.contains("E") ? 0 : s.length() - dot - 1;
    }
}
