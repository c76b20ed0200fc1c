package beldetia.struc.graphics;

public class MAtomSetPoint {
}
