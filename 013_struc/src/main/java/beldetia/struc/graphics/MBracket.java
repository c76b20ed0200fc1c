package beldetia.struc.graphics;

/** A bracket drawn around an S-group. */
public class MBracket {
}
