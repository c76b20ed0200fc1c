package beldetia.struc.graphics;

public class MElectronContainer {
}
