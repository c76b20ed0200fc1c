/*
 * Accumulates a Marvin MRV (CML) XML document in memory, with each added shape written as an
 * element. Every shape gets a new id from a running counter. Points, crosses, rectangles, arrows
 * and text boxes are all built from the same MPoint writer. The closing tags are appended once, by
 * toString or placeApplet, so every shape must be added before either of those is called.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

/**
 * Simple drawer for MARVIN applet.  
 */
public class Drawer {
    private StringBuffer out = new StringBuffer(1000);
    private boolean closed = false;
    /**
     * Shape ids start at 1 and increase by one per shape, including text boxes.
     */
    private int id;
    
    public Drawer() {
        out.append("<?xml version=\"1.0\" ?><cml><MDocument>\n");
        id = 1;
    }
    
    public void addLine(double[] c1, double[] c2) {
        out.append("    <MPolyline id=\"o" + (id++) + "\">\n");
        appendMPoint(c1);
        appendMPoint(c2);
        out.append("    </MPolyline>\n");
    }
    
    public void addPoints(double[][] c) {
        for (int i = 0; i < c.length; i++) {
            addPoint(c[i]);
        }
    }
    
    /**
     * A single point is drawn as a polyline whose start and end coincide.
     */
    public void addPoint(double[] c) {
        out.append("    <MPolyline id=\"o" + (id++) + "\">\n");
        appendMPoint(c);
        appendMPoint(c);
        out.append("    </MPolyline>\n");
    }
    
    /**
     * Draws three segments of length 2*hl through c, one along each of the x, y and z axes.
     */
    private void addCross(double[] c, double hl) {
        for (int i = 0; i < 3; i++) {
            double[] c1 = U.clone(c);
            double[] c2 = U.clone(c);
            c1[i] += hl;
            c2[i] -= hl;
            addLine(c1, c2);
        }
    }
    
    public void addSmallCross(double[] c) {
        addCross(c, 0.2);
    }
    
    private void appendMPoint(double[] c) {
        out.append("        <MPoint x=\"" + c[0] + "\" y=\"" + c[1] + "\" z=\"" + c[2] + "\" />\n");
    }

    /**
     * Emits four corners in the order (i,j) = (-1,-1), (1,-1), (1,1), (-1,1), and returns after
     * the fourth. Each corner is offset by (i+shr)*hl on axis1 and by -(j+shd)*hl on axis2. With
     * shr=shd=0 and hl=0.1 this gives a square of side 0.2 centred on c. With shr=shd=1 and hl=2
     * (as used for text), the axis1 offsets are 0,4,4,0 and the axis2 offsets are 0,0,-4,-4, so
     * the box hangs from c.
     */
    private void appendSurroundingRectanglePoints(double[] c, double hl, double shr, double shd, int axis1, int axis2) {
        int i = -1, j = -1;
        while (true) {
            double[] c2 = U.clone(c);
            c2[axis1] += (i + shr) * hl; 
            c2[axis2] -= (j + shd) * hl;
            appendMPoint(c2);
            if ((i == -1) && (j == -1)) {
                i = 1;
                j = -1;
            } else if ((i == 1) && (j == -1)) {
                i = 1;
                j = 1;
            } else if ((i == 1) && (j == 1)) {
                i = -1;
                j = 1;
            } else {
                return;
            }
        }
    }
    
    public void addPointSmallr(double[] c) {
        out.append("    <MRectangle id=\"o" + (id++) + "\">\n");
        appendSurroundingRectanglePoints(c, 0.1, 0, 0, 0, 1);
        out.append("    </MRectangle>\n");
    }
    
    private void addText(String s, double[] c, int axis1, int axis2) {
        out.append("    <MTextBox id=\"" + (id++) + "\" toption=\"NOROT\" fontScale=\"5.0\">\n");
        out.append("        <Field name=\"text\">" + s + "</Field>\n");
        appendSurroundingRectanglePoints(c, 2.0, 1.0, 1.0, axis1, axis2);
        out.append("    </MTextBox>\n");

    }
    
    /**
     * The marker square lies in the x–z plane (axes 0 and 2), while the label box lies in the x–y
     * plane.
     */
    public void addPointMedr(double[] c, String l) {
        out.append("    <MRectangle id=\"o" + (id++) + "\">\n");
        appendSurroundingRectanglePoints(c, 0.2, 0, 0, 0, 2);
        out.append("    </MRectangle>\n");
        if (l != null) {
            addText(l, c, 0, 1);
        }
    }
    
    public void addPointBigR(double[] c, String l) {
        out.append("    <MRectangle id=\"o" + (id++) + "\">\n");
        appendSurroundingRectanglePoints(c, 0.4, 0, 0, 0, 2);
        out.append("    </MRectangle>\n");
        if (l != null) {
            addText(l, c, 0, 1);
        }
    }
    
    /**
     * The arrow starts at start, and its tip is computed from start, scale and v.
     */
    public void addVector(double scale, double[] v, double[] start, String l) {
        addArrow(start, V.plus(start, V.dot(scale, v)), l);
    }
    
    public void addArrow(double[] pfrom, double[] pto, String l) {
        out.append("    <MPolyline id=\"o" + (id++) + "\" headLength=\"0.8\" headWidth=\"0.5\">\n");
        appendMPoint(pfrom);
        appendMPoint(pto);
        out.append("    </MPolyline>\n");

        if (l != null) {
            addText(l, pto, 0, 1);
        }
    }
    
    /**
     * The flag makes closing idempotent, so the closing tags are written only once.
     */
    private void close() {
        if (closed) return;
        closed = true;
        out.append("</MDocument></cml>\n");
    }
    
    /**
     * Closes the document, stores its text under an .mrv name via Printouts, and places an applet
     * that shows that stored file.
     */
    public void placeApplet(debugPrintout debug, String btnlab) {
        close();
        String n = Printouts.storeStructure(toString(), null, ".mrv");
        Printouts.placeApplet(new String[] { n }, "msg", null, null, null, 1, btnlab, debug);
    }
    
    @Override
    public String toString() {
        if (!closed) {
            close();
        }
        return out.toString();
    }

}
