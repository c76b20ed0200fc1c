package beldetia.marvin.modelling.util;

import java.util.BitSet;

public class StringConversionUtility {

    /** Same text as BitSet.toString(), e.g. "{0, 2, 5}". */
    public static String bitSetToString(BitSet b) {
        // A null BitSet gives the text "null".
        return String.valueOf(b);
    }

    /** Reads the set bits from any text of integers, e.g. "{0, 2, 5}" or "0 2 5". */
    public static BitSet bitSetFromString(String s) {
        BitSet b = new BitSet();
        // Any run of non-digits separates numbers, so "-3" sets bit 3. The empty leading token is
        // skipped. Too many digits throw NumberFormatException.
        for (String t : s.split("[^0-9]+")) {
            if (!t.isEmpty()) {
                b.set(Integer.parseInt(t));
            }
        }
        return b;
    }
}
