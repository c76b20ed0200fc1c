package beldetia.struc.graphics;

public class MPolyline {
}
