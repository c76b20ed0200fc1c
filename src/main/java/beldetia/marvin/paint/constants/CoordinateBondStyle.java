package beldetia.marvin.paint.constants;

/**
 * How a coordinate (dative) bond is drawn: as an arrow towards the acceptor or as a plain line.
 */
public enum CoordinateBondStyle {
    ARROW, LINE
}
