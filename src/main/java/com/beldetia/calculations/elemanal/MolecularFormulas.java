package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.elements.CachedPeriodicTable;
import com.beldetia.common.annotations.PublicAPI;

/**
 * A static-only utility; the private constructor prevents instantiation.
 */
@PublicAPI
public class MolecularFormulas {

  private MolecularFormulas() {}
  
  /**
   * Creates the {@link ElementalAnalysis} representation of a molecular formula.
   * 
   * @param formula the formula
   * @return the {@link ElementalAnalysis}
   * @throws InvalidFormulaException if the formula is invalid
   */
  public static ElementalAnalysis createAnalysis(final String formula) {
    // A fresh builder is made for each call, so analyses never share state apart from the periodic
    // table lookup.
    final ElementalAnalysisBuilder builder = new ElementalAnalysisBuilder(new CachedPeriodicTable());
    builder.addFormula(formula);
    return builder.build();
  }
}
