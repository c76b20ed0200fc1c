/*
 * Builds two ElementalAnalysis results from the same input and answers every query from one of
 * them: one keeps isotopes apart, the other folds each isotope into its element. One of the
 * setMolecule overloads must run first, because it fills both results. For a molecule it also
 * keeps the molecule, which the per-fragment formulas need. Counts, masses and isotope output read
 * the isotopic result, while formula() and composition(int) read the plain one. The
 * dot-disconnected formulas analyse each fragment again, or use the whole formula when the input
 * was a formula string.
 */
package beldetia.core.calculations;

import beldetia.common.util.Pair;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.calculations.elemanal.ElementalAnalysis;
import com.beldetia.calculations.elemanal.ElementalAnalysisBuilder;
import com.beldetia.calculations.elemanal.elements.CachedPeriodicTable;
import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.tree.FormulaParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The older elemental analysis engine: counts the real atoms of a molecule (pseudo and query atoms are skipped) with
 * their implicit hydrogens, or reads a formula. {@link #formula()} and {@link #composition(int)} merge isotopes into
 * their elements; the isotope variants keep them apart.
 */
public class ElementalAnalysisCalc {

  /**
   * Shared by every ElementalAnalysisBuilder this class creates.
   */
  private final PeriodicTable periodicTable = new CachedPeriodicTable();
  /**
   * Null after a formula string was set; fragmentFormulas then has no fragments to split and uses
   * the whole formula.
   */
  private Molecule molecule;
  /**
   * The isotopic result keeps mass-numbered atoms as their own isotopes; plain maps them to their
   * elements.
   */
  private ElementalAnalysis isotopic;
  private ElementalAnalysis plain;

  /** A contracted superatom S-group stands for its atoms: the molecule is counted expanded. */
  public void setMolecule(Molecule mol) {
    // The expansion is applied to a clone rather than to the argument; without a contracted
    // superatom the argument is stored as it is.
    if (Arrays.stream(mol.getSgroupArray())
        .anyMatch(s -> s instanceof SuperatomSgroup && ((SuperatomSgroup) s).isContracted())) {
      mol = mol.clone();
      mol.expandSgroups();
    }
    molecule = mol;
    // Both results come from the same, possibly expanded, molecule, so they describe the same
    // atoms.
    isotopic = analyse(mol, true);
    plain = analyse(mol, false);
  }

  public void setMolecule(String formula) {
    // Clearing the molecule makes the fragment formulas treat this formula as a single fragment.
    molecule = null;
    ElementalAnalysisBuilder isotopes = new ElementalAnalysisBuilder(periodicTable);
    ElementalAnalysisBuilder elements = new ElementalAnalysisBuilder(periodicTable);
    for (Map.Entry<ChemicalElement, Integer> e : new FormulaParser(periodicTable).parse(formula)) {
      ChemicalElement el = e.getKey();
      isotopes.addElement(el, e.getValue());
      // In the plain builder an isotope entry is replaced by the element with the same atomic
      // number and charge, so the isotopes of one element merge into one entry there.
      elements.addElement(el instanceof Isotope ? periodicTable.getElement(el.atomicNumber(), el.charge()) : el,
          e.getValue());
    }
    isotopic = isotopes.build();
    plain = elements.build();
  }

  public int atomCount() {
    return isotopic.atomCount().intValue();
  }

  /**
   * Sums over every mass number of the element, since the isotopic result keeps each isotope as a
   * separate entry.
   */
  public int atomCount(int atno) {
    return isotopic.atomCount(atno).intValue();
  }

  /**
   * Mass number 0 selects the atoms that were given without one.
   */
  public int atomCount(int atno, int massno) {
    return isotopic.atomCount(atno, massno).intValue();
  }

  public double mass() {
    return isotopic.mass().doubleValue();
  }

  /**
   * The BigDecimal scale of the mass, i.e. its number of decimals, set by the least precise
   * non-whole atomic mass in ElementalAnalysis.sum.
   */
  public int massPrecision() {
    return isotopic.mass().scale();
  }

  public double exactMass() {
    return isotopic.exactMass().doubleValue();
  }

  public int exactMassPrecision() {
    return isotopic.exactMass().scale();
  }

  public String formula() {
    return plain.formula();
  }

  /** Atom counts are whole numbers here, so {@code digits} changes nothing. */
  public String formula(int digits) {
    return formula();
  }

  public String isotopeFormula(boolean symbolD) {
    // With symbolD, hydrogen isotopes 2 and 3 are written as D and T.
    return symbolD(isotopic.formula(), symbolD);
  }

  public String dotDisconnectedFormula() {
    // Fragment formulas are joined by dots in fragment order, and duplicates are kept.
    return String.join(".", fragmentFormulas(false));
  }

  public String dotDisconnectedFormulaWithGrouping() {
    Map<String, Integer> groups = new LinkedHashMap<>();
    // Counts identical fragment formulas in first-seen order: fragments C2H6O, H2O, H2O give
    // (C2H6O)1.(H2O)2, and a count of one is still written.
    fragmentFormulas(false).forEach(f -> groups.merge(f, 1, Integer::sum));
    return groups.entrySet().stream().map(e -> "(" + e.getKey() + ")" + e.getValue()).collect(Collectors.joining("."));
  }

  public String dotDisconnectedIsotopeFormula(boolean symbolD) {
    // The D/T replacement runs on the joined string, so it covers every fragment.
    return symbolD(String.join(".", fragmentFormulas(true)), symbolD);
  }

  public String composition(int precision) {
    return compositionString(plain, precision, false);
  }

  public String isotopeComposition(int precision) {
    // Defaults to writing D and T.
    return isotopeComposition(precision, true);
  }

  public String isotopeComposition(int precision, boolean symbolD) {
    return compositionString(isotopic, precision, symbolD);
  }

  /** Isotope peaks as (mass, abundance %) pairs; nominal masses unless {@code exactMass}. */
  public List<Pair<BigDecimal, BigDecimal>> calcIsotopeDistribution(boolean exactMass) {
    List<Pair<BigDecimal, BigDecimal>> peaks = new ArrayList<>();
    // Peaks keep the map's iteration order, which is ascending nominal mass.
    isotopic.isotopeDistribution(exactMass).forEach((mass, abundance) -> peaks.add(new Pair<>(mass, abundance)));
    return peaks;
  }

  private ElementalAnalysis analyse(Molecule mol, boolean isotopes) {
    ElementalAnalysisBuilder builder = new ElementalAnalysisBuilder(periodicTable);
    for (MolAtom atom : mol.atoms()) {
      int z = atom.getAtno();
      // Only non-pseudo atoms with an atomic number from 1 to the periodic system's element count
      // are counted; any other atom adds neither itself nor its implicit hydrogens.
      if (!atom.isPseudo() && z > 0 && z <= PeriodicSystem.getElementCount()) {
        // A mass number of 0 means no isotope label, so the element is used; the plain analysis
        // uses the element in every case.
        builder.addElement(isotopes && atom.getMassno() != 0
            ? periodicTable.getIsotope(z, atom.getMassno(), atom.getCharge())
            : periodicTable.getElement(z, atom.getCharge()));
        // Implicit hydrogens are added as neutral plain hydrogen, even in the isotopic analysis.
        builder.addElement(periodicTable.getElement(1, 0), atom.getImplicitHcount());
      }
    }
    return builder.build();
  }

  private List<String> fragmentFormulas(boolean isotopes) {
    if (molecule == null) {
      // For a formula-string input the whole formula is the only fragment.
      return List.of((isotopes ? isotopic : plain).formula());
    }
    List<String> formulas = new ArrayList<>();
    // Fragments are taken from a clone of the stored molecule, and each one is analysed on its
    // own.
    for (Molecule frag : molecule.clone().findFrags(Molecule.class, 0)) {
      formulas.add(analyse(frag, isotopes).formula());
    }
    return formulas;
  }

  private static String compositionString(ElementalAnalysis analysis, int precision, boolean symbolD) {
    List<String> parts = new ArrayList<>();
    for (Map.Entry<FormulaAtom, BigDecimal> e : analysis.composition().entrySet()) {
      // Rounds HALF_UP to the requested number of decimals: 52.1428 gives 52.14 at precision 2 and
      // 52.143 at precision 3.
      parts.add(symbolD(e.getKey().toString(), symbolD) + " ("
          + e.getValue().setScale(precision, RoundingMode.HALF_UP) + "%)");
    }
    return String.join(", ", parts);
  }

  private static String symbolD(String formula, boolean symbolD) {
    // A whole bracket [2H] becomes D; where 2H follows a bracket and is followed by a charge sign,
    // only the 2H is replaced, so [2H+] becomes [D+]; 3H becomes T by the same rules.
    return symbolD ? formula.replaceAll("\\[2H]|(?<=\\[)2H(?=[+-])", "D").replaceAll("\\[3H]|(?<=\\[)3H(?=[+-])", "T")
        : formula;
  }
}
