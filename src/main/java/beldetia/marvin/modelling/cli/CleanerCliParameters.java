/*
 * Holds the JCommander option fields read by CleanerCli; each field's initializer is the default
 * used when its flag is absent.
 */
package beldetia.marvin.modelling.cli;

import com.beust.jcommander.Parameter;

public class CleanerCliParameters {

    /**
     * help=true lets JCommander accept this flag without the usual parameter validation.
     */
    @Parameter(names="-h", help=true, description = "Display help message and exit.")
    public boolean help = false;

    @Parameter(names="-H3D", help=true, description = "Display command line options and Clean3D options string help and exit.")
    public boolean h3d = false;

    /**
     * When left null, null is passed straight to Clean3D.optimization3D.
     */
    @Parameter(names="-opts", description = "Options to pass to Clean3D. For details see '-H3D',")
    public String opts = null;

    @Parameter(names="-s", description = "Structure source to convert. Can not be used when option '-in' is specified. Expected to be in SMILES format.")
    public String src = null;

    @Parameter(names="-in", description = "Input to read from. Use '-' to read from stdin. Can not be used when option '-s' is specified.")
    public String in = null;

    /**
     * Only consulted on the -in path; the -s path always treats its input as SMILES.
     */
    @Parameter(names="-inf", description = "Input format; not recognized automatically. Use 'smiles' or 'sdf'.")
    public String inf = "smiles";

    @Parameter(names="-out", description = "Location to output 3D structures in SDF format. Use '-' for stdout")
    public String out = "-";

    /**
     * Used to build the sink that receives the source text of structures that fail to clean.
     */
    @Parameter(names="-err", description = "Location to output failed structures.")
    public String err = null;
}
