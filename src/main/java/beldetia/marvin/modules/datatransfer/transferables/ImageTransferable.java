/*
 * Offers a molecule on the clipboard as a 400-pixel square picture. It only serves copying: it
 * never reports clipboard input, so pasting never reads through it.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * The molecule as a picture.
 */
public class ImageTransferable implements MTransferable {

    private static final int SIZE = 400;

    private Molecule molecule;

    @Override
    public boolean isInputAvailable() {
        return false;
    }

    @Override
    public void registerNativeNames() {
    }

    @Override
    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    @Override
    public void setProperties(Properties props) {
    }

    @Override
    public void setTransfer(Transferable transfer) {
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // The image is drawn fresh on each request, so later changes to the molecule show in later
        // requests.
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.fillRect(0, 0, SIZE, SIZE);
        // Uses the molecule's own document when it has one; otherwise it paints a clone wrapped in
        // a new document.
        MDocument doc = molecule.getDocument() != null ? molecule.getDocument() : new MDocument(molecule.cloneMolecule());
        MolPainter p = new MolPainter();
        // Scales the drawing to fill the square before painting.
        p.fitToRectangle(doc, new Rectangle2D.Double(0, 0, SIZE, SIZE));
        p.paint(g, doc);
        g.dispose();
        return img;
    }
}
