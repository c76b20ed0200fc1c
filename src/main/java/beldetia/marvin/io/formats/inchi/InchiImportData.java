package beldetia.marvin.io.formats.inchi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds the data needed to import from InChI: the InChI string, the optional
 * AuxInfo line and the import options.
 * Serialization uses the default field serialization.
 */
public class InchiImportData implements Serializable {

	private static final long serialVersionUID = 1L;
	
    /**
     * All three values are stored as given, with no null check, so a missing AuxInfo or option
     * string comes back as null.
     */
    private final String inchiBase;
    private final String auxInfo;
    private final String optC;


    public InchiImportData(String inchiBase, String auxInfo, String optC) {
        this.inchiBase = inchiBase;
        this.auxInfo = auxInfo;
        this.optC = optC;
    }


    public String getInchiBase() {
        return inchiBase;
    }


    public String getAuxInfo() {
        return auxInfo;
    }


    public String getOptC() {
        return optC;
    }

    /**
     * Only the default mechanism is used, so the stream form is exactly these three fields under
     * serialVersionUID 1.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
        ois.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException{
        oos.defaultWriteObject();
    }
}
