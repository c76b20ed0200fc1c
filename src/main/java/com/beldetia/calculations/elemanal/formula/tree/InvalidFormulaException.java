/*
 * Unchecked error for unreadable formulas. The parser's message gives the position and the text.
 */
package com.beldetia.calculations.elemanal.formula.tree;

public class InvalidFormulaException extends RuntimeException {

  public InvalidFormulaException(String message) {
    super(message);
  }
}
