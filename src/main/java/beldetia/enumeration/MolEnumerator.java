/*
 * Adapts a molecule iterator to the Enumeration interface by passing each call straight to it, so
 * both share one position.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.Enumeration;
import java.util.Iterator;

/** Enumerates the structures a Markush query stands for. */
public class MolEnumerator implements Enumeration<Molecule> {

  private final Iterator<Molecule> structures;

  /**
   * Package-private, so only code in this package can create one.
   */
  MolEnumerator(Iterator<Molecule> structures) {
    this.structures = structures;
  }

  @Override
  public boolean hasMoreElements() {
    return structures.hasNext();
  }

  @Override
  public Molecule nextElement() {
    return structures.next();
  }
}
