package beldetia.marvin.modelling;

/**
 * The settings of a 3D clean, read from its option string (see {@link TextUtils#tokenizeOptions}): an option is a
 * letter or a name in '[' ']', its arguments follow in '{' '}'.
 */
public class CleanSettings {

    static final String HELP = "The option string is a list of options: a letter or a name in [], each followed by"
            + " its arguments in {}, e.g. \"[mmff94]v{1}\".\n"
            + "  [mmff94]  minimise the energy with the MMFF94 force field (the default)\n"
            + "  v{n}      verbosity of the diagnostics on standard error: 0 silent (the default), 1 and more for more\n";

    /**
     * -1 means the option string had no v option, which keeps it apart from an explicit v{0}.
     */
    private int verboseLevel = -1;

    public CleanSettings(String opts) {
        for (String[] o : TextUtils.tokenizeOptions(opts, null)) {
            // A bare "v" without arguments is skipped without a message. A non-numeric argument
            // makes the constructor throw NumberFormatException.
            if (o[0].equals("v") && o.length > 1) {
                verboseLevel = Integer.parseInt(o[1]);
            } else if (!o[0].equalsIgnoreCase("mmff94")) {
                System.err.println("Unknown clean option ignored: " + o[0]);
            }
        }
    }

    /** The verbosity the option string gives, or -1 if it gives none. */
    public int getVerboseLevel() {
        return verboseLevel;
    }
}
