/*
 * Wraps a polyline in a LineRepresentation for code outside the package, whose constructor is
 * package-private.
 */
package beldetia.marvin.paint.internal.graphicselement.line;

import beldetia.struc.graphics.MPolyline;

/**
 * Makes the representation of a polyline.
 */
public final class LineRepresentationFactory {

    private LineRepresentationFactory() {
    }

    public static LineRepresentation createRepresentation(MPolyline polyline) {
        return new LineRepresentation(polyline);
    }
}
