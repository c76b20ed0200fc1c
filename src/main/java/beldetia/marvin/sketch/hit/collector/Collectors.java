/*
 * Builds the TargetCollector lambdas the tools use to find what the mouse is over: atoms, bonds,
 * points of graphics objects, and graphics objects by their outline. Each collector first converts
 * model coordinates to screen pixels with the given transformations and then measures to the mouse
 * point, so REACH stays in pixels at any zoom. dist[0] is both input and output. A candidate wins
 * only if it is within REACH and strictly nearer than dist[0], so a caller can run several
 * collectors over one array and keep the closest hit.
 */
package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * The hit finders of the tools: each finds the nearest object of its kind in screen coordinates.
 */
public final class Collectors {

    private Collectors() {
    }

    public static TargetCollector atomCollector() {
        return (doc, t, p, dist) -> {
            MolAtom best = null;
            for (MolAtom a : graph(doc).getAtomArray()) {
                // The comparison is strict, so of two equally near atoms the first in the array is
                // kept.
                double d = screen(a.getLocation(), t).distance(p);
                if (d <= TargetCollector.REACH && d < dist[0]) {
                    dist[0] = d;
                    best = a;
                }
            }
            return best == null ? null : new AtomPO(best);
        };
    }

    public static TargetCollector bondCollector() {
        return (doc, t, p, dist) -> {
            MolBond best = null;
            for (MolBond b : graph(doc).getBondArray()) {
                // Measures to the segment between the two atoms' screen positions, so pointing
                // anywhere along the drawn bond counts. It is not measured to a single point of
                // the bond.
                double d = Line2D.ptSegDist(screen(b.getAtom1().getLocation(), t).getX(), screen(b.getAtom1().getLocation(), t).getY(),
                        screen(b.getAtom2().getLocation(), t).getX(), screen(b.getAtom2().getLocation(), t).getY(), p.getX(), p.getY());
                if (d <= TargetCollector.REACH && d < dist[0]) {
                    dist[0] = d;
                    best = b;
                }
            }
            return best == null ? null : new BondPO(best);
        };
    }

    /** The nearest point of a graphics object. */
    public static TargetCollector mPointCollector() {
        return (doc, t, p, dist) -> {
            MObject best = null;
            for (MObject o : doc.getAllObjects()) {
                for (int i = 0; i < o.getPointCount(); i++) {
                    MPoint mp = o.getPoint(i);
                    double d = screen(mp.getLocation(), t).distance(p);
                    if (d <= TargetCollector.REACH && d < dist[0]) {
                        dist[0] = d;
                        // best holds the MPoint itself, so the result refers to the point and not
                        // to the object that owns it.
                        best = mp;
                    }
                }
            }
            return po(best);
        };
    }

    /** The nearest graphics object, by the segments between its points. */
    public static TargetCollector mObjectCollector() {
        return (doc, t, p, dist) -> {
            MObject best = null;
            for (MObject o : doc.getAllObjects()) {
                int n = o.getPointCount();
                for (int i = 0; i < n; i++) {
                    Point2D a = screen(o.getPoint(i).getLocation(), t);
                    // Segment i joins point i to point i+1, and for the last point min clamps to
                    // n-1. With n=3 the segments are (0,1), (1,2) and (2,2). The last one has zero
                    // length and measures distance to that point alone, so a one-point object can
                    // still be hit.
                    Point2D b = screen(o.getPoint(Math.min(i + 1, n - 1)).getLocation(), t);
                    double d = Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), p.getX(), p.getY());
                    if (d <= TargetCollector.REACH && d < dist[0]) {
                        dist[0] = d;
                        best = o;
                    }
                }
            }
            return po(best);
        };
    }

    /**
     * A null result stays null and a NoStructure gets its own pointed object. Any other object
     * gets a marker that is a 6x6 square centred on each of its points, e.g. a point at screen
     * (100,50) gives a square from (97,47).
     */
    private static PointedObject po(MObject o) {
        if (o == null) {
            return null;
        }
        if (o instanceof NoStructure) {
            return new NoStructurePO((NoStructure) o);
        }
        return new PointedObject() {
            @Override
            public Object getContainedObject() {
                return o;
            }

            @Override
            public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations tr, MDocument d) {
                for (int i = 0; i < o.getPointCount(); i++) {
                    Point2D s = screen(o.getPoint(i).getLocation(), tr);
                    g.drawRect((int) s.getX() - 3, (int) s.getY() - 3, 6, 6);
                }
            }
        };
    }

    private static MoleculeGraph graph(MDocument doc) {
        MoleculeGraph g = doc.getMainMoleculeGraph();
        // With no main graph, an empty graph makes the atom and bond loops run zero times and find
        // nothing.
        return g == null ? new MoleculeGraph() : g.getGraphUnion();
    }

    private static Point2D screen(DPoint3 p, MolPainterTransformations t) {
        // transform changes the point passed to it, as reading q afterwards shows. Working on a
        // copy leaves the atom's own location untouched.
        DPoint3 q = new DPoint3(p);
        t.transform(q);
        return new Point2D.Double(q.x, q.y);
    }
}
