/*
 * Turns an outline into a zig-zag band. createStrokedShape walks the input path segment by
 * segment, replaces each run with a zig-zag polyline from handleLineTo, and unions the stroked
 * results into one Area. Each zig-zag is split into half-wave tiles whose sideways offset is
 * proportional to the tile step, either constant or growing along the line. The polyline is
 * widened with a round-capped stroke of strokeSize.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.shape.stroke;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Represents a zig-zag stroke.
 *
 */
public class ZigZagStroke implements Stroke {
    
    private double strokeSize;
    private double waveLength;
    /**
     * Peak-to-peak height of the zig-zag equals this ratio times the per-tile step length when
     * waves are not scaled.
     */
    private double amplitudeToWaveLengthRatio;
    /**
     * When true, the amplitude ramps up tile by tile to full size at the end instead of staying
     * constant.
     */
    private boolean scalingWaves;

    public ZigZagStroke(double strokeSize, double waveLength,
            double amplitudeToWaveLengthRatio, boolean scalingWaves) {
        this.strokeSize = strokeSize;
        this.waveLength = waveLength;
        this.amplitudeToWaveLengthRatio = amplitudeToWaveLengthRatio;
        this.scalingWaves = scalingWaves;
    }

    @Override
    public final Shape createStrokedShape(Shape shape) {
        Area strokedArea = new Area();
        PathIterator shapePathIterator = shape.getPathIterator(null);
        double[] currentSegment = new double[6];
        // basePoint remembers where the current subpath began so SEG_CLOSE can draw back to it;
        // startPoint tracks the pen position.
        Point2D basePoint = null;
        Point2D startPoint = new Point2D.Double(0, 0);
        while (!shapePathIterator.isDone()) {
            int type = shapePathIterator.currentSegment(currentSegment);
            Shape handledShape = null;
            switch(type) {
            case PathIterator.SEG_MOVETO:
                basePoint = new Point2D.Double(currentSegment[0], currentSegment[1]);
                startPoint = new Point2D.Double(currentSegment[0], currentSegment[1]);
                break;
            case PathIterator.SEG_LINETO:
            case PathIterator.SEG_QUADTO:
            case PathIterator.SEG_CUBICTO:
                handledShape = handleLineTo(startPoint, new Point2D.Double(currentSegment[0], currentSegment[1]));
                startPoint = new Point2D.Double(currentSegment[0], currentSegment[1]);
                break;
            case PathIterator.SEG_CLOSE:
                handledShape = handleLineTo(startPoint, basePoint);
                if (basePoint == null) {
                    throw new IllegalStateException("Invalid pathiterator, starts with a SEG_CLOSE.");
                }
                startPoint = new Point2D.Double(basePoint.getX(), basePoint.getY());
                break;
                
            default:
                System.err.println("Not supported PathIterator segment type \"" + type + "\" was given to" + getClass().getName() + ".");
                break;
            }
            
            if (handledShape != null) {
                strokedArea.add(new Area(handledShape));
            }
            
            shapePathIterator.next();
        }
        return strokedArea;
    }

    protected Shape handleLineTo(Point2D startPoint, Point2D endPoint) {
        Path2D.Double resultPath = new Path2D.Double();
        resultPath.moveTo(startPoint.getX(), startPoint.getY());
        Point2D.Double lineStartingPoint = (Point2D.Double) resultPath.getCurrentPoint();
        // Number of half-wave tiles: a line of length 10 with wave length 4 gives round(10 / 2) =
        // 5.
        long tileCount = Math.round(lineStartingPoint.distance(endPoint) / (getWaveLength() / 2.0));
        // Without scaling, scale equals tileCount, so each correction reduces to step times ratio;
        // with scaling it starts at 1 and grows per tile.
        long scale = scalingWaves ? 1 : tileCount;
        double xTranslate = (endPoint.getX() - lineStartingPoint.x) / tileCount;
        double yTranslate = (endPoint.getY() - lineStartingPoint.y) / tileCount;
        // Corrections swap axes (x from the y step, y from the x step) so the offset is
        // perpendicular to the line.
        double xAmplitudeCorrection = yTranslate * scale * (getAmplitudeToWaveLengthRatio() / tileCount);
        double yAmplitudeCorrection = xTranslate * scale * (getAmplitudeToWaveLengthRatio() / tileCount);
        
        // The first point is half a step forward and half a correction sideways: for (0,0) to
        // (10,0) with ratio 0.5 and no scaling, the step is (2,0), yAmplitudeCorrection is 1, and
        // the point is (1, 0.5).
        resultPath.lineTo(lineStartingPoint.x + (xTranslate - xAmplitudeCorrection) / 2.0,
                lineStartingPoint.y + (yTranslate + yAmplitudeCorrection) / 2.0);
        for (int i = 1; i < tileCount; i++) {
            if (scalingWaves) {
                scale++;
                xAmplitudeCorrection = yTranslate * scale * (getAmplitudeToWaveLengthRatio() / tileCount);
                yAmplitudeCorrection = xTranslate * scale * (getAmplitudeToWaveLengthRatio() / tileCount);
            }
            Point2D currentPoint = resultPath.getCurrentPoint();
            // Alternating the correction's sign makes the zig-zag; continuing the example, odd i
            // moves to (3, -0.5), even i moves to (5, 0.5), and so on up to (9, 0.5).
            if ((i & 1) == 1) {//odd
                resultPath.lineTo(currentPoint.getX() + xTranslate + xAmplitudeCorrection,
                        currentPoint.getY() + yTranslate - yAmplitudeCorrection);
            } else { //even
                resultPath.lineTo(currentPoint.getX() + xTranslate - xAmplitudeCorrection,
                        currentPoint.getY() + yTranslate + yAmplitudeCorrection);
            }
        }
        // The final half tile lands exactly on the end point, so consecutive segments meet.
        resultPath.lineTo(endPoint.getX(), endPoint.getY());
        return new BasicStroke((float)getStrokeSize(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(resultPath);
    }

    double getStrokeSize() {
        return strokeSize;
    }

    double getWaveLength() {
        return waveLength;
    }

    double getAmplitudeToWaveLengthRatio() {
        return amplitudeToWaveLengthRatio;
    }

}
