package beldetia.marvin.spi.jep;

import beldetia.struc.Molecule;

/**
 * Evaluates Chemical Terms expressions for a molecule; implementations are registered in
 * {@code META-INF/services}.
 */
public interface ChemicalTermsEvaluator {

    /**
     * @return the value of the expression for the molecule
     * @throws IllegalArgumentException if the expression cannot be evaluated
     */
    String evaluate(String expression, Molecule mol);
}
