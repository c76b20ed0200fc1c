package com.beldetia.calculations.elemanal.elements.collectors;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;

import java.math.BigDecimal;

/** Visitor that gathers chemical elements with their multiplicities. */
public interface ChemicalElementCollector<T> {

  /**
   * Called once per occurrence, so the same element can arrive many times and must be summed.
   */
  void collect(ChemicalElement element, BigDecimal multiplier);

  T result();
}
