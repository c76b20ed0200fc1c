package beldetia.struc;

public class MPoint {
}
