package beldetia.struc.graphics;

public class MRArrow {
}
