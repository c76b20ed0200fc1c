package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/** An electron flow arrow from a source (atom, bond or electrons) to a sink, moving one or two electrons. */
public class MEFlow extends MPolyline {
    private static final long serialVersionUID = 1L;
    private int electrons = 2;

    public MEFlow(MPoint source, MPoint sink) {
        super(source, sink);
        setArrowFlags(1, ARROW_HEAD);
    }

    public int getNumberOfElectrons() { return electrons; }

    public void setNumberOfElectrons(int n) {
        electrons = n;
        setArrowFlags(1, n == 1 ? ARROW_HALF_UP : ARROW_HEAD);
    }
}
