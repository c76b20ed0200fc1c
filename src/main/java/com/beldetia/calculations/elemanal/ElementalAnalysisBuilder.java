/*
 * Accumulates atom counts for an elemental analysis. Formulas are parsed into element and count
 * entries, and each entry goes through the element's accept method into one shared collector.
 * build then wraps the collected map together with the periodic table. Counts for equal atoms are
 * summed, so adding CH4 and then CO2 gives C 2, H 4 and O 2. The collector lives as long as the
 * builder, so each build sees everything added so far.
 */
package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.tree.FormulaParser;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ElementalAnalysisBuilder {

  private final PeriodicTable periodicTable;
  /**
   * Merges counts per FormulaAtom, so 13C and C stay separate. A zero multiplier leaves no entry,
   * and a negative one subtracts.
   */
  private final ChemicalElementCollector<Map<FormulaAtom, BigDecimal>> collector =
      new ChemicalElementCollector<Map<FormulaAtom, BigDecimal>>() {
        private final Map<FormulaAtom, BigDecimal> counts = new HashMap<>();

        @Override
        public void collect(ChemicalElement element, BigDecimal multiplier) {
          if (multiplier.signum() != 0) {
            counts.merge(new FormulaAtom(element), multiplier, BigDecimal::add);
          }
        }

        @Override
        public Map<FormulaAtom, BigDecimal> result() {
          return counts;
        }
      };

  public ElementalAnalysisBuilder(PeriodicTable periodicTable) {
    this.periodicTable = periodicTable;
  }

  /**
   * Adds the atoms of a molecular formula.
   *
   * @throws InvalidFormulaException if the formula cannot be read
   */
  public ElementalAnalysisBuilder addFormula(String formula) {
    // The whole formula is parsed before anything is added, so an invalid formula throws without
    // changing the counts.
    for (Map.Entry<ChemicalElement, Integer> e : new FormulaParser(periodicTable).parse(formula)) {
      addElement(e.getKey(), e.getValue());
    }
    return this;
  }

  public ElementalAnalysisBuilder addElement(ChemicalElement element) {
    return addElement(element, 1);
  }

  public ElementalAnalysisBuilder addElement(ChemicalElement element, int count) {
    element.accept(collector, BigDecimal.valueOf(count));
    return this;
  }

  public ElementalAnalysis build() {
    // Passes the collector's own map, not a copy.
    return new ElementalAnalysis(collector.result(), periodicTable);
  }
}
