package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * A format writer plugged into {@link beldetia.formats.MolExporter}.
 * The exporter calls {@link #open} once, {@link #convert} per molecule and
 * {@link #close} at the end; each returns the text to write (or null).
 */
public abstract class MolExportModule {

    /** The format string given to {@link #open}, e.g. {@code "mrv:P"}. */
    protected String format = "";

    /**
     * Takes the format string, passes its options (after the colon) to {@link #parseOption}.
     * @return the file header or null
     */
    public Object open(String fmt) throws MolExportException {
        format = fmt;
        int c = fmt.indexOf(':');
        // Without a colon there are no options; "mrv:P" gives the options "P".
        String opts = c < 0 ? "" : fmt.substring(c + 1);
        for (int i = 0; i < opts.length(); ) {
            int j = parseOption(opts, i);
            // Where parseOption does not advance, one character is skipped, so the loop always
            // ends and unknown letters are ignored.
            i = j > i ? j : i + 1;
        }
        return null;
    }

    /**
     * Reads the option starting at index i.
     * @return the index after the option, or i if it is not known here
     */
    protected int parseOption(String opts, int i) {
        return i;
    }

    public abstract Object convert(Molecule mol) throws MolExportException;

    /** @return the file footer or null */
    public Object close() throws MolExportException {
        return null;
    }

    /** A copy of the molecule, with its superatom S-groups expanded, that the module may change. */
    protected Molecule preconvert(Molecule mol) {
        // The clone comes first so that expanding the S-groups leaves the caller's molecule
        // unchanged.
        Molecule m = mol.cloneMolecule();
        m.expandSgroups();
        return m;
    }
}
