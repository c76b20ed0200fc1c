package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;

/** A pair of brackets around a rectangle given by two opposite corners. */
public class MBracket extends MPolyline {
    private static final long serialVersionUID = 1L;
    public static final int ROUND = 0, SQUARE = 1;
    private int type = SQUARE;

    public MBracket(MPoint corner1, MPoint corner2, Color c) {
        super(corner1, corner2);
        setLineColor(c);
    }

    public int getType() { return type; }

    public void setType(int t) { type = t; }
}
