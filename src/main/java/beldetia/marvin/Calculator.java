package beldetia.marvin;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginFactory;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The command-line calculator: runs a calculator plugin on molecules and prints its output as a table.
 * <pre>Calculator &lt;plugin&gt; [-t type,...] [--parameter value]... &lt;molecule file or SMILES&gt;...</pre>
 */
public class Calculator {

    public static void main(String[] args) {
        try {
            run(args, System.out);
        } catch (Exception e) {
            // Only the message is printed, and the exit status is 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Runs the plugin named by args[0] on the molecules and prints the header and one row per molecule. */
    public static void run(String[] args, PrintStream out) throws Exception {
        // At least a plugin name and one more argument are needed.
        if (args.length < 2) {
            throw new IllegalArgumentException(
                    "Usage: Calculator <plugin> [-t type,...] [--parameter value]... <molecule file or SMILES>...");
        }
        PluginFactory factory = new PluginFactory(null);
        int index = factory.getPluginIndex(args[0]);
        // A negative index means no plugin of that name.
        if (index < 0) {
            throw new IllegalArgumentException("Unknown plugin: " + args[0]);
        }
        Properties params = new Properties();
        String[] types = {args[0]}; // by default the result type named as the plugin
        List<Molecule> mols = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-t") || args[i].equals("--type")) {
                // The value is the next argument, so i skips past it.
                types = args[++i].split(",");
            } else if (args[i].startsWith("--")) {
                // Any other "--name value" pair becomes a plugin and output parameter.
                params.setProperty(args[i].substring(2), args[++i]);
            } else if (new File(args[i]).isFile()) {
                try (MolImporter importer = new MolImporter(args[i])) {
                    for (Molecule m; (m = importer.read()) != null;) {
                        mols.add(m);
                    }
                }
            } else {
                mols.add(MolImporter.importMol(args[i]));
            }
        }
        CalculatorPlugin plugin = factory.getPlugin(index);
        plugin.setParameters(params);
        CalculatorPluginOutput output = factory.getOutput(index);
        output.setParameters(params);
        output.setOutputParameters(types);
        out.println("id\t" + output.getHeader());
        // Ids count from 1 in input order across all files and strings.
        for (int i = 0; i < mols.size(); i++) {
            // A molecule without a result stops the run with an exception, and the rows already
            // printed stay.
            runPlugin(plugin, mols.get(i));
            out.println((i + 1) + "\t" + output.getResult(mols.get(i)));
        }
    }

    /** Runs the plugin on the molecule; throws if it gives no result. */
    public static void runPlugin(CalculatorPlugin plugin, Molecule mol) throws PluginException {
        // The molecule is checked before it is set, so an unsuitable one fails early.
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol, true, false);
        if (!plugin.run()) {
            throw new PluginException(plugin.getProductName() + " gave no result for " + mol);
        }
    }
}
