/*
 * Wraps an element as a value key. Two atoms are equal when atomic number, mass number, charge and
 * symbol all match, whatever element object holds them, and hashCode uses the same four values so
 * the class works as a map key. toString writes the formula notation back: bare for neutral
 * non-isotopes, bracketed otherwise.
 */
package com.beldetia.calculations.elemanal.formula;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;

import java.util.Objects;

/** An element, isotope or ion as it appears in a formula: {@code C}, {@code [13C]}, {@code [Fe+3]}. */
public final class FormulaAtom {

  private final ChemicalElement element;

  public FormulaAtom(ChemicalElement element) {
    this.element = element;
  }

  public ChemicalElement element() {
    return element;
  }

  public int massNumber() {
    // Zero marks a plain element, since only Isotope instances have a mass number.
    return element instanceof Isotope ? ((Isotope) element).massNumber() : 0;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FormulaAtom)) {
      return false;
    }
    FormulaAtom a = (FormulaAtom) o;
    return element.atomicNumber() == a.element.atomicNumber() && massNumber() == a.massNumber()
        && element.charge() == a.element.charge() && element.chemicalSymbol().equals(a.element.chemicalSymbol());
  }

  @Override
  public int hashCode() {
    return Objects.hash(element.atomicNumber(), massNumber(), element.charge(), element.chemicalSymbol());
  }

  @Override
  public String toString() {
    int charge = element.charge();
    if (massNumber() == 0 && charge == 0) {
      return element.chemicalSymbol();
    }
    // A single charge gets no digit: charge -1 gives "[Cl-]", +3 gives "[Fe+3]", and mass 13 with
    // charge 0 gives "[13C]".
    String c = charge == 0 ? "" : (charge > 0 ? "+" : "-") + (Math.abs(charge) > 1 ? Math.abs(charge) : "");
    return "[" + (massNumber() > 0 ? massNumber() : "") + element.chemicalSymbol() + c + "]";
  }
}
