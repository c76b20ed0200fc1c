/*
 * Builds the text of the mapping/index label from the two visibility checks: the atom map number,
 * the index label, both joined, or an empty string.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.MolAtom;

/**
 * Provides label for mapping and/or index
 */
public class IndexAndMapLabelProvider {

   /**
    * Placed between the map number and the index label when both are shown.
    */
   private static final String SEPARATOR = ";";

   private final AtomMappingStateChecker mapStateChecker;
   private final AtomIndexStateChecker indexStateChecker;
   private final IndexLabelProvider indexLabelProvider;

   public IndexAndMapLabelProvider(AtomMappingStateChecker mapStateChecker, AtomIndexStateChecker indexStateChecker, IndexLabelProvider indexLabelProvider) {
      this.mapStateChecker = mapStateChecker;
      this.indexStateChecker = indexStateChecker;
      this.indexLabelProvider = indexLabelProvider;
   }

   /**
    * Map 5 with index label "3" gives "5;3", map alone gives "5", index alone gives "3", and
    * neither gives "". The index provider is called only when the index is visible.
    */
   public String getLabelFor(MolAtom atom) {
      String label = "";
      boolean mapIsVisible = mapStateChecker.isVisibleFor(atom);
      boolean indexIsVisible = indexStateChecker.isVisibleFor(atom);

      if (mapIsVisible && indexIsVisible) {
         String mapLabel = String.valueOf(atom.getAtomMap());
         String indexLabel = indexLabelProvider.getLabel();
         label = mapLabel + SEPARATOR + indexLabel;
      } else if (mapIsVisible) {
         label = String.valueOf(atom.getAtomMap());
      } else if (indexIsVisible) {
         label = indexLabelProvider.getLabel();
      }

      return label;
   }

}
