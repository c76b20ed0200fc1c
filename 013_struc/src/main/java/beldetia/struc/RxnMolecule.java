package beldetia.struc;

public class RxnMolecule {
}
