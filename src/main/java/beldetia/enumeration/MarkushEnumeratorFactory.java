package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Creates enumerators of the structures an R-group query stands for: each R-group takes each of its members in
 * turn (every occurrence of an R-group the same member). A molecule without R-groups gives itself.
 */
public class MarkushEnumeratorFactory {

  /** Guards against R-groups that contain themselves. */
  private static final int MAX_REPLACEMENTS = 1000;

  /** @param flags enumeration options; the enumeration here has none. */
  public MarkushEnumeratorFactory(int flags) {
  }

  public MolEnumerator createEnumerator(Molecule mol) {
    if (!(mol instanceof RgMolecule)) {
      // A clone is handed out, not the caller's molecule.
      return new MolEnumerator(List.of(mol.clone()).iterator());
    }
    RgMolecule rg = (RgMolecule) mol;
    return new MolEnumerator(new Iterator<Molecule>() {
      // Holds one member index per R-group; all start at 0, which is the first structure.
      private final int[] choice = new int[rg.getRgroupCount()];
      private boolean more = true;

      @Override
      public boolean hasNext() {
        return more;
      }

      @Override
      public Molecule next() {
        if (!more) {
          throw new NoSuchElementException();
        }
        Molecule m = structure(rg, choice);
        int i = 0;
        // Counts like an odometer with R-group 0 fastest, so member counts of 2 and 3 give 6
        // structures.
        while (i < choice.length && ++choice[i] >= rg.getRgroupMemberCount(i)) {
          choice[i++] = 0;
        }
        // Ends once the carry runs past the last R-group; with no R-groups exactly one structure
        // is given.
        more = i < choice.length;
        return m;
      }
    });
  }

  /** The root with each R atom replaced by the chosen member, bond k of the R atom going to attachment point k+1. */
  private static Molecule structure(RgMolecule rg, int[] choice) {
    Molecule result = rg.getRoot().clone();
    // Each pass replaces one R atom, and R atoms a member brings are replaced in later passes.
    for (int n = 0; n < MAX_REPLACEMENTS; n++) {
      MolAtom r = null;
      for (MolAtom a : result.atoms()) {
        int i = a.getAtno() == MolAtom.RGROUP ? rg.findRgroupIndex(a.getRgroup()) : -1;
        // R atoms of a group with no members stay in the result.
        if (i >= 0 && rg.getRgroupMemberCount(i) > 0) {
          r = a;
          break;
        }
      }
      if (r == null) {
        break;
      }
      int i = rg.findRgroupIndex(r.getRgroup());
      // Every occurrence of R-group i gets the same member, choice[i].
      Molecule member = rg.getRgroupMember(i, choice[i]).clone();
      // The R atom's bonds and the member atoms are taken before the R atom is removed.
      MolBond[] bonds = r.getBondArray();
      MolAtom[] memberAtoms = member.getAtomArray();
      result.removeAtom(r);
      result.fuse(member);
      for (int k = 0; k < bonds.length; k++) {
        for (MolAtom a : memberAtoms) {
          // Attach bit k marks the atom for attachment point k+1; the first atom with that bit
          // takes the bond.
          if ((a.getAttach() & (1 << k)) != 0) {
            result.add(new MolBond(bonds[k].getOtherAtom(r), a, bonds[k].getType()));
            break;
          }
        }
      }
      // The marks are cleared so the final structure carries none.
      for (MolAtom a : memberAtoms) {
        a.setAttach(0);
      }
    }
    return result;
  }
}
