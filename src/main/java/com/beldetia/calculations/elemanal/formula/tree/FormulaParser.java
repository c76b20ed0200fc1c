/*
 * Reads one formula text by recursive descent with a cursor. parse splits the text into
 * dot-separated parts, sequence reads groups, bracketed atoms and symbols, and each level
 * multiplies its entries by the count that follows. Entries are flattened into one list and never
 * merged, so an element can appear several times. Leftover text, a missing closing sign or an
 * empty group ends in InvalidFormulaException.
 */
package com.beldetia.calculations.elemanal.formula.tree;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

/**
 * Reads molecular formulas such as {@code C6H12O6}, {@code (CH3)3C[13C]D3}, {@code CuSO4.5H2O} or
 * {@code [Fe+3]2(SO4)3}: element symbols with counts, parenthesised groups with a count, bracketed atoms with an
 * optional mass number and charge, and dot-separated parts with an optional leading multiplier.
 */
public class FormulaParser {

  private final PeriodicTable table;
  /**
   * Cursor state shared by all helpers. parse resets it, so one instance reads one formula at a
   * time.
   */
  private String text;
  private int pos;

  public FormulaParser(PeriodicTable table) {
    this.table = table;
  }

  /** Returns the elements of the formula with their counts, in order of appearance. */
  public List<Entry<ChemicalElement, Integer>> parse(String formula) {
    text = formula.trim();
    pos = 0;
    List<Entry<ChemicalElement, Integer>> result = new ArrayList<>();
    do {
      // Each dot part may start with a multiplier: in CuSO4.5H2O the second part gives H 10 and O
      // 5.
      multiply(number(1), sequence(), result);
    } while (eat('.'));
    // Catches text no rule accepts, such as a stray ')' at top level.
    if (pos < text.length()) {
      throw invalid("unexpected '" + text.charAt(pos) + "'");
    }
    return result;
  }

  private List<Entry<ChemicalElement, Integer>> sequence() {
    List<Entry<ChemicalElement, Integer>> items = new ArrayList<>();
    while (pos < text.length()) {
      char c = text.charAt(pos);
      List<Entry<ChemicalElement, Integer>> item = new ArrayList<>();
      if (eat('(')) {
        // Groups recurse, so (CH3)3 yields C 3 and H 9 once the following count is applied.
        item = sequence();
        expect(')');
      } else if (eat('[')) {
        item.add(new SimpleImmutableEntry<>(bracketAtom(), 1));
        expect(']');
      } else if (Character.isUpperCase(c)) {
        item.add(new SimpleImmutableEntry<>(table.getElement(symbol(), 0), 1));
      } else {
        break;
      }
      multiply(number(1), item, items);
    }
    // An empty formula or an empty group such as () fails here.
    if (items.isEmpty()) {
      throw invalid("element expected");
    }
    return items;
  }

  private ChemicalElement bracketAtom() {
    int massNumber = number(0);
    String symbol = symbol();
    int charge = 0;
    // The sign is read before it is eaten, so repeated signs must match: Fe+++ gives +3, Fe+3
    // gives +3 through the number, and Cl- gives -1.
    char sign = pos < text.length() ? text.charAt(pos) : ' ';
    if (eat('+') || eat('-')) {
      int n = 1;
      while (eat(sign)) {
        n++;
      }
      charge = (sign == '+' ? 1 : -1) * (n > 1 ? n : number(1));
    }
    if (massNumber == 0) {
      return table.getElement(symbol, charge);
    }
    // Lookup failures for unknown isotopes become formula errors.
    try {
      return table.getIsotope(table.findAtomicNumber(symbol), massNumber, charge);
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      throw invalid("unknown isotope " + massNumber + symbol);
    }
  }

  /**
   * A symbol is one uppercase letter plus any following lowercase ones, so CO reads as C then O,
   * while Co is one symbol.
   */
  private String symbol() {
    int start = pos;
    if (pos < text.length() && Character.isUpperCase(text.charAt(pos))) {
      pos++;
      while (pos < text.length() && Character.isLowerCase(text.charAt(pos))) {
        pos++;
      }
    }
    if (start == pos) {
      throw invalid("element symbol expected");
    }
    return text.substring(start, pos);
  }

  private int number(int dflt) {
    int start = pos;
    while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
      pos++;
    }
    // Returns the default when no digit follows: 1 for counts, 0 for a missing mass number.
    return start == pos ? dflt : Integer.parseInt(text.substring(start, pos));
  }

  private boolean eat(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) {
    if (!eat(c)) {
      throw invalid("'" + c + "' expected");
    }
  }

  private InvalidFormulaException invalid(String message) {
    return new InvalidFormulaException(message + " at position " + pos + " in formula \"" + text + "\"");
  }

  private static void multiply(int n, List<Entry<ChemicalElement, Integer>> from,
      List<Entry<ChemicalElement, Integer>> to) {
    for (Entry<ChemicalElement, Integer> e : from) {
      to.add(new SimpleImmutableEntry<>(e.getKey(), e.getValue() * n));
    }
  }
}
