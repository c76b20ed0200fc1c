package beldetia.struc.graphics;

public class MElectron {
}
