/*
 * Produces an InChIKey line for a molecule through the JNI InChI wrapper. The static block
 * initialises Inchi before any conversion runs. convert first builds an InChI from the prepared
 * structure, then derives the key from that InChI. Both native calls lock on the JniInchiWrapper
 * class, so only one thread at a time is inside them. Every failure surfaces as a
 * MolExportException that carries only the message.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import net.sf.jniinchi.JniInchiInput;
import net.sf.jniinchi.JniInchiOutput;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;

public class InchikeyExport extends InchiExport {

    static {
        Inchi.init();
    }


    @Override
    public Object convert(Molecule mol) throws MolExportException {
        try {
            mol = initInchi(mol);
            auxInfoNeeded = true;
            inchikeyNeeded = true;
            String inchiopts = createOptionString(mol);
            JniInchiStructure jnistruc = new JniInchiStructure();
            convertStructure(mol, jnistruc);

            JniInchiOutput jniout;
            synchronized (JniInchiWrapper.class) {
                jniout = JniInchiWrapper.getInchi(new JniInchiInput(jnistruc, inchiopts));
            }
            switch (jniout.getReturnStatus()) {
                case OKAY:
                    break;
                // Warnings are printed to stderr only when warningsNeeded is set, and the
                // conversion carries on.
                case WARNING: {
                    if (warningsNeeded) {
                        System.err.println(jniout.getMessage());
                    }
                    break;
                }
                case EOF:
                    throw new MolExportException("No structure found.");
                default: throw new MolExportException(jniout.getMessage());
            }
            String inchiKey;
            synchronized (JniInchiWrapper.class) {
                inchiKey = JniInchiWrapper.getInchiKey(jniout.getInchi()).getKey();
            }
            // A null or empty key is treated as a failure.
            if (inchiKey != null && inchiKey.length() > 0) {
                return "InChIKey=" + inchiKey + "\n";
            }
            throw new MolExportException("Native code can not generate inchikey from structure.");
        } catch (Exception e) {
            throw new MolExportException(e.getMessage());
        }
    }

}
