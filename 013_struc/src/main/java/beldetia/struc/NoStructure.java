package beldetia.struc;

public class NoStructure {
}
