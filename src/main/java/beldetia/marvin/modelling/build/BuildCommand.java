package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.FragmentPool;

/**
 * The BuildCommand class represents a build command in the hierarchy tree
 * which fetches conformer coordinates for its fragment.
 * @see BuildCommandBase
 */
public abstract class BuildCommand extends BuildCommandBase {

    /** Unsupported here.
     */
    int tryFastFallback() {
        // Always throws; this class offers no fast fallback.
        throw new UnsupportedOperationException("FastFallBack is not supported.");
    }

    int mdcount=0;
    int fallbackToOld=200;  // Fallback to non buffered coordinate acquisition
    int falsesBeforeMD=10;  // Number of failed conformers before starting MD
    int mdcountBeforeFallback=20;
    boolean requestRebuildProxy=false;
    public boolean canFallFAST=false;     // if true fallback to fast may occur
    public boolean fallFastOccured=false; // true if fallback to fastbuild occured

    int invokeBuildCallCounter=0;
    int invokeBuildCallCounterMD=0;

    BuildEffort lastFailedEffort=null;

    FragmentPool tmpPoolForOptimization=null;

    /** Creates a new BuildCommand instance.
     * @param settings cleansetting from which the BuildCommand chould
     * fetch its parameters.
     */
    public BuildCommand(CleanSettings settings) {
        super(settings);
    }

    /**
     * Builds, optimizes and filters conformers until the expected count is reached
     * or no more can be generated.
     * @param expectedConformers number of filtered conformers requested
     * @param reportAll passed on to the build invocations
     * @param flushPreselect not used here
     * @param optimizeAll not used here
     * @param debug debug output, may be null
     * @param effort build effort to use after the light build
     * @return The state of the fetching process: 1 = done, 2 = failed with the given effort, 3 = the process has been cancelled.
     */
    @Override
    protected int fetchCoordinates(int expectedConformers,boolean reportAll, boolean flushPreselect,
									boolean optimizeAll, debugPrintout debug,BuildEffort effort) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("fetchCoordinates()","expectedConformers="+expectedConformers+" effor="+effort.toString());
        // The error pools are created on the first call and kept for later calls. Soft errors left
        // over from an earlier effort can therefore still be optimized here.
        if (poolHardError==null)
            poolHardError = new FragmentPool(getFragment());
        if (poolSoftErrorBeforeOptimization==null)
            poolSoftErrorBeforeOptimization=new FragmentPool(getFragment());
        if (poolSoftErrorAfterOptimization==null)
            poolSoftErrorAfterOptimization=new FragmentPool(getFragment());
        if (tmpPoolForOptimization==null)
            tmpPoolForOptimization=new FragmentPool(getFragment());
        // The light build runs at most once per call. Later passes only try optimization and the
        // given effort.
        int maxLightBuildCount=1;
        // Each pass tries, in order: optimizing soft errors, the light build, then the given
        // effort. Any step that yields something restarts the pass, so optimization is always
        // retried first and neededConformers is recomputed.
        while (poolFilteredConformers.size()<expectedConformers) {
            int neededConformers=expectedConformers-poolFilteredConformers.size();
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Build loop started, needed="+neededConformers);
            if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(1)) verbosePrinter.print(1,"  " + poolFilteredConformers.size() +" conformers available, needed "+neededConformers+" more.");

            // Cancellation is checked once per pass, before any work, so a build call already
            // running is not cut short here.
            if (isCancelled()) {
                // Termiantion request, quit process
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Cancelled");
                return 3;
            }
            // try optimization
            if (effort.isAllowOptimization() &&
                (poolSoftErrorBeforeOptimization.size() != 0)) {
                if(debug!=null) {
                    debug.println("Optimization allowed, try (pool size="+poolSoftErrorBeforeOptimization.size()+")");
                    poolSoftErrorBeforeOptimization.printout("Soft error before optimization pool",debug);
                }
                if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(2)) verbosePrinter.print(2,"    Invoke optimization on soft errors");
                // Optimized results are taken from tmpPoolForOptimization, not added to the
                // filtered pool directly.
                int newConformers = poolSoftErrorBeforeOptimization.filterOptimize(neededConformers,tmpPoolForOptimization,poolSoftErrorAfterOptimization,poolHardError,poolStereoError,getOptLimit(),cleanSettings);
                if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(2)) verbosePrinter.print(2,"      "+newConformers+" new conformer(s) found");
                if (newConformers != 0) {
                    if(debug!=null) {
                        debug.println("NewConformers="+ newConformers +", new loop");
                        tmpPoolForOptimization.printout("tmp pool afetr opt",debug);
                    }
                    // Candidates equal to a filtered conformer within the energy and RMSD limits
                    // are dropped first. Only the rest move to the filtered pool.
                    int rc=tmpPoolForOptimization.removeDuplicates(this,poolFilteredConformers,getDenergyLimit(),getMinRMSD(),cleanSettings);
                    if (CleanArgs.doVerbose()) CleanArgs.verbose("Removed "+rc+" equivalents from new optimizeds");
                    if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(2) && rc>0) {
                        verbosePrinter.print(2,"      "+rc+" duplicate conformers ignored");
                    }
                    rc=tmpPoolForOptimization.moveAllTo(poolFilteredConformers);
                    if (CleanArgs.doVerbose()) CleanArgs.verbose("Added "+rc+" new to filtered");
                    continue; //new loop
                }
            }//optimization
            boolean lightBuildInvoked=maxLightBuildCount>0;
            if (maxLightBuildCount>0) {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Try light build (max="+maxLightBuildCount+")");
                maxLightBuildCount--;
                int newConformers = 0;
                while (true) {
                    if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(2)) verbosePrinter.print(2,"    Invoke light build");
                    int filtSizeBefore=poolFilteredConformers.size();
                    newConformers=callInvokeBuild(neededConformers, BuildEffort.LIGHTEST,reportAll);
                    int filtSizeAfter=poolFilteredConformers.size();
                    if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(2)) verbosePrinter.print(2,"      returned "+newConformers+" conformer(s) ("+(filtSizeAfter-filtSizeBefore)+" after filtering)");
                    if (CleanArgs.doVerbose()) CleanArgs.verbose("NewConformers="+newConformers+" filtBef="+filtSizeBefore+" filtAft="+filtSizeAfter);
                    if (filtSizeAfter>=expectedConformers) {
                        if (CleanArgs.doVerbose()) CleanArgs.verbose("All conformers generated");
                        break;
                    }
                    if (filtSizeAfter>filtSizeBefore) {
                        if (CleanArgs.doVerbose()) CleanArgs.verbose("Valid, filtered conformer generated, new loop");
                    } else {
                        if (CleanArgs.doVerbose()) CleanArgs.verbose("No new filtered conformer generated");
                        break;
                    }
                }
                // A nonzero raw count restarts the loop even if filtering kept none.
                // maxLightBuildCount is already 0 then, so the next pass skips the light build.
                if (newConformers != 0) {
                    if(debug!=null) debug.println("NewConformers="+newConformers+", new loop");
                    continue;
                }
                // State 1 of the last build also restarts the loop when nothing new came out.
                if (getStateLastInvokeBuild()==1) {
                    if (CleanArgs.doVerbose()) CleanArgs.verbose("Last invoke build succeed, new loop");
                    continue;
                }
            }//low effort build
            // With LIGHTEST as the given effort there is no heavier step to try.
            if (!effort.equals(BuildEffort.LIGHTEST)) {
                // try harder
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Try given build: "+effort.toString());
                if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(2)) verbosePrinter.print(2,"    Invoke heavier build");
                int filtSizeBefore=poolFilteredConformers.size();
                int newConformers = callInvokeBuild(neededConformers, effort, reportAll);
                int filtSizeAfter=poolFilteredConformers.size();
                if (verbosePrinter!=null && verbosePrinter.isVerbosityLevelEnabled(2)) verbosePrinter.print(2,"      returned "+newConformers+" conformer(s) ("+(filtSizeAfter-filtSizeBefore)+" after filtering)");
                if ((newConformers != 0) || (getStateLastInvokeBuild()==1)) {
                    if(debug!=null) debug.println("nc="+newConformers+", s="+getStateLastInvokeBuild()+", new loop");
                    continue; //new effort cycle
                }
            } else {
                if (CleanArgs.doVerbose()) CleanArgs.verbose("Effort==LIGHTEST, do not reinvoke build");
                // The light build was spent in an earlier pass, so this effort has nothing left to
                // produce conformers.
                if (!lightBuildInvoked) {
                    // nothing left to try with the lightest effort
                    break;
                }
            }
            //no new conformers has been generated
            // if nothing remained in the deposits
            if (poolRawGeneratedConformers.size()==0) {
                // no options
                break;
            }
        } // main build loop
        // Any filtered conformer counts as done (1), even if fewer than expected were found. Only
        // an empty filtered pool reports failure (2) and records the effort.
        if (poolFilteredConformers.size()==0) {
            if (CleanArgs.doVerbose()) CleanArgs.verbose("Filtered pool size is 0, report failed");

            lastFailedEffort=effort;
            return 2;
        } else {
            return 1;
        }
    }

}
