/*
 * Each invokeBuild call takes the base command's conformers that have not been reported yet,
 * asking the base to build more when none are waiting. It reorders their atoms through a mapping
 * found by 3D substructure search and registers them with their energies unchanged. The mapping is
 * computed once and then reused, and reportedConformerCount moves forward so each base conformer
 * is passed on only once. The original molecule and the direct-child failure check come from the
 * base command, and the progress monitor is left uninitialized.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

// A buildcommand-proxy object reports the conformers of a base command
// remapped onto its own fragment.
public class BuildCommandProxy extends BuildCommand {

  private BuildCommand baseCommand=null;
  private BuildSequence.Build cmd=null;
  /**
   * Taken from the proxy build step; only its length is used, to check that the atom counts agree.
   */
  private int[] permTable=null;
  /**
   * Base-to-this atom mapping, filled on first use and then kept for all later conformers.
   */
  private int[] secondPerm=null;
  /**
   * Number of base conformers already copied; base conformers below this index are never reported
   * again.
   */
  int reportedConformerCount=0;

    @Override
    boolean hasDirectBuildChildFailed() {
        return baseCommand.hasDirectFragmentBuildChildFailed_0();
    }

  /** Extends the input parameter of the superclass with the base command
   * which is used to fetch the MM coordinates.
   */
  public BuildCommandProxy(BuildCommand parentCommand,BuildCommand baseCommand, BuildSequence.ProxyBuild cmd) {
    // Settings come from the base command, so both run with the same parameters.
    super(baseCommand.cleanSettings);
    this.baseCommand=baseCommand;
    this.cmd=cmd;
    permTable=cmd.getAtomperm();
    setParentCommand(parentCommand);
    addSubtree(baseCommand);
    doSkipProxBlenEqCheck();
  }

  /**
   * Does nothing, so no progress monitor is set up for the proxy.
   */
  @Override
  void initProgressMonitor() { }

  @Override
  myMolecule getOrigMol() {
    return baseCommand.getOrigMol();
  }

  @Override
  BuildSequence.Build getCommand() {
    return cmd;
  }

  @Override
  int invokeBuild(int expectedConformerCount, BuildEffort effort) {
      if (CleanArgs.verboseLevel>0) CleanArgs.verboseInc("Proxy invoked");
      int state = invokeBuildInternal(expectedConformerCount, effort);
      if (CleanArgs.verboseLevel>0) CleanArgs.verboseDec("Done:"+getStateString(state));
      return state;
  }

  int invokeBuildInternal(int expectedConformerCount, BuildEffort effort) {
    debugPrintout debug=CleanArgs.getDebug();
    if (debug!=null) debug.printB("Proxy invokeBuild()");
    double[][][] baseconfs=baseCommand.getCoordinates();
    int baseConfCount=0;
    if (baseconfs!=null) baseConfCount=baseconfs.length;
    // The base is asked to build only when no unreported conformers are waiting; the request adds
    // back the reported count, e.g. expected 2, base 3, reported 3 asks for 2.
    if (baseConfCount<=reportedConformerCount) {
        if (debug!=null) debug.printB("Invoke unerlying build");
        int ret=baseCommand.build(expectedConformerCount-baseConfCount+reportedConformerCount, effort);
        // Any non-success state from the base is passed through unchanged.
        if (ret!=1) return ret;
    }
    baseconfs=baseCommand.getCoordinates();
    baseConfCount=0;
    if (baseconfs!=null) baseConfCount=baseconfs.length;
    // A successful base build that produced nothing new is turned into the failed state 2.
    if (baseConfCount<=reportedConformerCount) {
        System.err.println("Warning! Inconsystent proxy build command.");
        return 2;
    }
    if (debug!=null) debug.println("Report "+(baseConfCount-reportedConformerCount)+" cached conformers");
    double[][][] newc=new double[baseConfCount-reportedConformerCount][][];
    double[] newe=new double[baseConfCount-reportedConformerCount];
    double basee[]=baseCommand.getEnergies();
        for (int i=0;i<newc.length;i++) {
            // The mapping is searched only once, with the first new conformer's geometry as the
            // query, and then reused for every following conformer.
            if (secondPerm==null) {
                if (debug!=null) debug.printBC("Generating second permutation");
                myMolecule basemol=baseCommand.getFragment().getFragMol();
                Molecule cxbasemol=basemol.getOriginalMolCopy();
                myMolecule thismol=getFragment().getFragMol();
                Molecule cxthismol=thismol.getOriginalMolCopy();
                double baseconf[][]=baseconfs[reportedConformerCount+i];
                Substructure3DSearch gSSS=new Substructure3DSearch();
                gSSS.setMolecules(cxbasemol, cxthismol);
                gSSS.setQueryCoordinates(baseconf);
                gSSS.setIgnoreExactMatching(false);
                gSSS.setIgnoreGeometryConstraints(false);
                if (!gSSS.findFirst()) {
                    if (debug!=null) {
                        debug.printBC("Remap error");
                        basemol.place3DApplet("Basemol actual", baseconf);
                    }
                    System.err.println("Remap error 1.");
                    // A failed mapping aborts the build with an exception instead of a state code.
                    throw new IndexOutOfBoundsException();
                }
                // Mapping table: secondPerm[j] is the atom position in thismol
                // for atom j of basemol
                secondPerm=gSSS.getResult();
                if (debug!=null) {
                    debug.printBC("Geometry mapping was succesful.");
                    basemol.place3DApplet("Basemol actual", baseconf);
                    double permconf[][]=new double[secondPerm.length][];
                    for (int j=0;j<secondPerm.length;j++)
                        permconf[j]=(double[])baseconfs[reportedConformerCount+i][secondPerm[j]].clone();
                    thismol.place3DApplet("Permutated", permconf);
                }
            }
            newc[i]=new double[permTable.length][];
            newe[i]=basee[reportedConformerCount+i];
            // The mapping, the permutation table and the fragment's atom count must all match
            // before copying, otherwise an exception is thrown.
            if (secondPerm.length!=permTable.length || permTable.length!=getFragment().getFragMol().a) {
                System.err.println("Consistency error in proxy");
                throw new NullPointerException();
            }
            // Each base atom j is cloned into slot secondPerm[j], so the stored arrays are not
            // shared with the base command.
            for (int j=0;j<secondPerm.length;j++)
                newc[i][secondPerm[j]]=(double[])baseconfs[reportedConformerCount+i][j].clone();
        }
    registerCoordinates(newc);
    registerEnergies(newe);
    // Moving to the base count makes the next call start after the conformers just registered.
    reportedConformerCount=baseConfCount;
    return 1;
  }

}
