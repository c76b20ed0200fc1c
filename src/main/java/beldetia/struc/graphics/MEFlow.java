package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/** An electron flow arrow from a source (atom, bond or electrons) to a sink. */
public class MEFlow extends MPolyline {
    private static final long serialVersionUID = 1L;

    public MEFlow(MPoint source, MPoint sink) {
        super(source, sink);
        // End 1 is the sink, so the head is drawn there.
        setArrowFlags(1, ARROW_HEAD);
    }
}
