/*
 * An element form further identified by its mass number and abundance.
 */
package com.beldetia.calculations.elemanal.elements;

import java.math.BigDecimal;

public interface Isotope extends ChemicalElement {

  int massNumber();

  /** Natural abundance in percent. */
  BigDecimal abundance();
}
