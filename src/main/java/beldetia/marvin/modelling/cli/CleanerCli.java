/*
 * Runs 3D cleaning from the command line. Arguments are parsed into CleanerCliParameters, and
 * input comes either from one inline SMILES string or from a file or stream in the chosen format.
 * Each structure goes through Clean3D. Structures that succeed are written as SDF to the output
 * location. Failures are echoed to standard error and also handed to the failed-structure sink
 * when one is composed. The input iterator, output sink and error sink are all closed in a finally
 * block, even if the loop throws.
 */
package beldetia.marvin.modelling.cli;

import beldetia.calculations.clean.Clean3D;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.struc.Molecule;

import com.beust.jcommander.JCommander;
import com.beldetia.calculations.common.ConsolePO;
import com.beldetia.calculations.io.CloseableIterator;
import com.beldetia.calculations.io.CloseableIterators;
import com.beldetia.calculations.io.CloseableSink;
import com.beldetia.calculations.io.CloseableStringSink;
import com.beldetia.calculations.io.Segmenter;
import com.beldetia.calculations.io.Segmenters;
import com.beldetia.calculations.io.StructureRecord;
import com.beldetia.calculations.io.StructureRecords;
import com.beldetia.calculations.io.formats.SmilesSegmenter;
import com.beldetia.calculations.util.CloseableLineIterator;
import com.beldetia.calculations.util.CmdlineUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Iterators;

import java.io.IOException;

/**
 * Example conversion program.
 */
public final class CleanerCli {
    private CleanerCli() {}


    public static void main(String[] args) throws MolFormatException, IOException {
        CleanerCliParameters p = new CleanerCliParameters();
        JCommander jc = new JCommander(p, args);
        jc.setProgramName(CleanerCli.class.getName());


        // Either help flag prints usage and returns before any input is opened; -H3D also prints
        // the Clean3D options text.
        if (p.help || p.h3d) {
            jc.usage();
            System.out.println();
            if (p.h3d) {
                System.out.println("Clean3D options string help");
                System.out.println();
                System.out.println(CleanArgs.getDefaultHelpMessage());
            }
            return;
        }


        // With no source at all the process exits with status 1.
        if (p.in == null && p.src == null) {
            System.err.println("ERROR! No structure source specified.");
            System.exit(1);
        }
        // When both sources are given, only a message is printed and the run continues; the -s
        // branch below is tested first, so the inline structure is the one used.
        if (p.in != null && p.src != null) {
            System.err.println("ERROR! Both inline and file/stream input is specified.");
        }

        String srclabel;
        CloseableIterator<StructureRecord> structures;
        Optional<CloseableStringSink> err;
        
        if (p.src != null) {
            //an inline structure source is in SMILES format
            srclabel = "inline structure";
            // The inline string becomes a one-element iterator, so the loop below runs exactly
            // once.
            structures = CloseableIterators.wrap(
            		Iterators.singletonIterator(
            				StructureRecords.ofSource(p.src, null)
            		)
            );
            // A SMILES segmenter is used only to compose the failed-structure sink, so a failing
            // inline structure is written back in its own input format.
            SmilesSegmenter inSegmenter = new SmilesSegmenter();
    	    err = inSegmenter.optionalComposer(CmdlineUtils.printStreamFromNullableLocation(p.err));
        } else {
            srclabel = p.in;
            Segmenter inSegmenter = Segmenters.ofFormat(p.inf);
            CloseableLineIterator inputLines = CmdlineUtils.lineIteratorFromLocation(p.in);
            // Input lines are grouped into per-structure segments by the format's segmenter, and
            // each segment is turned into a StructureRecord tagged with that segmenter's format
            // name.
            structures = 
            		CloseableIterators.wrapTransformed(inputLines, inSegmenter.segmentsFunction())
            		.transform(StructureRecords.ofSourceFunction(inSegmenter.getCxnFormatName()));
            err = inSegmenter.optionalComposer(CmdlineUtils.printStreamFromNullableLocation(p.err));
        }
        // Output is SDF regardless of the input format, sent to the -out location ("-" by
        // default).
        CloseableSink<Molecule> out =
        		Segmenters.ofFormat("sdf")
        		.composer(CmdlineUtils.printStreamFromLocation(p.out))
        		.transform(Segmenters.molExporter("sdf"));
        
        try {
            ConsolePO po = new ConsolePO("CLean3D of " + srclabel);
            // One-based running count of structures, used only in error messages.
            int no = 0;

            while (structures.hasNext()) {
                no++;
                StructureRecord s = structures.next();
                boolean ok = true;

                try {
                    Molecule m = s.getMolecule();
                    // A new Clean3D instance is created for every structure.
                    Clean3D cleaner = new Clean3D();
                    // The molecule is optimized in place, and a nonzero return marks failure; only
                    // molecules that return 0 are written.
                    int ret = cleaner.optimization3D(m, p.opts, null);
                    if (ret != 0) {
                        System.err.println("Error @ structure #" + no + ": return state is " + ret);
                        ok = false;
                    } else {
                        out.put(m);
                    }

                } catch (Exception e) {
                    System.err.println("Error @ structure #" + no + ": Exception " + e.getMessage());
                    e.printStackTrace();
                    ok = false;
                }
                // The original source text, not the partly cleaned molecule, is what gets reported
                // for a failure.
                if (!ok) {
                    System.err.println("Structure causing error:");
                    System.err.println(s.getSource());
                    if (err.isPresent()) {
                    	err.get().put(s.getSource());
                    }
                }
                // Progress advances once per record, whether it succeeded or failed.
                po.worked(1L);
            }
        } finally {
        	structures.close();
        	out.close();
        	if (err.isPresent()) {
        		err.get().close();
        	}
        }
    }
}
