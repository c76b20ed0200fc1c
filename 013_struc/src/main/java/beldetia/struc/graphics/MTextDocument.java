package beldetia.struc.graphics;

public class MTextDocument {
}
