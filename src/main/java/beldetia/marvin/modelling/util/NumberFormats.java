/*
 * Formats decimals with fixed patterns, US symbols and half-up rounding, both through static
 * methods and as Guava Function objects. The four DecimalFormat instances are built once in a
 * static initializer. Each Function delegates to the matching static method, and each accessor
 * returns the same shared Function on every call.
 */
package beldetia.marvin.modelling.util;

import com.google.common.base.Function;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class NumberFormats
{
    private static final NumberFormat FORMAT_0_00;
    private static final NumberFormat FORMAT_0_000;
    private static final NumberFormat FORMAT_0_0000;
    private static final NumberFormat FORMAT_000_000;
    static {
        // US symbols fix the decimal separator to '.' whatever the default locale; each pattern
        // fixes the fraction digits, and 000.000 also pads the integer part, so 3.5 prints as
        // 003.500.
        FORMAT_0_00 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        FORMAT_0_000 = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
        FORMAT_0_0000 = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        FORMAT_000_000 = new DecimalFormat("000.000", DecimalFormatSymbols.getInstance(Locale.US));
        // HALF_UP rounds ties away from zero: 1.125 with 0.00 gives 1.13, where DecimalFormat's
        // default HALF_EVEN gives 1.12.
        FORMAT_0_00.setRoundingMode(RoundingMode.HALF_UP);
        FORMAT_0_000.setRoundingMode(RoundingMode.HALF_UP);
        FORMAT_0_0000.setRoundingMode(RoundingMode.HALF_UP);
        FORMAT_000_000.setRoundingMode(RoundingMode.HALF_UP);
    }
    public static String format_0_00(final double d) {
        return NumberFormats.FORMAT_0_00.format(d);
    }
    public static String format_0_000(final double d) {
        return NumberFormats.FORMAT_0_000.format(d);
    }
    public static String format_0_0000(final double d) {
        return NumberFormats.FORMAT_0_0000.format(d);
    }
    public static String format_000_000(final double d) {
        return NumberFormats.FORMAT_000_000.format(d);
    }
    private static final Function<Double, String> FORMATF_0_00;
    private static final Function<Double, String> FORMATF_0_000;
    private static final Function<Double, String> FORMATF_0_0000;
    private static final Function<Double, String> FORMATF_000_000;
    static {
        // apply unboxes its Double argument when calling the static method, so a null input throws
        // NullPointerException.
        FORMATF_0_00 = new Function<Double, String>() {
            public String apply(final Double f) {
                return NumberFormats.format_0_00(f);
            }
            @Override
            public String toString() {
                // Returns a description of the pattern and rounding instead of the default object
                // identity.
                return "Format using pattern 0.00 with rounding HALF_UP";
            }
        };
        FORMATF_0_000 = new Function<Double, String>() {
            public String apply(final Double f) {
                return NumberFormats.format_0_000(f);
            }
            @Override
            public String toString() {
                return "Format using pattern 0.000 with rounding HALF_UP";
            }
        };
        FORMATF_0_0000 = new Function<Double, String>() {
            public String apply(final Double f) {
                return NumberFormats.format_0_0000(f);
            }
            @Override
            public String toString() {
                return "Format using pattern 0.0000 with rounding HALF_UP";
            }
        };
        FORMATF_000_000 = new Function<Double, String>() {
            public String apply(final Double f) {
                return NumberFormats.format_000_000(f);
            }
            @Override
            public String toString() {
                return "Format using pattern 000.000 with rounding HALF_UP";
            }
        };
    }
    /**
     * Returns the shared final instance, so repeated calls give identical objects.
     */
    public static Function<Double, String> formatter_0_00() {
        return NumberFormats.FORMATF_0_00;
    }
    public static Function<Double, String> formatter_0_000() {
        return NumberFormats.FORMATF_0_000;
    }
    public static Function<Double, String> formatter_0_0000() {
        return NumberFormats.FORMATF_0_0000;
    }
    public static Function<Double, String> formatter_000_000() {
        return NumberFormats.FORMATF_000_000;
    }
    /**
     * The private constructor prevents instantiation; only the static members are used.
     */
    private NumberFormats() {
    }
}
