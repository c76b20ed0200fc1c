package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.util.StringUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * <p>Utility class for formatting various data types. Includes functions for
 * formatting numerical values and tokenizing strings that represent options.</p>
 *
 * <p>The tokenizer [used by {@link #tokenizeOptions tokenizeOptions()}] splits the
 * string into options. An option name is a single alphabetic character or a
 * text enclosed in '[' and ']'. Arguments of an option are single digits or
 * texts enclosed in '{' and '}'. The character '?' is ignored, any other
 * character is reported and ignored.</p>
 */

public class TextUtils {

    /**
     * The pattern always gives at least two integer digits and exactly three decimals. US symbols
     * keep '.' as the separator under any default locale, and formatNumber(double) depends on that
     * to find its fixed character positions.
     */
    private static final DecimalFormat myFormatter= new DecimalFormat("00.000", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Has no grouping separator and no exponent, and drops trailing zeros, so formatNumber(double,
     * int) can treat each character as a sign, digit or '.'.
     */
    private final static DecimalFormat plainFormatter = new DecimalFormat("0.###################", DecimalFormatSymbols.getInstance(Locale.US));

     /** Formats a time in milliseconds as a decimal number of seconds with 3
     * decimals (e.g. given the long for 75019 it produces "75.019").
     * @param time time in milliseconds
     * @return decimal time in seconds with 3 decimals
     */
    static public String formatTimeSMMM(long time) {
        StringBuffer ret = new StringBuffer(10);
        ret.append(time/1000);
        ret.append(".");
        // The remainder is left-padded to three digits, e.g. 5007 gives "5" + "." + "007".
        String fr = String.valueOf(time % 1000);
        for (int i=3;i>fr.length();i--) ret.append('0');
        ret.append(fr);
        return ret.toString();
    }

    /** Formats the given int as a string. Prepends spaces
     * at the beginning until the string of the number is digits long.
     * @param number int value to format
     * @param digits the total length of the formated number
     * @return the formatted number string
     */
    public static String formatNumber(int number,  int digits) {
        return formatNumber(number, digits, ' ');
    }

    public static String formatNumber(int number,  int digits, char leftPaddingChar) {
        return formatNumber(number, digits, leftPaddingChar, null);
    }

    /**
     * Right padding is added first and cut to the width still free, then left padding fills the
     * rest. Example: 7, width 4, ' ', "**" gives " 7**". A number longer than digits is returned
     * whole.
     */
    public static String formatNumber(int number,  int digits, char leftPaddingChar, String optionalRightPadding) {
        StringBuffer b= new StringBuffer(digits);
        String s=Integer.toString(number);
        if (s.length()<digits && optionalRightPadding != null) {
            s += optionalRightPadding.substring(0, Math.min(optionalRightPadding.length(), digits - s.length()));
        }

        for (int i=s.length();i<digits;i++) {
            b.append(leftPaddingChar);
        }
        b.append(s);
        return b.toString();
    }

    public static String formatNumberCenter(int number,  int digits, char paddingChar) {
        StringBuffer b= new StringBuffer(digits);
        String s=Integer.toString(number);

        // Lpc = the number of padding characters at left
        // rpc = the number of padding characters at right
        final int lpc = (digits - s.length()) / 2;
        final int rpc = (digits - s.length()) - lpc;

        for (int i=0;i<lpc;i++) {
            b.append(paddingChar);
        }
        b.append(s);
        for (int i=0;i<rpc;i++) {
            b.append(paddingChar);
        }
        return b.toString();
    }

    /** Formats a floating point number specifing the field size
     * and the decimal places.
     * @param number number to be formmated
     * @param totalLength total string length, string right aligned
     * @param validDigits number of valid digits in the string number
     * @param fracPlaces number of decimals after the dot
     * @return the formatted number
     */
    public static String formatNumber(double number, int totalLength, int validDigits,int fracPlaces) {
        StringBuffer ret=new StringBuffer(totalLength);
        ret.append(formatNumber(number, validDigits));
        int dp=ret.indexOf(".");
        if (dp==-1)  {
            // With no decimal point, spaces are added where the point and fracPlaces decimals
            // would be, stopping one short of totalLength. Example: 12, totalLength 8, fracPlaces
            // 2 gives "   12   ".
            for(int i=0;(i<=fracPlaces && ret.length()<totalLength-1);i++) ret.append(' ');
        } else  {
            for(int i=fracPlaces-dp+ret.length()-1 ;(i<=fracPlaces && ret.length()<totalLength-1);i++) ret.append(' ');
        }
        while(ret.length()< totalLength) ret.insert(0, ' ');
        return ret.toString();
    }

    /** Formats a floating point number specifing the number of valid digits.
     *  does not zero prepend the number
     * @param number number to be formmated
     * @param validDigits number of valid digits in the string number
     * @return the formatted number
     */
    public static String formatNumber(double number, int validDigits) {
        // Digits are cut, not rounded, to validDigits significant digits. The integer part is
        // never shortened: 123.4567 with 5 gives "123.45", and 12345.6 with 3 gives "12345".
        String ret = plainFormatter.format(number);         
            
        int endc = 0;
        if(!ret.startsWith("0.") && !ret.startsWith("-0.")) {
            // normal number
            int valids = 0;
            for(int i=0; i < ret.length(); i++) {
                char ci = ret.charAt(i);
                if(Character.isDigit(ci)) valids++;
                if(ci == '.') {
                    // With valids integer digits before the point, validDigits - valids decimals
                    // are kept; the extra 1 covers the '.' itself.
                    if(valids < validDigits) endc = Math.min(ret.length(), i + validDigits - valids + 1);
                    break;
                } else {
                    endc = i + 1;
                }
            }
        } else {
            // leading zeros
            for(int i=0; i < ret.length(); i++) {
                char ci = ret.charAt(i);
                if(Character.isDigit(ci) && ci != '0') {
                    // For values below one, counting starts at the first non-zero digit:
                    // "0.001234" with 2 gives "0.0012".
                    return ret.substring(0, Math.min(ret.length(), i + validDigits));                           
                }
            }
            // only zeros
            return ret;
        }
        
        return ret.substring(0, endc);
    }

    /** Formats the given double number with three decimals, replacing a
     * leading zero of the integer part and trailing zeros of the decimals
     * by spaces. It produces ' 13.564' from 13.5640349483 and
     * '  8.235' for 8.2349083450.
     * @param number number to format
     * @return the formated number string
     */
    public static String formatNumber(double number) {
        if (Double.isNaN(number)) {
            return "NaN";
        } else if (Double.isInfinite(number)) {
            return "Inf";
        }
        // A space stands in for the sign of non-negative values. For |number| < 100 this puts the
        // sign at [0], integer digits at [1..2], '.' at [3] and decimals at [4..6].
        String out = ((number<0)?"":" ")+myFormatter.format(number);
        char[] outc = out.toCharArray();
        if (outc.length >= 7) {
            outc[1]= (outc[1]=='0')?' ':outc[1];
            // Trailing decimal zeros are blanked from the right. When all three are zero the point
            // is blanked too: 2.5 gives "  2.5  " and 3.0 gives "  3    ".
            if(outc[6]=='0') {
                outc[6] = ' ';
                if (outc [5] == '0') {
                    outc[5] = ' ';
                    if (outc[4]=='0') {
                        outc[4]=' ';
                        outc[3]=' ';
                    }
                }
            }
            // Moves a minus sign next to the digit when the tens digit was blanked: -5.0 gives "
            // -5    ".
            if (outc[1]==' ') {
                outc[1]=outc[0];
                outc[0]=' ';
            }
            out=String.valueOf(outc);
        }
        return out;
    }

    /** Creates a new String array with the tokens separated by ','.
     * White spaces before and after the ',' characters are skipped.
     * @param ins string to be tokenized
     * @return the array of the tokens
     */
    public static String[] split(String ins) {
        if	(ins == null)
        {
            return null;
        }
        // StringTokenizer drops empty tokens, so "a,,b" gives {"a","b"}. An empty string gives a
        // zero-length array.
        StringTokenizer tok=new StringTokenizer(ins, ",");
        int s= tok.countTokens();
        String[] ret= new String[s];
        for (int i=0;i<s;i++)    {
            ret[i]=tok.nextToken().trim();
        }
        return ret;
    }

    /** Parses the given string,  tokenizes and forms and returns
     *  the arrays of command names and arguments.
     *  @param s string to be tokenized
     *  @param debug parameter for logging
     *  @return the array of strings that contains the arrays of command line
     *  arguments extracted from the string.
     */
    public static String[][] tokenizeOptions(String s, debugPrintout debug) {
        if (s==null) return new String[0][0];
        // First pass marks each character. ct gets UPPERCASE_LETTER (1) for name characters,
        // LOWERCASE_LETTER (2) for argument characters and 0 for ignored ones. num holds the
        // option index for names and the argument index for arguments.
        int [] ct=new int[s.length()];
        int [] num=new int[s.length()];
        int i=0;
        boolean optionFound=false;
        int opts=0;
        int paramNo=0;
        while (i<s.length()) {
            char c=s.charAt(i);
            if (c=='[') {
                optionFound=true;
                paramNo=0;
                i++;
                while( i<s.length() && s.charAt(i)!=']') {
                    ct[i]=Character.UPPERCASE_LETTER;
                    num[i]=opts;
                    i++;
                }
                // Skips the closing ']'. An unclosed bracket runs to the end of the string. "[]"
                // counts an option but marks no character.
                i++;
                opts++;
            }
            else
            if (isAlphabeticCharacter(c)) {
                optionFound=true;
                paramNo=0;
                ct[i]=Character.UPPERCASE_LETTER;
                num[i]=opts;
                opts++;
                i++;
            } else
            if (c=='{') {
                i++;
                while( i<s.length() && s.charAt(i)!='}') {
                    // Arguments before the first option are left unmarked and so dropped.
                    if (optionFound) {
                        ct[i]=Character.LOWERCASE_LETTER;
                        num[i]=paramNo;
                    }
                    i++;
                }
                i++;
                paramNo++;
            } else
            if (isDigit(c)) {
                // c is a digit: parameter
                if (optionFound) {
                    ct[i]=Character.LOWERCASE_LETTER;
                    num[i]=paramNo;
                    paramNo++;
                }
                i++;
            } else
            if (c=='?') {
                i++;
            } else {
                // it's a non alphanumeric charcter, report and ignore it
                System.err.println("Non recognized option character: "+c);
                i++;
            }
        }
        // Second pass. Each group runs from a name character up to the next name character with a
        // larger option index, so it covers a bracketed name and its arguments. Example:
        // "[ab]{xy}3" gives {"ab","xy","3"}.
        String[][] ret=new String[opts][];
        opts=0;
        i=0;
        while (i<s.length() && opts<ret.length) {
            while (i<s.length() &&(ct[i]!=Character.UPPERCASE_LETTER)) i++;
            int j=i;
            int params=1;
            while ((j<s.length()) &&
            ((ct[j]!=Character.UPPERCASE_LETTER) || (num[j]<=num[i]))) {
                // Slot 0 holds the name, so the size is the last argument index + 2.
                if (ct[j]==Character.LOWERCASE_LETTER) params=num[j]+2;
                j++;
            }
            ret[opts]=new String[params];
            for (int k=0;k<params;k++) ret[opts][k]="";
            j=i;
            while ((j<s.length()) &&
            ((ct[j]!=Character.UPPERCASE_LETTER) || (num[j]<=num[i]))) {
                if (ct[j]==Character.UPPERCASE_LETTER) ret[opts][0]+=s.charAt(j);
                else
                if (ct[j]==Character.LOWERCASE_LETTER) {
                    int k=num[j]+1;
                    if (k<ret[opts].length) ret[opts][k]+=s.charAt(j);
                }
                j++;
            }
            i=j;
            opts++;
        }
        // Options counted but never filled, such as from "[]", become {""} and are reported as
        // errors.
        while (opts<ret.length) {
            ret[opts]=new String[1];
            ret[opts][0]="";
            opts++;
            if (debug!=null) debug.reportError("Option string tokenization error");
        }
        if (debug!=null) {
            debug.incLevel("Tokenized options");
            debug.println("Option string: "+s);
            debug.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
            for (i=0;i<s.length();i++) debug.print("<TD>"+s.charAt(i)+"</TD>");
            debug.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
            for (i=0;i<s.length();i++) debug.print("<TD>"+ct[i]+"</TD>");
            debug.print("</TR><TR><TD><B>Number</B>");
            for (i=0;i<s.length();i++) debug.print("<TD>"+num[i]+"</TD>");
            debug.println("</TR></TABLE>");
            int maxp=0;
            for (i=0;i<ret.length;i++) if (ret[i].length>maxp) maxp=ret[i].length;
            debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN="+maxp+"><B>Option arguments:</B></TD>");
            for (i=0;i<ret.length;i++) {
                debug.print("<TR><TD>"+i+"</TD><TD>"+ret[i][0]+"</TD>");
                for (int j=1;j<ret[i].length;j++) {
                    debug.print("<TD>"+ret[i][j]+"</TD>");
                }
                debug.print("</TR>");
            }
            debug.println("</TABLE>");
            debug.decLevel();
        }
        return ret;
    }

    public static boolean isAlphabeticCharacter(char c) {
        return (c>='a' && c<='z') || (c>='A' && c<='Z');
    }

    public static boolean isAlphaNumericCharacter(char c) {
        return (c>='a' && c<='z')|| (c>='A' && c<='Z') || (c>='0' && c<='9');
    }

    public static boolean isDigit(char c) {
        return c>='0' && c<='9';
    }

    public static boolean isURL(String s) {
    	return StringUtil.isURL(s);
    }
}
