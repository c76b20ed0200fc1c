/*
 * Tracks which registered atoms reach furthest toward each of the four sides, judged by their
 * bounding rectangles. Each registration compares the new pair against the current holder of every
 * side, so one atom can hold several sides. reset clears all four sides.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

class BorderAtomCache {
    private AtomToBoundPair left = null;
    private AtomToBoundPair right = null;
    private AtomToBoundPair up = null;
    private AtomToBoundPair down = null;

    /**
     * Returns the holders in left, right, up, down order and skips empty sides. An atom that holds
     * two sides appears twice.
     */
    public List<MolAtom> getAtoms() {
        List<MolAtom> result = new ArrayList<>();
        if (left != null) {
            result.add(left.getAtom());
        }
        if (right != null) {
            result.add(right.getAtom());
        }
        if (up != null) {
            result.add(up.getAtom());
        }
        if (down != null) {
            result.add(down.getAtom());
        }
        return result;
    }

    public void reset() {
        left = null;
        right = null;
        up = null;
        down = null;
    }

    public void registerAtom(AtomToBoundPair pair) {
        registerLeft(pair);
        registerRight(pair);
        registerUp(pair);
        registerDown(pair);
    }

    /**
     * Down is the largest maxY and up the smallest minY; left and right use minX and maxX the same
     * way. Comparisons are strict, so on a tie the earlier pair keeps the side.
     */
    private void registerDown(AtomToBoundPair pair) {
        if (down == null) {
            down = pair;
        } else if (down.getBounds().getMaxY() < pair.getBounds().getMaxY()) {
            down = pair;
        }
    }

    private void registerUp(AtomToBoundPair pair) {
        if (up == null) {
            up = pair;
        } else if (pair.getBounds().getMinY() < up.getBounds().getMinY()) {
            up = pair;
        }
    }

    private void registerRight(AtomToBoundPair pair) {
        if (right == null) {
            right = pair;
        } else if (right.getBounds().getMaxX() < pair.getBounds().getMaxX()) {
            right = pair;
        }
    }

    private void registerLeft(AtomToBoundPair pair) {
        if (left == null) {
            left = pair;
        } else if (pair.getBounds().getMinX() < left.getBounds().getMinX()) {
            left = pair;
        }
    }

    /**
     * True only when all four sides are held by atoms that still have a parent. An empty cache is
     * therefore invalid.
     */
    public boolean isValid() {
        boolean valid = true;
        valid &= left != null && left.getAtom() != null && left.getAtom().getParent() != null;
        valid &= right != null && right.getAtom() != null && right.getAtom().getParent() != null;
        valid &= up != null && up.getAtom() != null && up.getAtom().getParent() != null;
        valid &= down != null && down.getAtom() != null && down.getAtom().getParent() != null;
        return valid;
    }
}
