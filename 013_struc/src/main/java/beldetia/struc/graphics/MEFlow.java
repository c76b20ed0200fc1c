package beldetia.struc.graphics;

public class MEFlow {
}
