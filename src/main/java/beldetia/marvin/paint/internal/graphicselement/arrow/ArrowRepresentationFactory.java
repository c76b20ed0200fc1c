package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

/**
 * Makes the representation of an arrow object, or null for an object that is no arrow.
 */
public final class ArrowRepresentationFactory {

    private ArrowRepresentationFactory() {
    }

    /**
     * The transformations are ignored; this gives the same result as the one-argument overload.
     */
    public static ArrowRepresentation createFor(MObject o, MolPainterTransformations transformations) {
        return createFor(o);
    }

    public static ArrowRepresentation createFor(MObject o) {
        // Any polyline with two or more points qualifies. Other objects and shorter polylines give
        // null.
        return o instanceof MPolyline && o.getPointCount() >= 2 ? new ArrowRepresentation((MPolyline) o) : null;
    }
}
