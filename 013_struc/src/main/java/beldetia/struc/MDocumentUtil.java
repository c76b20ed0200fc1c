package beldetia.struc;

public class MDocumentUtil {
}
