/*
 * Answers elemental-analysis queries from one of two sources: the older ElementalAnalysisCalc, or
 * a newer ElementalAnalysis whose pseudo atoms are read as formulas. Each query method uses the
 * newer analysis when one is present and otherwise delegates to the legacy calculation. The
 * setMolecule overloads decide which path is live, so one must be called before any query, and
 * each call replaces the earlier choice. If building the newer analysis throws
 * InvalidFormulaException, the molecule goes to the legacy calculation instead.
 */
package com.beldetia.calculations.elemanal;

import beldetia.common.util.Pair;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.calculations.elemanal.elements.CachedPeriodicTable;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LegacyElementalAnalysisWrapper {

  /**
   * Set only on the newer path; the fragment-formula methods reanalyse it and read it only while
   * elemAnal is present.
   */
  private Molecule                      inputMolecule;
  private final ElementalAnalysisCalc   legacyCalculation = new ElementalAnalysisCalc();
  /**
   * Absent means every query is answered by legacyCalculation.
   */
  private Optional<ElementalAnalysis>   elemAnal = Optional.absent();

  public void setMolecule(Molecule mol, boolean formulafrompseudo) {
    if (formulafrompseudo) {
      try {
        // The analysis runs on a clone, and the same clone is kept in inputMolecule for the
        // fragment methods.
        inputMolecule = mol.clone();
        elemAnal = Optional.of(elementalAnalysis(inputMolecule));
        // On success the legacy calculation is given an empty molecule, so it holds no earlier
        // structure.
        legacyCalculation.setMolecule(new Molecule());
      } catch (InvalidFormulaException ife) {
        // The fallback uses the caller's original molecule, not the clone.
        legacyCalculation.setMolecule(mol);
        elemAnal = Optional.absent();
      }
    } else {
      legacyCalculation.setMolecule(mol);
      elemAnal = Optional.absent();
    }
  }

  public void setMolecule(String formula) {
    legacyCalculation.setMolecule(formula);
    elemAnal = Optional.absent();
  }

  public int atomCount() {
    if (elemAnal.isPresent()) {
      return elemAnal.get().atomCount().intValue();
    } else {
      return legacyCalculation.atomCount();
    }
  }

  public int atomCount(int z) {
    if (elemAnal.isPresent()) {
      return elemAnal.get().atomCount(z).intValue();
    } else {
      return legacyCalculation.atomCount(z);
    }
  }

  public int atomCount(int z, int m) {
    if (elemAnal.isPresent()) {
      return elemAnal.get().atomCount(z, m).intValue();
    } else {
      return legacyCalculation.atomCount(z, m);
    }
  }

  public double mass() {
    if (elemAnal.isPresent()) {
      return elemAnal.get().mass().doubleValue();
    } else {
      return legacyCalculation.mass();
    }
  }

  /**
   * Precision is the BigDecimal scale of the mass; for example, 180.156 gives 3.
   */
  public int massPrecision() {
    if (elemAnal.isPresent()) {
      return elemAnal.get().mass().scale();
    } else {
      return legacyCalculation.massPrecision();
    }
  }

  public double exactMass() {
    if (elemAnal.isPresent()) {
      return elemAnal.get().exactMass().doubleValue();
    } else {
      return legacyCalculation.exactMass();
    }
  }

  public int exactMassPrecision() {
    if (elemAnal.isPresent()) {
      return elemAnal.get().exactMass().scale();
    } else {
      return legacyCalculation.exactMassPrecision();
    }
  }

  public String formula() {
    if (elemAnal.isPresent()) {
      return elemAnal.get().formula();
    } else {
      return legacyCalculation.formula();
    }
  }

  public String formula(int digits) {
    if (elemAnal.isPresent()) {
      return elemAnal.get().formula();
    } else {
      return legacyCalculation.formula(digits);
    }
  }

  public String isotopeFormula() {
    return isotopeFormula(true);
  }

  public String isotopeFormula(boolean symbolD) {
    if (elemAnal.isPresent()) {
      return symbolD ? replaceHydrogenIsotopesToDT(elemAnal.get().formula()) : elemAnal.get().formula();
    } else {
      return legacyCalculation.isotopeFormula(symbolD);
    }
  }

  /**
   * Each fragment is analysed on its own and the results are joined with '.'; for example, two
   * fragments give "C2H6O.H2O".
   */
  public String dotDisconnectedFormula() {
    if (elemAnal.isPresent()) {
      return Joiner.on('.').join(fragmentFormulas(inputMolecule));
    } else {
      return legacyCalculation.dotDisconnectedFormula();
    }
  }

  /**
   * ImmutableMultiset counts equal fragment formulas and keeps the order in which they first
   * appear. Each becomes "(formula)count", with a count of 1 still written. Example: [H2O, NaCl,
   * H2O] gives "(H2O)2.(NaCl)1".
   */
  public String dotDisconnectedFormulaWithGrouping() {
    if (elemAnal.isPresent()) {
      final Iterable<String> groupedFragmentFormulas = Iterables.transform(
          ImmutableMultiset.copyOf(fragmentFormulas(inputMolecule)).entrySet(),
          new Function<Multiset.Entry<String>, String>() {
            @Override
            public String apply(final Multiset.Entry<String> input) {
              return "(" + input.getElement() + ")" + input.getCount();
            }
          });
      return Joiner.on('.').join(groupedFragmentFormulas);
    } else {
      return legacyCalculation.dotDisconnectedFormulaWithGrouping();
    }
  }

  public String dotDisconnectedIsotopeFormula() {
    return dotDisconnectedIsotopeFormula(true);
  }

  public String dotDisconnectedIsotopeFormula(boolean symbolD) {
    if (elemAnal.isPresent()) {
      return symbolD ? replaceHydrogenIsotopesToDT(Joiner.on('.').join(fragmentFormulas(inputMolecule))) : Joiner.on(
          '.').join(fragmentFormulas(inputMolecule));
    } else {
      return legacyCalculation.dotDisconnectedIsotopeFormula(symbolD);
    }
  }

  public String composition(int precision) {
    if (elemAnal.isPresent()) {
      return compositionMapToString(elemAnal.get().composition(), precision);
    } else {
      return legacyCalculation.composition(precision);
    }
  }

  public String isotopeComposition(int precision) {
    if (elemAnal.isPresent()) {
      return compositionMapToString(elemAnal.get().composition(), precision);
    } else {
      return legacyCalculation.isotopeComposition(precision);
    }
  }

  public String isotopeComposition(int precision, boolean symbolD) {
    if (elemAnal.isPresent()) {
      return compositionMapToString(elemAnal.get().composition(), precision);
    } else {
      return legacyCalculation.isotopeComposition(precision, symbolD);
    }
  }

  /**
   * List order follows the iteration order of the map returned by isotopeDistribution().
   */
  public List<beldetia.common.util.Pair<BigDecimal, BigDecimal>> calcIsotopeDistribution(final boolean exactMass) {
    if (elemAnal.isPresent()) {
      Map<BigDecimal, BigDecimal> isotopeDistr = elemAnal.get().isotopeDistribution();
      List<beldetia.common.util.Pair<BigDecimal, BigDecimal>> list = Lists.newArrayList();
      for (Map.Entry<BigDecimal, BigDecimal> entry : isotopeDistr.entrySet()) {
        list.add(new Pair(entry.getKey(), entry.getValue()));
      }
      return list;
    } else {
      return legacyCalculation.calcIsotopeDistribution(exactMass);
    }
  }

  /**
   * Each entry becomes "atom (percent%)", rounded HALF_UP to the given scale and joined with ", ";
   * for example, 40.0021 at scale 2 gives "C (40.00%)".
   */
  private static String compositionMapToString(final Map<FormulaAtom, BigDecimal> composition, final int scale) {
    final Iterable<String> strings = Iterables.transform(composition.entrySet(),
        new Function<Map.Entry<FormulaAtom, BigDecimal>, String>() {
          @Override
          public String apply(final Map.Entry<FormulaAtom, BigDecimal> input) {
            return input.getKey().toString() + " (" + input.getValue().setScale(scale, RoundingMode.HALF_UP) + "%)";
          }
        });
    return Joiner.on(", ").join(strings);
  }

  /**
   * Only the first enumerated molecule is analysed, after its Sgroups are ungrouped. A pseudo atom
   * adds its alias string parsed as a formula, which is where InvalidFormulaException can arise.
   * Any other atom adds its element, or its isotope when the mass number is nonzero, with its
   * charge, plus its implicit hydrogens as neutral element 1.
   */
  private static ElementalAnalysis elementalAnalysis(final Molecule mol) {
    MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(2048);
    MolEnumerator enumerator = factory.createEnumerator(mol);
    final Molecule input = enumerator.nextElement();
    input.ungroupSgroups();

    final PeriodicTable periodicTable = new CachedPeriodicTable();
    final ElementalAnalysisBuilder builder = new ElementalAnalysisBuilder(periodicTable);
    for (final MolAtom atom : input.atoms()) {
      if (atom.isPseudo()) {
        builder.addFormula(atom.getAliasstr());
      } else {
        builder.addElement(atom.getMassno() == 0 ? periodicTable.getElement(atom.getAtno(), atom.getCharge())
            : periodicTable.getIsotope(atom.getAtno(), atom.getMassno(), atom.getCharge()));
        builder.addElement(periodicTable.getElement(1, 0), atom.getImplicitHcount());
      }
    }
    return builder.build();
  }

  private static List<String> fragmentFormulas(final Molecule mol) {
    // Lists.transform returns a lazy view, so the fragments are reanalysed each time the list is
    // iterated.
    final Molecule[] fragments = (Molecule[]) mol.clone().findFrags(Molecule.class, 0);
    return Lists.transform(Arrays.asList(fragments), new Function<Molecule, String>() {
      @Override
      public String apply(final Molecule input) {
        return elementalAnalysis(input).formula();
      }
    });
  }

  /**
   * Replaces the deuterium/tritium isotope symbols 2H with D and 3H with T.
   *
   * @param formula formula
   * @return replaced formula
   */
  private static String replaceHydrogenIsotopesToDT(String formula) {
    // A bracketed "[2H]" becomes "D" with its brackets removed, while a "2H" directly after "["
    // and before a sign keeps its brackets, so "[2H+]" gives "[D+]"; 3H becomes T by the same
    // rules.
    return formula.replaceAll("\\[2H\\]|(?<=\\[)2H(?=[+-])", "D").replaceAll("\\[3H\\]|(?<=\\[)3H(?=[+-])", "T");
  }

}
