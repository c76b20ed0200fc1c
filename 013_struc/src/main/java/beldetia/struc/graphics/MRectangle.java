package beldetia.struc.graphics;

public class MRectangle {
}
