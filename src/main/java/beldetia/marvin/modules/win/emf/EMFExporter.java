package beldetia.marvin.modules.win.emf;

/** Exports a molecule, given as a string in some format, to an EMF picture. */
public interface EMFExporter {
    /**
     * The molecule, format and parameters are set before one of the export calls.
     */
    void setMolecule(String mol);

    void setFormat(String format);

    void setParams(String params);

    byte[] exportToEMFBinary();

    void exportToFile(String fileName);

    /** False once the exporter has failed; then the export methods do nothing. */
    boolean isUsable();

    void release();
}
