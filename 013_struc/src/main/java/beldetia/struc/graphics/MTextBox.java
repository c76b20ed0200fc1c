package beldetia.struc.graphics;

public class MTextBox {
}
