/*
 * Produces an atom's index label, either as a plain position in the molecule graph or as an IUPAC
 * locant from the first IUPACNumberingIFace implementation found by MarvinServiceLoader. The
 * numbering type and the zero- or one-based offset come from MolPainterCommon once, in the
 * constructor. getLabel recomputes the IUPAC numbering on every call when that mode is on. Any
 * failure on that path yields an empty label rather than an exception.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.io.IUPACNumberingIFace;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.spi.MarvinServiceLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.List;

public class IndexLabelProvider {

   /**
    * Compared with common.getAtomNumberingType(); only this value selects IUPAC numbering.
    */
   private static final int ATOM_NUMBERING_IUPAC = 2;
   private static final String EMPTY_TEXT = "";

   private final MoleculeGraph moleculeGraph;
   private final MolAtom atom;
   private final MolPainterCommon common;
   /**
    * Read once in the constructor; the plain-numbering path of getLabel uses this stored value,
    * while the IUPAC path looks the index up again.
    */
   private final int index;
   private final boolean isIUPACNumbering;
   /**
    * The constructor always replaces this initial value with the result of getIndexOffset.
    */
   private int indexOffset = 1;

   /**
    * Loaded once for the class and shared by all instances; an empty list means IUPAC labels come
    * out empty.
    */
   private static final List<IUPACNumberingIFace> IUPACNumberingService = MarvinServiceLoader.loadService(IUPACNumberingIFace.class, false);
   //IUPAC numbering of the molecule
   private String[] IUPACIndices = null;

   public IndexLabelProvider(MoleculeGraph moleculeGraph, MolAtom atom, MolPainterCommon common) {
      this.moleculeGraph = moleculeGraph;
      this.atom = atom;
      this.index = moleculeGraph.indexOf(atom);
      this.common = common;
      this.isIUPACNumbering = getAtomNumberingType() == ATOM_NUMBERING_IUPAC;
      this.indexOffset = getIndexOffset();
   }

   /**
    * In plain mode, graph index 4 gives "5", or "4" with zero-based indexing. In IUPAC mode, a
    * null array, an empty array or an index out of range is caught and gives "".
    */
   public String getLabel() {
      calculateIUPACNumbersIfNecessary();
      if (isIUPACNumbering) {
         try {
            int atomIndex = moleculeGraph.indexOf(atom);
            return IUPACIndices[atomIndex];
         } catch (Exception e) {
            return EMPTY_TEXT;
         }
      }
      int visibleIndex = index + indexOffset;
      return String.valueOf(visibleIndex);
   }

   private void calculateIUPACNumbersIfNecessary() {

      if (isIUPACNumbering) {
         try {
            // A Molecule is numbered directly. A SelectionMolecule is cloned and its atoms and
            // bonds are copied into a new Molecule first. Any other graph type leaves the array as
            // it was.
            if (moleculeGraph instanceof Molecule) {
               IUPACIndices = computeIUPACNumbering((Molecule) moleculeGraph);
            } else if (moleculeGraph instanceof SelectionMolecule) {
               Molecule molecule = new Molecule();
               MoleculeGraph clonedMolecule = moleculeGraph.clone();
               for (MolAtom atom : clonedMolecule.getAtomArray()) {
                  molecule.add(atom);
               }
               for (MolBond bond : clonedMolecule.getBondArray()) {
                  molecule.add(bond);
               }
               IUPACIndices = computeIUPACNumbering(molecule);
            }
         } catch (Exception e) {
            //do nothing
         }
      }
   }

   /**
    * Returns an empty array when no implementation is available, which getLabel then turns into
    * "".
    */
   private String[] computeIUPACNumbering(Molecule m) {
      IUPACNumberingIFace iupacNumberer = getIUPACNumberingImp();
      if (null != iupacNumberer) {
         return iupacNumberer.numberMolecule(m);
      }
      return new String[0];
   }

   /**
    * Finds a IUPACNumberingIFace implementation.
    *
    * @return the IUPACNumberingIFace implementation.
    */
   private IUPACNumberingIFace getIUPACNumberingImp() {
      // Only the first implementation found is used; any others are ignored.
      if (IUPACNumberingService.size() > 0) {
         return IUPACNumberingService.get(0);
      }
      return null;
   }

   private boolean isZeroBasedAtomIndexingEnabled() {
      return common.isZeroBasedAtomIndexingEnabled();
   }

   private int getAtomNumberingType() {
      return common.getAtomNumberingType();
   }

   /**
    * Zero-based indexing gives offset 0; otherwise labels start at 1.
    */
   private int getIndexOffset() {
      if (isZeroBasedAtomIndexingEnabled()) {
         return 0;
      }
      return 1;
   }
}
