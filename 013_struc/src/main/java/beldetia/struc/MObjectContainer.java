package beldetia.struc;

public interface MObjectContainer {
}
