package beldetia.struc;

public class MDocument {
}
