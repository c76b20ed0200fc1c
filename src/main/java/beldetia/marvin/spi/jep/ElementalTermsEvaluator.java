/*
 * Parses the expression as one call with at most one word argument. It answers from an elemental
 * analysis calculator, made and bound to the molecule on each call, or from the molecule's own
 * bond count.
 */
package beldetia.marvin.spi.jep;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Chemical Terms functions this toolkit can compute: {@code mass()}, {@code exactMass()},
 * {@code formula()}, {@code atomCount()}, {@code atomCount("C")} or {@code atomCount(6)} and
 * {@code bondCount()}. Other expressions are refused with a message that says so.
 */
public class ElementalTermsEvaluator implements ChemicalTermsEvaluator {

    /**
     * The whole string must fit: a name, parentheses and an optional word that may be quoted, with
     * spaces allowed. For example, ' atomCount( "C" ) ' gives name atomCount and argument C.
     */
    private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\s*\\(\\s*['\"]?(\\w*)['\"]?\\s*\\)\\s*");

    @Override
    public String evaluate(String expression, Molecule mol) {
        Matcher m = CALL.matcher(expression);
        // Text that is not a call is used whole as the name, so a bare mass is answered like
        // mass().
        String f = m.matches() ? m.group(1) : expression;
        String arg = m.matches() ? m.group(2) : "";
        ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
        calc.setMolecule(mol);
        // An empty argument picks the whole-molecule functions; any argument to a function other
        // than atomCount is refused.
        if (arg.isEmpty()) {
            switch (f) {
            case "mass":
                return String.valueOf(calc.mass());
            case "exactMass":
                return String.valueOf(calc.exactMass());
            case "formula":
                return calc.formula();
            case "atomCount":
                return String.valueOf(calc.atomCount());
            case "bondCount":
                return String.valueOf(mol.getBondCount());
            default:
                break;
            }
        } else if ("atomCount".equals(f)) {
            // All-digit arguments are atomic numbers, such as 6, and other arguments are looked up
            // as symbols; a result of zero or less, as for atomCount(0), is refused.
            int atno = arg.matches("\\d+") ? Integer.parseInt(arg) : PeriodicSystem.findAtomicNumber(arg);
            if (atno > 0) {
                return String.valueOf(calc.atomCount(atno));
            }
        }
        // Every unanswered expression ends here: the message is printed to standard error and then
        // thrown.
        String msg = "Chemical Terms expression \"" + expression + "\" cannot be evaluated here: only mass(), "
                + "exactMass(), formula(), atomCount(), atomCount(element) and bondCount() are available.";
        System.err.println(msg);
        throw new IllegalArgumentException(msg);
    }
}
