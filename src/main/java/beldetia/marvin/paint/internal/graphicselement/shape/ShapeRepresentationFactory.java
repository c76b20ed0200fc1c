package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

/**
 * Makes the representation of a shape object (a rectangle), or null for other objects.
 */
public final class ShapeRepresentationFactory {

    private ShapeRepresentationFactory() {
    }

    public static ShapeRepresentation getRepresentationFor(MObject o) {
        // Returns null for anything else and for rectangles with fewer than two points, so callers
        // must check the result.
        return o instanceof MRectangle && o.getPointCount() > 1 ? new ShapeRepresentation((MRectangle) o) : null;
    }
}
