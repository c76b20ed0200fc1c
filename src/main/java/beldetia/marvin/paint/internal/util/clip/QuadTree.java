/*
 * Subtracts many shapes from a clip region by bucketing them spatially in a quad tree. Shapes are
 * added as areas to every leaf whose bounds they intersect. To calculate, the clip is cut to each
 * node's bounds, each leaf subtracts its shapes from its piece, and the pieces are unioned. The
 * result is the clip inside the root bounds minus all added shapes.
 */
package beldetia.marvin.paint.internal.util.clip;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Quad tree for calculating clip areas.
 */
public class QuadTree {

    private Node root;

    /**
     * @param bounds root node bounds
     */
    public QuadTree(Rectangle2D bounds) {
        this.root = new Node(bounds);
    }

    public void add(Shape shape) {
        root.add(new Area(shape));
    }

    /**
     * Any part of the clip outside the root bounds is dropped from the result.
     */
    public Area calculate(Shape originalClip) {
        return root.calculate(new Area(originalClip));
    }

    /**
     * A node can be node with regions or a leaf with shapes.
     */
    private static class Node {

        private static final int MAX_SHAPE_COUNT = 16;

        /**
         * Nodes narrower or lower than this never split; a 100-wide root splits down to 50, 25,
         * 12.5, then 6.25, which stays a leaf.
         */
        private static final double MIN_SIZE = 10.0;

        private Rectangle2D bounds;
        private Node northEast, northWest,
                southWest, southEast;

        /**
         * Filled only while the node is a leaf and cleared once it splits.
         */
        private Collection<Area> areas;

        /**
         * @param bounds node bounds
         */
        public Node(Rectangle2D bounds) {
            this.bounds = bounds;
            this.areas = new ArrayList<>();
        }

        /**
         * Shapes missing this node are ignored; a shape crossing quadrant borders is stored in
         * every leaf it touches.
         */
        public void add(Area area) {
            if (!area.intersects(bounds)) {
                return;
            }
            if (isLeaf()) {
                addToLeaf(area);
            } else {
                addToChild(area);
            }
        }

        private void addToLeaf(Area area) {
            this.areas.add(area);
            // The 17th shape triggers a split attempt.
            if (areas.size() > MAX_SHAPE_COUNT) {
                split();
            }
        }

        private void addToChild(Area area) {
            northWest.add(area);
            northEast.add(area);
            southWest.add(area);
            southEast.add(area);
        }

        private void split() {
            // A node too small to split keeps every shape, and the split is retried on each later
            // add.
            if (bounds.getWidth() < MIN_SIZE || bounds.getHeight() < MIN_SIZE) {
                return;
            }
            double h = bounds.getHeight() / 2.0;
            double w = bounds.getWidth() / 2.0;
            // North is the half with the smaller y; west the half with the smaller x.
            northWest = new Node(new Rectangle2D.Double(bounds.getX(), bounds.getY(), w, h));
            northEast = new Node(new Rectangle2D.Double(bounds.getX() + w, bounds.getY(), w, h));
            southWest = new Node(new Rectangle2D.Double(bounds.getX(), bounds.getY() + h, w, h));
            southEast = new Node(new Rectangle2D.Double(bounds.getX() + w, bounds.getY() + h, w, h));
            for (Area area : areas) {
                addToChild(area);
            }
            // After redistribution, shapes live only in leaves.
            areas.clear();
        }

        public Area calculate(Area area) {
            // Working on a copy keeps the caller's area unchanged, even though calculateShapes
            // subtracts in place.
            Area localArea = intersect(area);
            return isLeaf() ? calculateShapes(localArea) : calculateRegions(localArea);
        }

        private Area calculateRegions(Area area) {
            Area result = new Area();
            result.add(northWest.calculate(area));
            result.add(northEast.calculate(area));
            result.add(southWest.calculate(area));
            result.add(southEast.calculate(area));
            return result;
        }

        private Area intersect(Area area) {
            Area result = new Area(area);
            result.intersect(new Area(bounds));
            return result;
        }

        private Area calculateShapes(Area area) {
            for (Shape shape : areas) {
                area.subtract(new Area(shape));
            }
            return area;
        }

        private boolean isLeaf() {
            // All four children are created together, so one null check tells a leaf.
            return northEast == null;
        }
    }
}
