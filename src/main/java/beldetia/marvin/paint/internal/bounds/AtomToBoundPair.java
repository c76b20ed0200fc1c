package beldetia.marvin.paint.internal.bounds;

import beldetia.struc.MolAtom;

import java.awt.geom.Rectangle2D;

/**
 * An atom with the screen bounds of its drawing.
 */
class AtomToBoundPair {
    private final MolAtom atom;
    private final Rectangle2D bounds;

    /**
     * The rectangle is held as given; changing it later changes this pair too.
     */
    AtomToBoundPair(MolAtom atom, Rectangle2D bounds) {
        this.atom = atom;
        this.bounds = bounds;
    }

    MolAtom getAtom() {
        return atom;
    }

    Rectangle2D getBounds() {
        return bounds;
    }
}
