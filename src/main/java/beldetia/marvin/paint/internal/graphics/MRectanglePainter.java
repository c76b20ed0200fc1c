/*
 * Paints a rectangle by handing it to the polyline painter with an adjusted transform. When bit 1
 * of the rectangle's TOption is set, the incoming transform is replaced by a uniform scale plus
 * translation. That new transform places the rectangle's center exactly where the original
 * transform put it, and since its off-diagonal terms stay zero, any rotation is dropped. Otherwise
 * the transform built from the argument is passed on unchanged.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;
import java.awt.Graphics2D;

public class MRectanglePainter extends MPolylinePainter {
    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D transform,  MolPainterCommon common, boolean isFocused, Color c, Color selc, Color focusc) {
        MRectangle mr = (MRectangle)mo;
        CTransform3D t = convertTransform(mr, transform, true);

        super.paint(mr, g, t, common, isFocused, c, selc, focusc);
    }
    
    /**
     * The paint flag only matters when the scale is negative: with it set, the painting path gets
     * the y-only mirrored variant below.
     */
    protected CTransform3D convertTransform(MRectangle mr, CTransform3D transform, boolean paint) {
        // A new transform is built from the argument, so the assignments further down never touch
        // the caller's transform object.
        CTransform3D t = new CTransform3D(transform);
        
        if ((mr.getTOption()&1)!=0) {
            // Calc center in original (non-transformed) coordinates
            DPoint3 center = new DPoint3();
            mr.calcCenter(center, null);
            
            double scale = t.getScale();
            
            // Calc coordinates of the center point in local coordinate space
            DPoint3 p = new DPoint3(center);
            // p is where the original transform sends the center; the replacement transform must
            // send the center to the same point.
            t.transform(p);
                
            t =new CTransform3D();
            // Zeroing first ensures no rotation or shear terms survive from the original matrix.
            t.setZero();
            
            // With a negative scale while painting, x and z get -scale and y gets scale, so only y
            // is flipped. For example, scale -2, center.x 3, p.x 10 gives m00 2 and m03 10 +
            // (-2)(3) = 4, and 2*3 + 4 = 10 lands the center on p.x.
            if (paint && scale<0) {
                t.m00 = -scale;
                t.m11 = scale;
                t.m22 = -scale;            
                t.m03 = p.x+scale*center.x;
                t.m13 = p.y-scale*center.y;
                t.m23 = p.z+scale*center.z;
            } else {
                // Each translation term is p minus scale times center, so the center maps to p.
                // For example, scale 2, center.y 3, p.y 10 gives m13 4, and 2*3 + 4 = 10.
                t.m00 = scale;
                t.m11 = scale;
                t.m22 = scale;            
                t.m03 = p.x-scale*center.x;
                t.m13 = p.y-scale*center.y;
                t.m23 = p.z-scale*center.z;                
            }
            
            // setZero cleared the homogeneous term as well, so it must be restored or transformed
            // points would lose their translation.
            t.m33 = 1;
        }
        
        return t;
    }
}
