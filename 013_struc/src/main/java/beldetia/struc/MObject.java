package beldetia.struc;

public class MObject {
}
