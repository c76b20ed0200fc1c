/*
 * Builds the per-atom context used to paint atom map and index labels. The context holds the label
 * text, the atom's screen position, font bounds, whether implicit hydrogens show, and the
 * screen-space areas of the molecule's smallest rings. Ring areas are kept in a static cache that
 * all instances share, keyed by the molecule graph and its ring arrays, and the cache is read only
 * while the mouse is pressed or the hover state is unchanged. Everything is gathered into a
 * DefaultAtomMappingPainterContextBuilder, which rejects null inputs.
 */
package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AtomLabelArea;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexAndMapLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.swing.CalculationPromoter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtomMappingPainterContextDerivator {

    /**
     * Bounded to 1000 entries. Keys compare the graph with equals and the ring arrays element by
     * element, so a freshly computed but equal SSSR still hits.
     */
    private final static Cache<ObjectGroup, List<Area>> cached = CacheBuilder.newBuilder().maximumSize(1000).build();
    private final MolPainterCommon common;
    /**
     * Handed to every context as its label sanitizer; this is a different thing from the Area
     * parameter of derive that has the same name.
     */
    private final AtomLabelArea atomLabelArea;
    private final MolPainterTransformations transformations;


    public AtomMappingPainterContextDerivator(GlobalPainterContext globalPainterContext) {
        this.common = globalPainterContext.getCommon();
        this.transformations = globalPainterContext.getTransformations();
        this.atomLabelArea = new AtomLabelArea();
    }

    /**
     * Inside this method, atomLabelArea names the Area parameter, which becomes the context's
     * label area, while this.atomLabelArea is the sanitizer.
     */
    public AtomMappingPainterContext derive(FontSettings fontSettings, MoleculeGraph moleculeGraph, MolAtom atom, Area atomLabelArea) {

        IndexLabelProvider indexLabelProvider = new IndexLabelProvider(moleculeGraph, atom, common);

        AtomMappingStateChecker mapStateChecker = new AtomMappingStateChecker(common.isAtomMappingVisible());
        AtomIndexStateChecker indexStateChecker = new AtomIndexStateChecker(common.getAtomNumberingType());

        IndexAndMapLabelProvider indexAndMapLabelProvider = new IndexAndMapLabelProvider(mapStateChecker, indexStateChecker, indexLabelProvider);
        String label = indexAndMapLabelProvider.getLabelFor(atom);
        // The key is built before the lookup so that the same key serves both for reading and for
        // storing.
        ObjectGroup objectGroup = new ObjectGroup(atom.getParent(), atom.getParent().getSSSR());

        List<Area> areasForRingSet = null;

        // cached ring areas are reused while the mouse is pressed or the hover state has not changed
        if (CalculationPromoter.isMousePressing() || !CalculationPromoter.isHoverChanged()) {
            // When neither condition holds, the lookup is skipped, and the areas are rebuilt and
            // stored again, replacing any older entry.
            areasForRingSet = cached.getIfPresent(objectGroup);
        }

        //no cached value
        if (areasForRingSet == null) {
            MoleculeGraph parent = atom.getParent();
            int[][] sssr = parent.getSSSR();
            // Built in screen coordinates with the current transformation; the key holds no
            // transformation, so a later hit returns these same areas.
            areasForRingSet = getAreasForRingSet(parent, sssr);

            cached.put(objectGroup, areasForRingSet);

        }



        boolean shouldShowImplicitHydrogen = shouldShowImplicitHydrogen(atom);

        DPoint3 screenCoordinate = new DPoint3(atom.getLocation());

        // The return value is not used; screenCoordinate is what the context receives as the atom
        // location.
        transformations.transform(screenCoordinate);

        // Bounds of the bare element symbol in the small font, passed on as labelWithoutHBounds,
        // which the context hands to the sanitizer when implicit hydrogens are shown.
        Rectangle2D withoutHBounds = fontSettings.getBounds(atom.getSymbol(), FontType.Small);


        DefaultAtomMappingPainterContextBuilder context = DefaultAtomMappingPainterContext.builder();

        context.setAtomIndexStateChecker(indexStateChecker);
        context.setAtomMappingStateChecker(mapStateChecker);
        context.setAtomLabelArea(atomLabelArea);
        context.setRingAreas(areasForRingSet);
        context.setFont(fontSettings.getSmallFont());
        context.setLabel(label);
        context.setAtomLocation(screenCoordinate);
        context.setScale(transformations.getTransformScale());
        context.setTransformMatrix(transformations.getTransformMatrix());
        context.setShouldShowImplicitHydrogen(shouldShowImplicitHydrogen);
        context.setLabelWithoutHBounds(withoutHBounds);
        context.setAtomLabelSanitizer(this.atomLabelArea);
        context.setBoldBondWidth(common.getBoldBondWidth());
        // Measured on the map/index label, not on the atom symbol used for withoutHBounds.
        context.setLabelBounds(fontSettings.getBounds(label, FontType.Small));
        context.setTransformations(transformations);


        return context.createDefaultAtomMappingPainterContext();
    }


    /**
     * Decides by the implicit-H mode that common reports. A nitrogen with two implicit H gives
     * true under "hetero". A terminal carbon with three implicit H gives false under "hetero" but
     * true under "heteroterm". "all" gives true even with no implicit H, and "off" or any unknown
     * value gives false.
     */
    private boolean shouldShowImplicitHydrogen(MolAtom atom) {
        boolean shouldShowImplicitHydrogen = false;
        boolean atomHasAtLeastOneImplicitHydrogen = atom.getImplicitHcount() > 0;
        boolean isHetero = isHetero(atom);
        String implicitH = common.getImplicitH();
        if ("off".equals(implicitH)) {
            shouldShowImplicitHydrogen = false;
        } else if ("hetero".equals(implicitH)) {
            shouldShowImplicitHydrogen = atomHasAtLeastOneImplicitHydrogen && isHetero;
        } else if ("heteroterm".equals(implicitH)) {
            boolean isHeteroOrIsTerminalAtom = isHetero || atom.isTerminalAtom();
            shouldShowImplicitHydrogen = atomHasAtLeastOneImplicitHydrogen && isHeteroOrIsTerminalAtom;
        } else if ("all".equals(implicitH)) {
            shouldShowImplicitHydrogen = true;
        }
        return shouldShowImplicitHydrogen;
    }

    /**
     * Case-insensitive, and anything other than C or H counts as hetero: "Cl" becomes "cl" and is
     * hetero, while "c" and "H" are not.
     */
    private boolean isHetero(MolAtom atom) {
        String atomSymbol = atom.getSymbol().toLowerCase();
        boolean isNotCarbon = !"c".equals(atomSymbol);
        boolean isNotHydrogen = !"h".equals(atomSymbol);
        return isNotCarbon && isNotHydrogen;
    }

    /**
     * Builds one Area per ring. The first atom starts the path with moveTo and each later atom
     * adds a lineTo, and Area closes the open outline back to the start. For ring {0,1,2} the path
     * runs from atom 0 to 1 to 2, and the area is that triangle. An empty ring gives an empty
     * Area, and an empty ring set gives an empty list.
     */
    private List<Area> getAreasForRingSet(MoleculeGraph moleculeGraph, int[][] ringSet) {
        List<Area> areas = new ArrayList<>();
        //precalculate
        for (int[] ring : ringSet) {
            Path2D path = new GeneralPath();
            for (int atomIdx : ring) {
                DPoint3 graphicalLocation = new DPoint3(moleculeGraph.getAtom(atomIdx).getLocation());

                Point2D transformedLocation = transformations.transform(graphicalLocation);

                // getCurrentPoint is null only before the first point is added, which tells the
                // first atom apart from the rest.
                if (path.getCurrentPoint() != null) {
                    path.lineTo(transformedLocation.getX(), transformedLocation.getY());
                } else {
                    path.moveTo(transformedLocation.getX(), transformedLocation.getY());
                }
            }

            areas.add(new Area(path));
        }
        return areas;
    }

    /**
     * Cache key for the ring areas. As an inner class it also holds a reference to the derivator
     * that made it, which equals and hashCode ignore.
     */
    private class ObjectGroup {
        private final MoleculeGraph moleculeGraph;
        private final int[][] sssr;

        ObjectGroup(MoleculeGraph moleculeGraph, int[][] sssr) {
            this.moleculeGraph = moleculeGraph;
            this.sssr = sssr;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ObjectGroup that = (ObjectGroup) o;

            // The graph is compared with its own equals, and two null graphs count as equal.
            if (moleculeGraph != null ? !moleculeGraph.equals(that.moleculeGraph) : that.moleculeGraph != null)
                return false;
            return Arrays.deepEquals(sssr, that.sssr);
        }

        @Override
        public int hashCode() {
            int result = moleculeGraph != null ? moleculeGraph.hashCode() : 0;
            // deepHashCode agrees with the deepEquals used above, so equal ring arrays hash alike.
            result = 31 * result + Arrays.deepHashCode(sssr);
            return result;
        }
    }


}
