/*
 * Paints small molecules into a 300 by 300 image and checks pixels at places the painter's own
 * transformation maps from molecule coordinates. The painter is fitted to the rectangle before
 * painting and the transformation is read afterwards, so pixels and coordinates use the same
 * mapping. One test checks two bonds at a right angle and the empty point between them. The other
 * looks for a wavy line near an attachment atom.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MolPainterTest {

    @Test
    void bondsArePaintedWhereTheCoordinatesPutThem() {
        Molecule m = new Molecule();
        // Atoms at (0,0), (2,0) and (2,2), so the two bonds meet at a right angle at c2.
        MolAtom c1 = new MolAtom(6, 0, 0);
        MolAtom c2 = new MolAtom(6, 2, 0);
        MolAtom c3 = new MolAtom(6, 2, 2);
        m.add(c1);
        m.add(c2);
        m.add(c3);
        m.add(new MolBond(c1, c2));
        m.add(new MolBond(c2, c3));
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        MolPainter painter = new MolPainter();
        MDocument doc = new MDocument(m);
        // Fitting sets the mapping from molecule to screen that is read back below.
        painter.fitToRectangle(doc, new Rectangle2D.Double(0, 0, 300, 300));
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 300);
        painter.paint(g, doc);

        // (1,0) is the middle of the bond c1–c2 and (2,1) the middle of c2–c3; (1,1) is inside the
        // angle, off both bonds.
        Point2D horizontal = painter.getTransformations().transform(new DPoint3(1, 0, 0));
        Point2D vertical = painter.getTransformations().transform(new DPoint3(2, 1, 0));
        Point2D empty = painter.getTransformations().transform(new DPoint3(1, 1, 0));
        assertTrue(dark(img, horizontal), "horizontal bond at " + horizontal);
        assertTrue(dark(img, vertical), "vertical bond at " + vertical);
        assertTrue(!dark(img, empty), "nothing inside the angle");
        // The point with the larger molecule y must have the smaller screen y, because screen y
        // grows downward.
        assertTrue(vertical.getY() < horizontal.getY(), "molecule y points up on the screen");
    }

    @Test
    void attachmentPointInTheHandIsAWavyLineAcrossTheAtom() {
        Molecule m = new Molecule();
        // Atom number 138 with attachment order -1, drawn at the origin.
        MolAtom ap = new MolAtom(138, 0, 0);
        ap.setRgroupAttachmentPointOrder(-1);
        m.add(ap);
        m.add(new MolAtom(6, 3, 3));
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        MolPainter painter = new MolPainter();
        MDocument doc = new MDocument(m);
        painter.fitToRectangle(doc, new Rectangle2D.Double(0, 0, 300, 300));
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 300);
        painter.paint(g, doc);

        // (0.6,0.6) lies on the diagonal out from the attachment atom, where the test looks for
        // the line.
        Point2D end = painter.getTransformations().transform(new DPoint3(0.6, 0.6, 0));
        boolean painted = false;
        // Scans up to 6 pixels either side, first horizontally then vertically, and stops at the
        // first dark pixel.
        for (int d = -6; d <= 6 && !painted; d++) {
            painted = dark(img, new Point2D.Double(end.getX() + d, end.getY()))
                    || dark(img, new Point2D.Double(end.getX(), end.getY() + d));
        }
        assertTrue(painted, "wavy line near " + end);
    }

    private static boolean dark(BufferedImage img, Point2D p) {
        // The point is rounded to the nearest pixel.
        Color c = new Color(img.getRGB((int) Math.round(p.getX()), (int) Math.round(p.getY())));
        // Dark means the mean of the three channels is below 128; white sums to 765 and fails.
        return c.getRed() + c.getGreen() + c.getBlue() < 3 * 128;
    }
}
