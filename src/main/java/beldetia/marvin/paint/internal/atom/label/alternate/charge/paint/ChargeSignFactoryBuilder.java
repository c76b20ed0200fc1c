/*
 * Builds the outline of a charge sign. The with-methods set the charge, font, render context and
 * ring flag, and then createChargeShape turns them into an Area centred on the origin, so callers
 * can move it to any point. The text is the magnitude, when above one, followed by a plus or minus
 * sign, and it can be wrapped in a ring.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * Builds the shape of a charge sign ("+", "2-", ...) centred on the origin, optionally in a circle.
 */
public class ChargeSignFactoryBuilder {

    private int charge;
    private Font font;
    private FontRenderContext frc;
    private boolean circle;

    public ChargeSignFactoryBuilder withCharge(int charge) {
        this.charge = charge;
        return this;
    }

    public ChargeSignFactoryBuilder withFont(Font font) {
        this.font = font;
        return this;
    }

    public ChargeSignFactoryBuilder withFontRenderContext(FontRenderContext frc) {
        this.frc = frc;
        return this;
    }

    public ChargeSignFactoryBuilder withCircle(boolean circle) {
        this.circle = circle;
        return this;
    }

    /** The sign's outline; empty for no charge. */
    public Area createChargeShape() {
        // Zero returns before the font is used, so a null font does no harm here.
        if (charge == 0) {
            return new Area();
        }
        int n = Math.abs(charge);
        // For example, charge 1 gives "+", and charge -2 gives "2" followed by a minus sign.
        String text = (n > 1 ? String.valueOf(n) : "") + (charge > 0 ? "+" : "\u2212");
        // Without a given context, an antialiased context with fractional metrics and an identity
        // transform is used.
        TextLayout layout = new TextLayout(text, font, frc != null ? frc : new FontRenderContext(null, true, true));
        Rectangle2D b = layout.getBounds();
        // Shifting by minus the bounds centre puts the text's visual centre at the origin.
        Area sign = new Area(layout.getOutline(
                AffineTransform.getTranslateInstance(-b.getCenterX(), -b.getCenterY())));
        if (circle) {
            // The ring radius is 0.75 of the text's larger side. The wall is a sixth of the radius
            // but at least 1, so a radius of 12 gives a wall of 2.
            double r = Math.max(b.getWidth(), b.getHeight()) * 0.75;
            Area ring = new Area(new Ellipse2D.Double(-r, -r, 2 * r, 2 * r));
            double t = Math.max(1, r / 6);
            ring.subtract(new Area(new Ellipse2D.Double(-r + t, -r + t, 2 * (r - t), 2 * (r - t))));
            sign.add(ring);
        }
        return sign;
    }
}
