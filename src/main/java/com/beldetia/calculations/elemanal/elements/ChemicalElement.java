package com.beldetia.calculations.elemanal.elements;

import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;

import java.math.BigDecimal;

public interface ChemicalElement {

  int atomicNumber();

  String chemicalSymbol();

  BigDecimal mass();

  int charge();

  /** Hands this element, taken {@code multiplier} times, to the collector. */
  default void accept(ChemicalElementCollector<?> collector, BigDecimal multiplier) {
    // The default hands over this element once. Implementations may override it to hand over
    // something else.
    collector.collect(this, multiplier);
  }
}
