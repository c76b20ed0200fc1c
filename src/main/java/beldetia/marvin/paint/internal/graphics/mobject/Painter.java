/*
 * Contract for painting one kind of MObject. accept decides whether the painter handles an object,
 * and MObjectPainter calls paint only after accept has returned true for it.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;

interface Painter {

    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted);

    public boolean accept(MObject mObject);

}
