/*
 * Looks up elements and ions by atomic number or symbol plus charge, isotopes by mass number, and
 * the isotopes of an element.
 */
package com.beldetia.calculations.elemanal.elements;

import java.util.Set;

public interface PeriodicTable {

  ChemicalElement getElement(int atomicNumber, int charge);

  ChemicalElement getElement(String symbol, int charge);

  Isotope getIsotope(int atomicNumber, int massNumber, int charge);

  int findAtomicNumber(String symbol);

  Set<Isotope> isotopes(ChemicalElement element);
}
