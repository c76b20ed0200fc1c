package beldetia.struc;

public class RgMolecule {
}
