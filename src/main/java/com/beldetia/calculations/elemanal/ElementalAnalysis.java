/*
 * Stores atom counts keyed by formula atom in Hill order and derives from them atom totals,
 * average and monoisotopic masses, the formula string, mass percentages and an isotope pattern.
 * The constructor sorts once, so every later output follows that order. Masses go through sum,
 * which rounds to the precision of the least precise non-whole mass. The isotope pattern convolves
 * per-element isotope peaks one atom at a time, taking natural abundances from the periodic table.
 */
package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/** Atom counts of a formula or molecule, with the masses, formula and composition they give. */
public class ElementalAnalysis {

  /**
   * Insertion order is the Hill order set by the constructor.
   */
  private final Map<FormulaAtom, BigDecimal> counts = new LinkedHashMap<>();
  private final PeriodicTable periodicTable;

  ElementalAnalysis(Map<FormulaAtom, BigDecimal> atomCounts, PeriodicTable periodicTable) {
    this.periodicTable = periodicTable;
    // Hill order: when any atom is carbon, C comes first and H second, with the rest by symbol;
    // without carbon every atom, H included, goes by symbol, so H and Cl give Cl then H. Ties go
    // by mass number, then by charge.
    boolean carbon = atomCounts.keySet().stream().anyMatch(a -> a.element().atomicNumber() == 6);
    Comparator<FormulaAtom> hillOrder = Comparator.comparingInt((FormulaAtom a) -> hillRank(a, carbon))
        .thenComparing(a -> a.element().chemicalSymbol()).thenComparingInt(FormulaAtom::massNumber)
        .thenComparingInt(a -> a.element().charge());
    atomCounts.entrySet().stream().sorted(Map.Entry.comparingByKey(hillOrder))
        .forEach(e -> counts.put(e.getKey(), e.getValue()));
  }

  private static int hillRank(FormulaAtom a, boolean carbon) {
    int z = a.element().atomicNumber();
    return !carbon ? 2 : z == 6 ? 0 : z == 1 ? 1 : 2;
  }

  public BigDecimal atomCount() {
    return counts.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  public BigDecimal atomCount(int atomicNumber) {
    return counts.entrySet().stream().filter(e -> e.getKey().element().atomicNumber() == atomicNumber)
        .map(Map.Entry::getValue).reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /** Count of atoms with the given mass number; 0 counts atoms without one. */
  public BigDecimal atomCount(int atomicNumber, int massNumber) {
    return counts.entrySet().stream().filter(e -> e.getKey().element().atomicNumber() == atomicNumber
        && e.getKey().massNumber() == massNumber).map(Map.Entry::getValue).reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /** Average molecular mass, given to the precision of the least precise (not whole) atomic mass. */
  public BigDecimal mass() {
    return sum(a -> a.element().mass());
  }

  /** Monoisotopic mass: most abundant isotopes where no mass number is given. */
  public BigDecimal exactMass() {
    return sum(this::exactMass);
  }

  public String formula() {
    StringBuilder sb = new StringBuilder();
    // A count of exactly one is left out; toPlainString avoids exponent notation, so a count of
    // 1E+1 prints as 10.
    counts.forEach((atom, n) -> sb.append(atom).append(n.compareTo(BigDecimal.ONE) == 0 ? "" : n.toPlainString()));
    return sb.toString();
  }

  /** Mass percent of each atom kind, in formula order. */
  public Map<FormulaAtom, BigDecimal> composition() {
    // The total is the rounded average mass, so the percentages sum to about 100 rather than
    // exactly; with no atoms the loop adds nothing and never divides.
    BigDecimal total = sum(a -> a.element().mass());
    Map<FormulaAtom, BigDecimal> result = new LinkedHashMap<>();
    counts.forEach((atom, n) -> result.put(atom, atom.element().mass().multiply(n)
        .multiply(BigDecimal.valueOf(100)).divide(total, MathContext.DECIMAL64)));
    return result;
  }

  /** Peaks of the isotope pattern, mass to abundance in percent, one peak per nominal mass. */
  public Map<BigDecimal, BigDecimal> isotopeDistribution() {
    return isotopeDistribution(true);
  }

  /** As {@link #isotopeDistribution()}, the peaks keyed by their nominal masses unless {@code exactMass}. */
  public Map<BigDecimal, BigDecimal> isotopeDistribution(boolean exactMass) {
    TreeMap<Integer, double[]> dist = new TreeMap<>(); // nominal mass -> {probability, probability * mass}
    // The pattern starts as a single peak of probability 1 at mass 0, and each atom then convolves
    // it with its element's isotope peaks.
    dist.put(0, new double[] {1, 0});
    for (Map.Entry<FormulaAtom, BigDecimal> e : counts.entrySet()) {
      List<double[]> peaks = peaks(e.getKey().element()); // {nominal mass, probability, mass}
      // Counts are read with intValue, and each atom is one convolution step.
      for (int i = 0; i < e.getValue().intValue(); i++) {
        TreeMap<Integer, double[]> next = new TreeMap<>();
        dist.forEach((k, v) -> {
          for (double[] p : peaks) {
            // Two atoms of an element with peaks 35 (0.75) and 37 (0.25) give 70: 0.5625, 72:
            // 0.375, 74: 0.0625.
            double[] t = next.computeIfAbsent(k + (int) p[0], x -> new double[2]);
            t[0] += v[0] * p[1];
            // t[1] accumulates probability times total mass, so dividing it by t[0] later gives
            // the abundance-weighted mean mass of the peak.
            t[1] += (v[1] + v[0] * p[2]) * p[1];
          }
        });
        // Dropping peaks below 1e-12 keeps the map small for large molecules.
        next.values().removeIf(v -> v[0] < 1e-12);
        dist = next;
      }
    }
    // Exact peak masses get the same number of decimals as exactMass().
    int scale = exactMass().scale();
    Map<BigDecimal, BigDecimal> result = new LinkedHashMap<>();
    dist.forEach((nominal, v) -> {
      BigDecimal abundance = BigDecimal.valueOf(v[0] * 100).setScale(6, RoundingMode.HALF_UP);
      // Peaks that round to 0.000000 % are left out.
      if (abundance.signum() > 0) {
        result.put(exactMass ? BigDecimal.valueOf(v[1] / v[0]).setScale(scale, RoundingMode.HALF_UP) : BigDecimal.valueOf(nominal), abundance);
      }
    });
    return result;
  }

  private List<double[]> peaks(ChemicalElement element) {
    List<double[]> peaks = new ArrayList<>();
    // A labelled isotope contributes a single peak with probability 1.
    if (element instanceof Isotope) {
      peaks.add(new double[] {((Isotope) element).massNumber(), 1, element.mass().doubleValue()});
      return peaks;
    }
    double total = 0;
    for (Isotope i : periodicTable.isotopes(element)) {
      if (i.abundance().signum() > 0) {
        peaks.add(new double[] {i.massNumber(), i.abundance().doubleValue(), i.mass().doubleValue()});
        total += i.abundance().doubleValue();
      }
    }
    for (double[] p : peaks) {
      // Normalises the abundances into probabilities that sum to 1.
      p[1] /= total;
    }
    // An element with no natural isotopes gets one peak at its rounded average mass.
    if (peaks.isEmpty()) {
      double mass = element.mass().doubleValue();
      peaks.add(new double[] {Math.round(mass), 1, mass});
    }
    return peaks;
  }

  private BigDecimal exactMass(FormulaAtom atom) {
    ChemicalElement element = atom.element();
    if (element instanceof Isotope) {
      return element.mass();
    }
    // Uses the mass of the most abundant isotope, and falls back to the average mass when no
    // isotope has a positive abundance.
    return periodicTable.isotopes(element).stream().filter(i -> i.abundance().signum() > 0)
        .max(Comparator.comparing(Isotope::abundance)).map(Isotope::mass).orElse(element.mass());
  }

  private BigDecimal sum(Function<FormulaAtom, BigDecimal> massOf) {
    BigDecimal sum = BigDecimal.ZERO;
    int scale = Integer.MAX_VALUE;
    for (Map.Entry<FormulaAtom, BigDecimal> e : counts.entrySet()) {
      BigDecimal mass = massOf.apply(e.getKey());
      sum = sum.add(mass.multiply(e.getValue()));
      // stripTrailingZeros makes a mass such as 12.000 count as whole.
      if (mass.stripTrailingZeros().scale() > 0) { // whole masses (12C) are exact
        scale = Math.min(scale, mass.scale());
      }
    }
    // With masses 12.011 and 1.008 (3 decimals) plus 35.45 (2 decimals), the sum is rounded to 2
    // decimals; only whole masses leave the sum unrounded.
    return scale == Integer.MAX_VALUE ? sum : sum.setScale(scale, RoundingMode.HALF_UP);
  }
}
