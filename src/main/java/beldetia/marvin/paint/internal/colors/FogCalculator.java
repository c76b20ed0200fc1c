package beldetia.marvin.paint.internal.colors;

import java.awt.Color;

/**
 * Fades the colours of far atoms and bonds into the background (depth cueing of 3D drawings).
 */
public class FogCalculator {

    private final Color background;
    private final int fogFactor;
    private final double zMin;
    private final double zMax;

    /**
     * @param fogFactor fog strength in percent at the far end
     * @param zMin the screen z of the nearest point
     * @param zMax the screen z of the farthest point
     */
    public FogCalculator(Color background, int fogFactor, double zMin, double zMax) {
        this.background = background;
        this.fogFactor = fogFactor;
        this.zMin = zMin;
        this.zMax = zMax;
    }

    /** The colour mixed with the background by the depth of {@code z}. */
    public Color applyFogCalculationFor(Color color, double z) {
        // An empty or inverted depth range, or zero fog, leaves the colour unchanged, which also
        // avoids dividing by zero.
        if (zMax <= zMin || fogFactor == 0) {
            return color;
        }
        // Depth is clamped to [0, 1], so points outside the range get at most full fog; e.g. z
        // halfway with fog 60 gives f 0.3.
        double f = Math.max(0, Math.min(1, (z - zMin) / (zMax - zMin))) * fogFactor / 100.0;
        return new Color(mix(color.getRed(), background.getRed(), f), mix(color.getGreen(), background.getGreen(), f),
                mix(color.getBlue(), background.getBlue(), f));
    }

    private static int mix(int c, int bg, double f) {
        // f 0.3 moves a channel of 100 toward a background of 200 by 30, to 130. Alpha is not
        // carried over.
        return (int) Math.round(c + (bg - c) * f);
    }
}
