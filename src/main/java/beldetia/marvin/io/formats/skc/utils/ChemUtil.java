/*
 * Maps between integer atom type codes and their symbols, and holds fixed lookup tables. The
 * static initializer fills a Hashtable keyed by code. getAtomSymbolByType checks special codes
 * before that table, while getAtomTypeBySymbol checks special symbols and then scans the table for
 * a name of equal length and equal upper-cased characters. getSkcDataSectionArray lazily builds,
 * under a class lock, an index from each skcDataArray triple's first value to that triple's
 * offset. Small shift helpers derive integers from a bit count.
 */
package beldetia.marvin.io.formats.skc.utils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Segédfüggvények, atom és bonddata-k SKC struktúrában.
 */
public class ChemUtil {

    /**
     * Base multipliers for the contrast helpers; each is shifted left by the bit count, so it is
     * multiplied by 2 to that power.
     */
    private static final int MIN_FACTOR_NUMBER = 8;
    private static final int MAX_FACTOR_NUMBER = 1000;

    /**
     * Returns 8·2^bit minus value, e.g. bit 2 and value 5 give 32 − 5 = 27; Java masks the shift
     * count to its low five bits and the product can overflow int, so large bit values wrap.
     */
    public static int getMinContrastValue(int bit, int value) {
        int factor = (int) (MIN_FACTOR_NUMBER << bit);
        return factor - value;
    }

    /**
     * Returns 2^(bit+1): bit 0 gives 2 and bit 3 gives 16, while at bit 31 the only set bit is
     * shifted out and the result is 0.
     */
    public static int getFactorValue(int bit) {
        int factor = (int) (2 << bit);
        return factor;
    }

    /**
     * Same power of two as the one-argument overload, minus value: bit 3 and value 10 give 16 − 10
     * = 6, and a value above the power gives a negative result.
     */
    public static int getFactorValue(int bit, int value) {
        int factor = (int) (2 << bit);
        return factor - value;
    }

    /**
     * Returns 1000·2^bit with no offset, e.g. bit 1 gives 2000; from bit 22 on the product exceeds
     * Integer.MAX_VALUE and wraps.
     */
    public static int getMaxContrastValue(int bit) {
        int factor = (int) (MAX_FACTOR_NUMBER << bit);
        return factor;
    }

    /**
     * Fixed-size list backed by the array: Arrays.asList permits set but throws
     * UnsupportedOperationException on add or remove.
     */
    public static final List<String> beilsteinGenericsAtoms = Arrays.asList(
            new String[] {
                    "AH", "QH", "M", "MH", "XH",
                    "G", "GH", "G*", "GH*", "ACY", "ACH", "ABC",
                    "ABH", "AYL", "AYH", "ALK", "ALH", "AEL",
                    "AEH", "AHC", "AHH", "AOX", "AOH", "CYC",
                    "CYH", "CBC", "CBH", "ARY", "ARH", "CAL",
                    "CAH", "CEL", "CEH", "CHC", "CHH", "HAR",
                    "HAH", "CXX", "CXH",
            });

    /**
     * Of these, H2, D, T, R, X and Pol resolve to codes through getAtomTypeBySymbol, while the
     * rest, including H+ (which maps to HPLUS), give -1.
     */
    public static final List<String> pseudoAtoms = Arrays.asList(new String[] {
            "H+", "H2", "D", "T", "R", "X", "Gly", "Ala",
            "Val", "Leu", "Ile", "Ser", "Thr", "Asp", "Asn",
            "Glu", "Gln", "Lys", "Hyl", "His", "Arg", "Phe",
            "Tyr", "Trp", "Thy", "Cys", "Cst", "Met", "Pro",
            "Hyp", "Pol",
    });

    public static final byte[] baseReactionData = new byte[] {
            77, 0, -92, -5, 6, 0, -13, -103, -125, 124,
            -96, 1, -127, 124, 1, 0, 10, 0, 1, 0,
            1, 0, 0, -64, 0, 0, 0, 0, 65, 114,
            105, 97, 108, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 43, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    // Ebben a class-ban található a periódusos rendszer.
    private static Hashtable<Integer, ChemAtomData> chemAtomDatas = new Hashtable<Integer, ChemAtomData>(200);
    /**
     * Value returned for the symbol "H+"; being -1 it equals the unknown-symbol result, although
     * the table stores "H+" under 156.
     */
    private static int HPLUS = -1;
    static {
        // Runs after chemAtomDatas has been assigned because static initializers execute in
        // textual order, so the map is still empty here and the table is filled once per class
        // load.
        if (chemAtomDatas.isEmpty()) {
            initPeriodicTable();
        }
    }

    /**
     * Lazily built index from a triple's first value to that triple's offset in skcDataArray; it
     * stays null until getSkcDataSectionArray is first called.
     */
    private static int[] skcDataSectionArray = null;

    // Adathármasok; az első elem a típusazonosító (lásd initMappingData).
    public static int[] skcDataArray = new int[] {
            122, -2, 4, 133,
            -2, 4, 134, -2, 4, 135, -2, 4, 123, -2,
            4, 165, -2, 4, 124, -2, 4, 125, -2, 4,
            150, -2, 4, 153, -2, 4, 126, -2, 4, 127,
            -2, 4, 172, -2, 4, 173, -2, 4, 128, -2,
            4, 129, -2, 4, 130, -2, 4, 151, -2, 4,
            154, -2, 4, 131, -2, 4, 166, -2, 4, 167,
            -2, 4, 168, -2, 4, 169, -2, 4, 170, -2,
            4, 171, -2, 4, 100, -2, 4, 197, -2, 4,
            199, -2, 4, 102, -2, 4, 103, -2, 4, 104,
            -2, 4, 105, -2, 4, 198, -2, 4, 106, -2,
            4, 107, -2, 4, 108, -2, 4, 110, -2, 4,
            111, -2, 4, 112, -2, 4, 113, -2, 4, 115,
            -2, 4, 117, -2, 4, 116, -2, 4, 118, -2,
            4, 174, -2, 4, 119, -2, 4, 120, -2, 4,
            121, -2, 4, 132, -2, 4, 147, -2, 4, 148,
            -2, 4, 149, -2, 4, 152, -2, 4, 155, -2,
            4, 156, -2, 4, 157, -2, 4, 158, -2, 4,
            159, -2, 4, 160, -2, 4, 161, -2, 4, 136,
            -2, 4, 137, -2, 4, 138, -2, 4, 142, -2,
            4, 139, -2, 4, 144, -2, 4, 140, -2, 4,
            145, -2, 4, 141, -2, 4, 146, -2, 4, 143,
            -2, 4, 175, -2, 4, 176, -2, 4, 177, -2,
            4, 178, -2, 4, 179, -2, 4, 180, -2, 4,
            181, -2, 4, 182, -2, 4, 183, -2, 4, 184,
            -2, 4, 185, -2, 4, 186, -2, 4, 187, -2,
            4, 114, -2, 4, 188, -2, 4, 189, -2, 4,
            190, -2, 4, 191, -2, 4, 192, -2, 4, 193,
            -2, 4, 194, -2, 4, 195, -2, 4, 196, -2,
            4, 200, -2, 4, 201, -2, 4, 210, -2, 4,
            211, -2, 4, 212, -2, 4, 213, -2, 4, 214,
            -2, 4, 215, -2, 4, 216, -2, 4, 217, -2,
            4, 218, -2, 4, 219, -2, 4, 162, -2, 4,
            163, -2, 4, 237, -2, 4, 238, -2, 4, 239,
            -2, 4, 240, -2, 4, 1, -1, 0, 64, -1,
            0, 65, -1, 0, 2, -1, 0, 97, -1, 0,
            92, -1, 0, 228, -1, 0, 3, -1, 0, 4,
            -1, 0, 5, -1, 0, 231, -1, 0, 6, -1,
            0, 84, -1, 0, 7, -1, 0, 86, -1, 0,
            88, -1, 0, 56, -1, 0, 57, -1, 0, 229,
            -1, 0, 220, -1, 0, 230, -1, 0, 8, -1,
            0, 9, -1, 0, 10, -1, 0, 87, -1, 0,
            89, -1, 0, 11, -1, 0, 12, -1, 0, 48,
            -1, 0, 13, -1, 0, 14, -1, 0, 15, -1,
            0, 261, 2, 0, 262, 3, 0, 263, 6, 0,
            16, 7, 0, 260, 7, 0, 17, -1, 0, 18,
            -1, 0, 205, -1, 0, 243, -1, 0, 21, -1,
            0, 22, 33, 1, 78, 33, 1, 223, 33, 1,
            23, 33, 1, 232, 33, 1, 24, 33, 1, 25,
            33, 1, 60, 33, 1, 26, 33, 1, 96, 33,
            1, 27, 33, 1, 28, 33, 1, 29, 33, 1,
            30, 33, 1, 31, 33, 1, 32, 33, 1, 33,
            33, 1, 34, 33, 1, 35, 33, 1, 36, 33,
            1, 37, 33, 1, 38, 33, 1, 98, 33, 1,
            62, 33, 1, 63, 33, 1, 79, 33, 1, 80,
            33, 1, 208, 33, 1, 224, 33, 1, 225, 33,
            1, 233, 33, 1, 90, 33, 1, 91, 33, 1,
            235, 33, 1, 39, 32, 2, 40, 32, 2, 41,
            32, 2, 82, 32, 2, 42, 32, 2, 43, 32,
            2, 44, 32, 2, 45, 32, 2, 46, 32, 2,
            47, 32, 2, 81, 32, 2, 207, 32, 2, 206,
            32, 2, 49, 17, 0, 50, 20, 0, 51, 34,
            3, 164, 34, 3, 256, 34, 3, 52, 34, 3,
            54, 34, 3, 61, 34, 3, 55, 34, 3, 202,
            34, 3, 226, 34, 3, 249, 34, 3, 241, 34,
            3, 242, 34, 3, 244, 34, 3, 245, 34, 3,
            246, 34, 3, 247, 34, 3, 248, 34, 3, 53,
            33, 1, 257, 33, 1, 59, 12, 3, 58, 11,
            0, 85, -1, 0, 66, 33, 1, 67, 66, 5,
            68, 66, 5, 69, 66, 5, 70, 68, 5, 71,
            68, 5, 72, 69, 5, 73, 70, 5, 236, 70,
            5, 74, 62, 5, 75, 63, 5, 234, 63, 5,
            83, 63, 5, 76, 50, 5, 227, 72, 5, 77,
            71, 5, 203, 26, 0, 204, 26, 0, 250, 35,
            3, 251, 35, 3, 252, 35, 3, 253, 35, 3,
            254, 35, 3, 255, 35, 3, 258, -1, 0, 259,
            -1, 0, 19, -1, 0, 20, -1, 0, -1, -1,
            0
    };

    /**
     * Returns the shared cached array itself, so a change by one caller is seen by all. Entry k
     * holds the offset of the triple whose first value is k, so skcDataArray[off + 1] and [off +
     * 2] are its other two values; -1 means no triple starts with k, and k must lie within
     * 0..length-1.
     */
    public static int[] getSkcDataSectionArray() {
        // Unlocked first check; initMappingData repeats it under the class lock, so a thread that
        // loses the race keeps the array another thread built.
        if (skcDataSectionArray == null) {
            initMappingData();
        }
        return skcDataSectionArray;
    }

    /**
     * Two passes over skcDataArray in steps of three: the first finds the largest first value, and
     * the second records each triple's offset.
     */
    private static void initMappingData() {
        synchronized (ChemUtil.class) {
            // Rechecked inside the lock because another thread may have finished building while
            // this one waited.
            if (skcDataSectionArray == null) {
                int a = 0;
                int b = 0;
                // Only every third value is a key. b starts at 0, so negative keys never raise it;
                // with the shown table the maximum is 263, giving 264 slots.
                for (int i = 0; i < skcDataArray.length; i += 3) {
                    a = skcDataArray[i];
                    b = Math.max(b, a);
                }
                // Size b + 1 so that the largest key is itself a valid index.
                skcDataSectionArray = new int[b + 1];
                // java incializes to 0, we need -1
                for (int i = 0; i < b; i++) {
                    // Slot b is not cleared here, but for the shown table b is itself a key, so
                    // the second pass writes it.
                    skcDataSectionArray[i] = -1;
                }
                for (int i = 0; i < skcDataArray.length; i += 3) {
                    a = skcDataArray[i];
                    // Negative keys, such as the closing -1 triple, are skipped because they
                    // cannot be array indices.
                    if (a >= 0) {
                        // Stores the offset of the key itself, not a triple count: the first
                        // triple (122, …) maps 122 to 0 and the second (133, …) maps 133 to 3. A
                        // repeated key keeps the later triple's offset.
                        skcDataSectionArray[a] = i;
                    }
                }
            }
        }
    }

    /**
     * Keyed by code, so adding a second entry with the same code replaces the earlier one.
     */
    private static void addChemAtomData(ChemAtomData element) {
        chemAtomDatas.put(Integer.valueOf(element.getAtomicNumber()), element);
    }

    /**
     * Returns null when no entry has this code; getAtomSymbolByType turns that into an empty
     * string.
     */
    private static ChemAtomData getChemAtomDataByAtomNumber(int i) {
        return chemAtomDatas.get(Integer.valueOf(i));
    }

    /**
     * Atomtípus "string" reprezentációja.
     * @param type az atom típusazonosító
     * @return String, "" ha nem ismeri
     */
    public static String getAtomSymbolByType(int type) {
        // Special codes are checked before the table, so 153 yields "X" from the switch even
        // though the table also holds it, and 270 and 271 both give "L".
        switch (type) {
            case -1:
                return "?";
            case 153: // marvin X atom
                return "X";
            case 257:
                return "Q";
            case 258:
                return "A";
            case 259:
                return "*";
            case 270:
            case 271:
                return "L";
            case 275:
                return "R#";
            case 276:
                return "LP";
            case 278:
                return "M";
            case 279: // marvin R nélküli X atom
                return "~X";
            case 280: // marvin R nélküli M atom
                return "~M";
            case 281:
                return "AH";
            case 282:
                return "QH";
            case 283:
                return "XH";
            case 284:
                return "MH";
            default:
                // Any other code goes to the table: 17 gives "Cl", 156 gives "H+", and a code with
                // no entry, such as 0 or 500, gives "".
                ChemAtomData element = ChemUtil.getChemAtomDataByAtomNumber(type);
                if (element != null) {
                    return element.getName();
                } else {
                    return "";
                }
        }
    }

    /**
     * String típusú reprezentációból atomtípusazonosító.
     * @param symbol String
     * @return -1 ha nem ismeri
     */
    public static int getAtomTypeBySymbol(String symbol) {
        // -1 is both the unknown result and the value for "?", so callers cannot tell those two
        // apart.
        int num = -1;

        // A null symbol throws NullPointerException here.
        int length = symbol.length();
        // Placeholders only; each one is set from the symbol before it is compared.
        char c1 = (char) -1;
        char c2 = (char) -1;
        char c3 = (char) -1;

        // Empty symbols and symbols over three characters are rejected before any character is
        // read.
        if (length < 1 || length > 3) {
            return num;
        }

        if (length == 1) {
            // Upper-casing makes matching case-insensitive, mirroring ChemAtomData's upper-cased
            // chars: "c" and "C" both give 6.
            c1 = Character.toUpperCase(symbol.charAt(0));
            switch (c1) {
                // Fixed one-letter symbols are resolved without the table; "*", "A", "Q", "M" and
                // "L" get codes that the table does not hold.
                case '?':
                    num = -1; // marvin UNKNOWN atomnál
                    break;
                case 'C':
                    num = 6;
                    break;
                case 'N':
                    num = 7;
                    break;
                case 'O':
                    num = 8;
                    break;
                case '*':
                    num = 259;
                    break;
                case 'A':
                    num = 258;
                    break;
                case 'Q':
                    num = 257;
                    break;
                case 'M':
                    num = 278;
                    break;
                case 'X':
                    num = 153;
                    break;
                case 'H':
                    num = 1;
                    break;
                case 'L':
                    num = 270;
                    break;
                default:
                    // Other single letters scan for a one-character table name with the same
                    // upper-cased letter, so "f" finds 9. The scan stops at the first match in
                    // Hashtable enumeration order, so a one-letter name must occur only once to
                    // give a fixed result.
                    for (Enumeration<ChemAtomData> e = chemAtomDatas.elements(); e.hasMoreElements();) {
                        ChemAtomData chemAtom = (ChemAtomData) e.nextElement();
                        if (chemAtom.getNameLength() == 1 && c1 == chemAtom.getC1()) {
                            num = chemAtom.getAtomicNumber();
                            break;
                        }
                    }
                    break;
            }
            return num;
        }

        if (length == 2) {
            c1 = Character.toUpperCase(symbol.charAt(0));
            c2 = Character.toUpperCase(symbol.charAt(1));
            // Two-character special symbols are tested first and return at once, without reaching
            // the table scan.
            if (c1 == 'R' && c2 == '#') {
                return 275;
            } else if (c1 == 'L' && c2 == 'P') {
                return 276;
            } else if (c1 == 'H' && c2 == '+') {
                // HPLUS is -1, so "H+" returns the unknown result instead of the 156 stored with
                // that name.
                return HPLUS;
            } else if (c1 == 'A' && c2 == 'H') {
                return 281;
            } else if (c1 == 'Q' && c2 == 'H') {
                return 282;
            } else if (c1 == 'X' && c2 == 'H') {
                return 283;
            } else if (c1 == 'M' && c2 == 'H') {
                return 284;
            } else if (c1 == '~' && c2 == 'X') {
                return 279; // marvin R nélküli X atomnál
            } else if (c1 == '~' && c2 == 'M') {
                return 280; // marvin R nélküli M atomnál
            }

            // Otherwise both upper-cased characters must match a two-character table name: "cl"
            // and "CL" both give 17, and "Zz" leaves -1.
            for (Enumeration<ChemAtomData> e = chemAtomDatas.elements(); e.hasMoreElements();) {
                ChemAtomData chemAtom = (ChemAtomData) e.nextElement();
                if (chemAtom.getNameLength() == 2 && c1 == chemAtom.getC1()) {
                    if (c2 == chemAtom.getC2()) {
                        num = chemAtom.getAtomicNumber();
                        break;
                    }
                }
            }
            return num;
        }

        if (length == 3) {
            // Three-character symbols have no special cases, and "Pol" is the only three-character
            // table name, so "pol" gives 159 and every other three-character symbol gives -1.
            c1 = Character.toUpperCase(symbol.charAt(0));
            c2 = Character.toUpperCase(symbol.charAt(1));
            c3 = Character.toUpperCase(symbol.charAt(2));
            for (Enumeration<ChemAtomData> e = chemAtomDatas.elements(); e.hasMoreElements();) {
                ChemAtomData chemAtom = (ChemAtomData) e.nextElement();
                if (chemAtom.getNameLength() == 3 && c1 == chemAtom.getC1()) {
                    if (c2 == chemAtom.getC2() && c3 == chemAtom.getC3()) {
                        num = chemAtom.getAtomicNumber();
                        break;
                    }
                }
            }
            return num;
        }

        return num;
    }

    /**
     * Ebben a függvényben ágyazzuk be, az elemek atomszáma-szimbólum párost.
     */
    private static void initPeriodicTable() {
        // hidrogén csoport
        addChemAtomData(new ChemAtomData(1, "H"));
        // nemesgázok
        addChemAtomData(new ChemAtomData(2, "He"));
        // The family grouping does not matter for lookups, because entries are keyed by code; a
        // later call with the same code would replace an earlier entry.
        addChemAtomData(new ChemAtomData(10, "Ne"));
        addChemAtomData(new ChemAtomData(18, "Ar"));
        addChemAtomData(new ChemAtomData(36, "Kr"));
        addChemAtomData(new ChemAtomData(54, "Xe"));
        addChemAtomData(new ChemAtomData(86, "Rn"));
        // Alkálifémek
        addChemAtomData(new ChemAtomData(3, "Li"));
        addChemAtomData(new ChemAtomData(11, "Na"));
        addChemAtomData(new ChemAtomData(19, "K"));
        addChemAtomData(new ChemAtomData(37, "Rb"));
        addChemAtomData(new ChemAtomData(55, "Cs"));
        addChemAtomData(new ChemAtomData(87, "Fr"));
        // Alkáliföldfémek
        addChemAtomData(new ChemAtomData(4, "Be"));
        addChemAtomData(new ChemAtomData(12, "Mg"));
        addChemAtomData(new ChemAtomData(20, "Ca"));
        addChemAtomData(new ChemAtomData(38, "Sr"));
        addChemAtomData(new ChemAtomData(56, "Ba"));
        addChemAtomData(new ChemAtomData(88, "Ra"));
        // Halogének
        addChemAtomData(new ChemAtomData(9, "F"));
        addChemAtomData(new ChemAtomData(17, "Cl"));
        addChemAtomData(new ChemAtomData(35, "Br"));
        addChemAtomData(new ChemAtomData(53, "I"));
        addChemAtomData(new ChemAtomData(85, "At"));
        // Fémek
        addChemAtomData(new ChemAtomData(13, "Al"));
        addChemAtomData(new ChemAtomData(31, "Ga"));
        addChemAtomData(new ChemAtomData(49, "In"));
        addChemAtomData(new ChemAtomData(81, "Tl"));
        addChemAtomData(new ChemAtomData(50, "Sn"));
        addChemAtomData(new ChemAtomData(82, "Pb"));
        addChemAtomData(new ChemAtomData(83, "Bi"));
        addChemAtomData(new ChemAtomData(84, "Po"));
        // Félfémek
        addChemAtomData(new ChemAtomData(5, "B"));
        addChemAtomData(new ChemAtomData(14, "Si"));
        addChemAtomData(new ChemAtomData(32, "Ge"));
        addChemAtomData(new ChemAtomData(33, "As"));
        addChemAtomData(new ChemAtomData(51, "Sb"));
        addChemAtomData(new ChemAtomData(52, "Te"));
        // Nemfémek
        addChemAtomData(new ChemAtomData(6, "C"));
        addChemAtomData(new ChemAtomData(7, "N"));
        addChemAtomData(new ChemAtomData(8, "O"));
        addChemAtomData(new ChemAtomData(15, "P"));
        addChemAtomData(new ChemAtomData(16, "S"));
        addChemAtomData(new ChemAtomData(34, "Se"));
        // átmenetifémek
        addChemAtomData(new ChemAtomData(21, "Sc"));
        addChemAtomData(new ChemAtomData(22, "Ti"));
        addChemAtomData(new ChemAtomData(23, "V"));
        addChemAtomData(new ChemAtomData(24, "Cr"));
        addChemAtomData(new ChemAtomData(25, "Mn"));
        addChemAtomData(new ChemAtomData(26, "Fe"));
        addChemAtomData(new ChemAtomData(27, "Co"));
        addChemAtomData(new ChemAtomData(28, "Ni"));
        addChemAtomData(new ChemAtomData(29, "Cu"));
        addChemAtomData(new ChemAtomData(30, "Zn"));

        addChemAtomData(new ChemAtomData(39, "Y"));
        addChemAtomData(new ChemAtomData(40, "Zr"));
        addChemAtomData(new ChemAtomData(41, "Nb"));
        addChemAtomData(new ChemAtomData(42, "Mo"));
        addChemAtomData(new ChemAtomData(43, "Tc"));
        addChemAtomData(new ChemAtomData(44, "Ru"));
        addChemAtomData(new ChemAtomData(45, "Rh"));
        addChemAtomData(new ChemAtomData(46, "Pd"));
        addChemAtomData(new ChemAtomData(47, "Ag"));
        addChemAtomData(new ChemAtomData(48, "Cd"));

        addChemAtomData(new ChemAtomData(72, "Hf"));
        addChemAtomData(new ChemAtomData(73, "Ta"));
        addChemAtomData(new ChemAtomData(74, "W"));
        addChemAtomData(new ChemAtomData(75, "Re"));
        addChemAtomData(new ChemAtomData(76, "Os"));
        addChemAtomData(new ChemAtomData(77, "Ir"));
        addChemAtomData(new ChemAtomData(78, "Pt"));
        addChemAtomData(new ChemAtomData(79, "Au"));
        addChemAtomData(new ChemAtomData(80, "Hg"));

        addChemAtomData(new ChemAtomData(104, "Db"));
        addChemAtomData(new ChemAtomData(105, "Jl"));
        addChemAtomData(new ChemAtomData(106, "Rf"));
        addChemAtomData(new ChemAtomData(107, "Bh"));
        addChemAtomData(new ChemAtomData(108, "Hn"));
        addChemAtomData(new ChemAtomData(109, "Mt"));

        // Ritkaföldfémek
        addChemAtomData(new ChemAtomData(57, "La"));
        addChemAtomData(new ChemAtomData(58, "Ce"));
        addChemAtomData(new ChemAtomData(59, "Pr"));
        addChemAtomData(new ChemAtomData(60, "Nd"));
        addChemAtomData(new ChemAtomData(61, "Pm"));
        addChemAtomData(new ChemAtomData(62, "Sm"));
        addChemAtomData(new ChemAtomData(63, "Eu"));
        addChemAtomData(new ChemAtomData(64, "Gd"));
        addChemAtomData(new ChemAtomData(65, "Tb"));
        addChemAtomData(new ChemAtomData(66, "Dy"));
        addChemAtomData(new ChemAtomData(67, "Ho"));
        addChemAtomData(new ChemAtomData(68, "Er"));
        addChemAtomData(new ChemAtomData(69, "Tm"));
        addChemAtomData(new ChemAtomData(70, "Yb"));
        addChemAtomData(new ChemAtomData(71, "Lu"));

        addChemAtomData(new ChemAtomData(89, "Ac"));
        addChemAtomData(new ChemAtomData(90, "Th"));
        addChemAtomData(new ChemAtomData(91, "Pa"));
        addChemAtomData(new ChemAtomData(92, "U"));
        addChemAtomData(new ChemAtomData(93, "Np"));
        addChemAtomData(new ChemAtomData(94, "Pu"));
        addChemAtomData(new ChemAtomData(95, "Am"));
        addChemAtomData(new ChemAtomData(96, "Cm"));
        addChemAtomData(new ChemAtomData(97, "Bk"));
        addChemAtomData(new ChemAtomData(98, "Cf"));
        addChemAtomData(new ChemAtomData(99, "Es"));
        addChemAtomData(new ChemAtomData(100, "Fm"));
        addChemAtomData(new ChemAtomData(101, "Md"));
        addChemAtomData(new ChemAtomData(102, "No"));
        addChemAtomData(new ChemAtomData(103, "Lr"));

        // Codes from 151 up are non-element entries in the same table, so getAtomSymbolByType(151)
        // gives "D" and getAtomTypeBySymbol("D") finds 151 through the one-letter scan.
        addChemAtomData(new ChemAtomData(151, "D")); // deutérium
        addChemAtomData(new ChemAtomData(152, "T")); // trícium
        addChemAtomData(new ChemAtomData(153, "X"));
        addChemAtomData(new ChemAtomData(154, "R"));
        addChemAtomData(new ChemAtomData(155, "H2"));
        addChemAtomData(new ChemAtomData(156, "H+"));
        addChemAtomData(new ChemAtomData(159, "Pol"));
    }
}
