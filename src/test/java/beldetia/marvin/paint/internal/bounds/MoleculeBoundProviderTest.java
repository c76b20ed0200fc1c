/*
 * Checks molecule bounds for painting: every transformed atom position must lie inside them, the N
 * label must extend them beyond the atom, and after scaling to the maximum for a 400 by 100 box
 * the bounds must fit that box. The provider is built with the same transformations used to turn
 * atom locations into screen points.
 */
package beldetia.marvin.paint.internal.bounds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class MoleculeBoundProviderTest {

    @Test
    void boundsHoldEveryAtomAndFitTheMaxScale() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0);
        MolAtom o = new MolAtom(8, 1.5, 0);
        MolAtom n = new MolAtom(7, 2.25, 1.3);
        // A charge on the oxygen gives it more to draw than a bare atom.
        o.setCharge(-1);
        m.add(c);
        m.add(o);
        m.add(n);
        m.add(new MolBond(c, o));
        m.add(new MolBond(o, n));
        MolPainterTransformations t = new MolPainterTransformations();
        MoleculeBoundProvider provider = new MoleculeBoundProviderBuilder().withTransformations(t).build();
        provider.setBoundsFor(m, false);
        Rectangle2D b = provider.getBounds();
        for (MolAtom a : m.getAtomArray()) {
            // Atom locations go through the same transformations as the provider, so the
            // comparison is in screen units.
            Point2D p = t.transform(a.getLocation());
            assertTrue(b.contains(p), p + " outside " + b);
        }
        Point2D nScreen = t.transform(n.getLocation());
        // The N label must reach more than 2 units past the nitrogen's own screen x.
        assertTrue(b.getMaxX() > nScreen.getX() + 2, "the N label widens the bounds: " + b);

        // The atoms span 2.25 by 1.3, wider than tall but much less so than the 4:1 box, so the
        // height should be the side that limits the scale.
        double scale = provider.getMaxScaleFor(new Dimension(400, 100));
        provider.setScale(scale);
        Rectangle2D fitted = provider.getBounds();
        // One unit of slack on each side allows for rounding.
        assertTrue(fitted.getWidth() <= 401 && fitted.getHeight() <= 101, fitted.toString());
        // Height within 10 of 100 confirms that the height is the limiting side.
        assertEquals(100, fitted.getHeight(), 10);
    }
}
