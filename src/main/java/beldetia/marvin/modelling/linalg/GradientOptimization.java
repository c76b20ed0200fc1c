/*
 * Minimizes a function reached through FunctionToMinimize by alternating outer steps (steepest
 * descent or a conjugate-gradient step) with inner searches. Each search fits a Hessian in the
 * subspace spanned by stored points and solves a shifted eigenvalue problem for the next step.
 * run() loops: it reads variables, gradient and value from the function, asks doStep for a step,
 * and calls setVariables with the moved point until convergence, cancellation, the step limit or a
 * zero step. doStep records each point in two history stores: one of up to storageSizeLimit points
 * for the search, and one of two points for outer steps and convergence. The adaptive step limit,
 * the counters and the search flags all live in fields shared across calls, so each doStep call
 * expects the point reached by the previous step.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;
import beldetia.marvin.modelling.util.U;

import com.google.common.base.Stopwatch;

import java.util.BitSet;
import java.util.concurrent.TimeUnit;

/**
 * Gradient optimization algorithm.
 */
public class GradientOptimization {

    // Generic parameters
    private final double gold = 1.0 + Math.sqrt(5.0) / 2.0;

    // Interface to verbose printout
    private int verboseLevel = 0;
    /**
     * Replaced by setVerbosePrinter; several trace messages bypass it and go to System.err
     * directly.
     */
    private VerbosePrinter verbose = null;

    //// Algorithm control 
    private double steepestDescentScaleFactor = 1.0;                    // Scale factor for steepest descent gradient projection. 
    private boolean steepestDescent = true;
    private boolean conjugateGradient = true;                           // Start with conjugated gradient.
    private boolean fullAutomaticAlgorithm = false;
    /**
     * When either this or rationalFunctionOptimization is set, doStep's outer branch adds no SD or
     * CG step, so the returned step is only the move back to the front stored point.
     */
    private boolean quasyNewtonBFGS = false;
    private boolean rationalFunctionOptimization = false;
    private boolean linearSearch = true;
    private boolean multiDimensionalSearch = false;
    private boolean forcedMinimization = true;                          // Do search on best pointVector, use always the best value points of the subspace...

    // Function controller interface
    private FunctionToMinimize function = null;                         // Function controller

    ////////// Parameters /////////////
    //// Algorithm parameters 
    private double searchGradientCosLimit = 0.1;                        // Gradient cosine limit for strong oscillations and other failures.
    /**
     * Gradient RMS below which finish() lets a failed search keep its history instead of emptying
     * it.
     */
    private double finishGradientRMSLimit = 1.0e-4;
    /**
     * Checked in doStep only when no inner search step is pending; meeting it sets
     * optimizationConverged, empties both histories and returns a zero step.
     */
    private double stopAtGradientMax = 1.0e-8;                          // Emergency exit when gradient Max drops under this value.

    ////////// Convergence check parameters /////////////
    private double gradientRMSLimit = 1.0e-8;                             // Gradient RMS convergence limit (no gradient scaling here...)
    /**
     * Ratio allowed between a maximum component and its RMS limit: converged, printSummaryLine,
     * controlStepSize and the step-limit updates all take a max limit as RMS limit times this,
     * e.g. 0.1 * 4 = 0.4 for steps.
     */
    private double maxLimitFactor = 4.0;                                // Factor for back projecting convergence criteria for components
    /**
     * Zero turns the cap off; when positive, increasedLimit never raises stepRMSLimit above this
     * divided by maxLimitFactor, e.g. 0.2 / 4 = 0.05.
     */
    private double maxStepComponent = 0.0;                              // Step length component limit in angstroms
    /**
     * Used only by the convergence tests: the step RMS threshold there is gradientRMSLimit times
     * this, 3e-8 with the defaults, not the adaptive stepRMSLimit.
     */
    private double stepLimitFactor = 3.0;                               // Convergence limit for step limit (RMS, gradient * 3)
    /**
     * Adaptive limit on step RMS. setStepControl grows or shrinks it after each step and
     * controlStepSize applies it. The search also fails when, after more than 13 inner steps, it
     * falls below 1e-6 times the best point's gradient RMS.
     */
    private double stepRMSLimit = 0.1;                                  // Current value of step limit (angstrom)
    /**
     * Passed to every OrthogonalBasis built for a history; when addVector rejects a difference
     * vector, the matching stored point is removed.
     */
    private double smallOverlapLimit = 1.0e-7;                          // Subspace vector overlap degeneration limit
    /**
     * Tolerance on value comparisons: a point must beat another by more than this to be reordered
     * ahead of it, or be worse by more than this to count as worse in setStepControl and finish.
     */
    private double noEnergyDifference = 1.0e-10;
    /**
     * Floor for shifted Hessian eigenvalues in the search, and the margin added when a
     * non-positive lowest eigenvalue sets lambdaLimit.
     */
    private double eigenValueLimit = 1.0e-4;
    //// Inner step control
    private int storageSizeLimit = 8;

    ////////// Convergence steppers /////////////
    private int numberOfSteps = 0;                                      // Total number of steps
    /**
     * Reset to 0 at each outer step. A nonzero value means a search is in progress; it keeps run()
     * looping past maxNumberOfOuterSteps and blocks both the cancel exit and the hard-gradient
     * exit.
     */
    private int numberOfInnerSteps = 0;                                 // Number of steps in current outer step 
    private int numberOfOuterSteps = 0;                                 // Number of outer steps
    /**
     * continueRun raises this temporarily so that a further run can go past the outer steps
     * already done.
     */
    private int maxNumberOfOuterSteps = 5000;                             // Maximum number of outer steps
    /**
     * An active search fails once this many inner steps have been taken.
     */
    private int maxNumberOfInnerSteps = 100;
    /**
     * When failures exceed this count, doStep returns a zero step without an outer step. The count
     * clears when a search converges or a fresh run starts.
     */
    private int maxNumberOfSearchFails = 5;
    private int numberOfSearchFails = 0;
    /**
     * Set only inside continueRun; it tells run() to keep histories, counters and flags from the
     * previous run.
     */
    private boolean continueOptimization = false;

    ////////// Run internal variables /////////////
    private double[] gradient = null;                                   // Cartesian gradient of current (calculated) coordinates 
    private double[] variables = null;                                  // Cartesian coordinates
    private double fValue = Double.POSITIVE_INFINITY;                   // Current function value
    /**
     * Filled from the best search point when a search fails, or from a linear combination of
     * stored points when a search converges.
     */
    private double[] tmpGradient = null;                                // Reconstructed gradient 
    private double[] tmpVariables = null;                               // Reconstructed cartesian coordinates 
    /**
     * Value paired with tmpVariables, taken from the best point or from the front stored value.
     */
    private double tmpValue = Double.POSITIVE_INFINITY;
    /**
     * Shared with callers: doStep writes its result into this array and returns it, so a caller
     * holding the array sees it overwritten on the next call.
     */
    private double[] step = null;                                       // last calculated step in cartesian space;
    /**
     * Holds up to storageSizeLimit points, with the newest or best point in front. The search fits
     * its subspace Hessian from differences to that front point, and every step is taken relative
     * to it. Created on the first doStep call.
     */
    private HistoryStorage combinedHistory = null;                                // History storage for of this run
    /**
     * Holds only the last two outer-step points. The conjugate-gradient step, the convergence test
     * and outer step-limit control use them.
     */
    private HistoryStorage outerHistory = null;                                // History storage for of this run
    private double[][] projectedSteps = null;                           // Projected steps to subspace.
    private double[][] projectedGradientChanges = null;                           // Projected gradients to subspace.
    private double[] projectedGradient = null;                           // Projected gradient to subspace.
    /**
     * Lowest-valued point seen in the current search; a failed search restarts from it. It wraps
     * stored row arrays rather than copies.
     */
    private Storage bestSearchPoint = null;

    ////////// Control flags /////////////
    private boolean searchActive = false;                               // Search is/not active  
    private boolean searchFailed = false;                               // Bad values were found in search... 
    private boolean searchConverged = false;                            // Search converged...
    private boolean negativeEigenvalue = false;                            // Search reported negative eigenvalue in the subspace spanned by the base vectors...
    private boolean doGDIIS = false;
    /**
     * Set only at an outer step or by the hard gradient limit; run() stops applying steps once it
     * is true.
     */
    private boolean optimizationConverged = false;
    /**
     * When false, converged() checks only the gradient RMS and maximum.
     */
    private boolean useStepCriteria = true;
    /**
     * Applied to every difference of coordinates or gradients before use; the default Corr returns
     * the vector unchanged.
     */
    private ChangeCorrector cc = new Corr();
    /**
     * Accumulate the time spent inverting the step matrix and diagonalizing the subspace Hessian;
     * printSummaryLine reports both in microseconds through st1 and st2.
     */
    private Stopwatch w1 = null, w2 = null;
    long st1 = 0, st2 = 0;

    /**
     * One point: coordinates, gradient and value, holding the arrays it is given without copying
     * them.
     */
    private class Storage {

        Storage(double[] v, double[] g, double f) {
            variables = v;
            gradient = g;
            fValue = f;
        }
        double[] variables = null;
        double[] gradient = null;
        double fValue = Double.POSITIVE_INFINITY;
    }

    /**
     * Fixed-capacity list of points with preallocated row arrays. Rows move by reference when
     * entries shift, and setStorage copies new data into a row, so arrays are recycled rather than
     * reallocated. Entry 0 is the reference point for a subspace basis built from x[i] - x[0].
     */
    private class HistoryStorage {

        /**
         * storageSize counts live entries at indexes 0 to storageSize-1; rows past it are spare
         * arrays kept for reuse.
         */
        private int storageSize = 0, storageSizeLimit = 0;
        double[][] xStorage = null;                                         // History storage for positions
        double[][] gStorage = null;                                         // History storage for gradients
        double[] valStorage = null;                                         // History storage for function values
        private JLinAlg.OrthogonalBasis subspaceBasis = null;

        public HistoryStorage(int storageLimit, int vectorLength) {
            xStorage = new double[storageLimit][vectorLength];
            gStorage = new double[storageLimit][vectorLength];
            valStorage = new double[storageLimit];
            // One fewer basis vector than points, since the basis spans differences from entry 0.
            subspaceBasis = new JLinAlg.OrthogonalBasis(storageLimit - 1);
            storageSizeLimit = storageLimit;
            storageSize = 0;
        }

        /**
         * Shrinks the storage; larger values are ignored.
         *
         * @param storageSize
         */
        public void setStorageSize(int storageSize) {
            // Only shrinking has an effect. Setting 0 empties the store and leaves the basis null,
            // since rebuildBasis builds none for zero entries.
            if (storageSize < this.storageSize) {
                this.storageSize = storageSize;
                rebuildBasis();
            }
        }

        public int getStorageSize() {
            return storageSize;
        }

        /**
         * Rebuilds the subspace basis, dropping entries that are linearly dependent.
         */
        public void rebuildBasis() {
            JLinAlg.OrthogonalBasis b = null;
            if (storageSize > 0) {
                b = new JLinAlg.OrthogonalBasis(storageSize, smallOverlapLimit);
                // i-- revisits the same index, because removeFromStorage shifts the next entry
                // into it and shrinks storageSize, which the loop bound re-reads.
                for (int i = 1; i < storageSize; i++) {
                    if (!b.addVector(cc.correct(JLinAlg.vectSubtract(xStorage[i], xStorage[0])))) {
                        removeFromStorage(this, i);
                        i--;
                    }
                }
            }
            subspaceBasis = b;
        }
    }

    /**
     * Non-static inner class, so each instance belongs to an optimizer; thrown when run has no
     * function and by the storage index checks.
     */
    public class GradientOptimizationException extends Exception {

        private static final long serialVersionUID = -8973876294111029202L;

        public GradientOptimizationException() {
            super();
        }

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    public GradientOptimization() {
        // Both constructors print through VerbosePrinterImplementation until setVerbosePrinter
        // replaces it.
        verbose = new VerbosePrinterImplementation();
    }

    public GradientOptimization(FunctionToMinimize function) {
        verbose = new VerbosePrinterImplementation();
        this.function = function;
    }

    /**
     * Start/restart geometry optimization. When optimization is restarted
     * after a finished previous run ( e.g. reaching maxNumberOfOuterSteps occures)
     * new number limit for maximum number of outer steps is calculated and the the
     * run continued with the same step history. 
     *
     * @return true when convergence is reached.
     * @throws beldetia.marvin.modelling.linalg.GradientOptimization.GradientOptimizationException
     */
    public boolean continueRun() throws GradientOptimizationException {
        // With numberOfOuterSteps at 0, the limit is left alone and continueOptimization stays
        // false, so run() starts afresh.
        int origMaxNumberOfOuterSteps = maxNumberOfOuterSteps;
        if (numberOfOuterSteps > 0) {
            // Grows in multiples of the original limit, floored at 1. With a limit of 10 after 23
            // outer steps it becomes 20, then 30, the first value above 23.
            maxNumberOfOuterSteps = Math.max(maxNumberOfOuterSteps, 1);
            while (maxNumberOfOuterSteps <= numberOfOuterSteps) {
                maxNumberOfOuterSteps += Math.max(origMaxNumberOfOuterSteps, 1);
            }
            if (verboseLevel > 0) {
                verbose.println("Continue optimization, change limit for number of outer steps to: " + maxNumberOfOuterSteps);
            }
            continueOptimization = true;
        }
        boolean ok = run();
        // Restores the caller's limit and turns continuation off, so a later plain run() starts
        // fresh.
        maxNumberOfOuterSteps = origMaxNumberOfOuterSteps;
        continueOptimization = false;
        return ok;
    }

    /**
     * Start/restart geometry optimization.
     * @return true when convergence is reached.
     * @throws beldetia.marvin.modelling.linalg.GradientOptimization.GradientOptimizationException
     */
    public boolean run() throws GradientOptimizationException {
        if (verboseLevel > 3) {
            verbose.println("GradientOptimization.run()");
        }
        // A fresh run empties both histories and clears counters and flags; the adaptive
        // stepRMSLimit and the step array are kept from earlier runs.
        if (!continueOptimization) {
            if (verboseLevel > 3) {
                verbose.println("!continueOptimization");
            }
            if (outerHistory != null) {
                outerHistory.setStorageSize(0);
            }
            if (combinedHistory != null) {
                combinedHistory.setStorageSize(0);
            }
            bestSearchPoint = null;
            searchActive = false;
            searchConverged = false;
            searchFailed = false;
            numberOfInnerSteps = 0;
            numberOfSteps = 0;
            numberOfOuterSteps = 0;
            numberOfSearchFails = 0;
            negativeEigenvalue = false;
            doGDIIS = false;
            optimizationConverged = false;
            if (verboseLevel > 0) {
                function.print("Method run()");
            }
        }

        // No function....
        if (function == null) {
            throw new GradientOptimizationException("Function interface has not bee initialized");
        }

        // Init values ... 
        boolean convergenceOK = false;

        ////// Cycle to make all steps
        boolean loop = true;
        // Each pass evaluates the function at its current variables, so the point just set through
        // setVariables is what doStep sees next.
        do {
            if (verboseLevel > 3) {
                verbose.println("do { ...");
            }

            // Polled first on every pass, so a cancellation during a search returns false without
            // evaluating the function.
            if (function.isCancelled()) {
                if (verboseLevel > 3) {
                    verbose.println("function.isCancelled() ... ");
                }
                return false;
            }

            // Get gradient from function
            if (verboseLevel > 3) {
                verbose.println("call getVariables()");
            }
            variables = function.getVariables();
            if (verboseLevel > 3) {
                verbose.println("variables: " + U.sel(variables));
                verbose.println("call getFunctionGradient()");
            }
            gradient = function.getFunctionGradient();
            if (verboseLevel > 3) {
                verbose.println("variables: " + U.sel(variables));
                verbose.println("gradient: " + U.sel(gradient));
                verbose.println("call getFunctionValue()");
            }
            fValue = function.getFunctionValue();
            if (verboseLevel > 3) {
                verbose.println("variables: " + U.sel(variables));
                verbose.println("gradient:  " + U.sel(gradient));
                verbose.println("fValue:    " + fValue);
            }

            // A NaN value ends the run as not converged before doStep records the point.
            if (Double.isNaN(fValue)) {
                if (verboseLevel > 0) {
                    verbose.println("fValue is NaN");
                    function.print("fValue is NaN");
                }
                return false;
            }

            // Variable show...
            if (verboseLevel > 3) {
                System.err.println("Gradient RMS is: " + JLinAlg.VectRMS(gradient));
                function.print("Gradient RMS is: " + JLinAlg.VectRMS(gradient));
            }

            // Find stationary point
            step = doStep(variables, gradient, fValue, step);
            if (verboseLevel > 3) {
                ErrPrint.errPrint("Step:", step);
            }

            // Check convergence
            convergenceOK = isOptimizationConverged();
            if (!convergenceOK) {
                // Moves to variables + step. Because doStep adds x0 - variables, this lands at the
                // front stored point plus the computed step.
                function.setVariables(JLinAlg.VectAdd(variables, step, variables));
            }

            // Consider point after cancel ...
            if (numberOfInnerSteps == 0 && function.isCancelled()) {
                if (verboseLevel > 0) {
                    function.print("isOptimizationConverged(): " + isOptimizationConverged());
                }
                return isOptimizationConverged();
            }

            // Check finish...
            loop = (numberOfOuterSteps < maxNumberOfOuterSteps) || (numberOfInnerSteps > 0);

            loop = loop && !convergenceOK;
            // A zero step ends the loop unless the gradient meets the gradient-only criteria.
            loop = loop && (JLinAlg.VectRMS(step) != 0.0 || gradientConverged(gradient));
            // After two outer steps, the loop also stops if the outer history falls to one entry.
            if (numberOfOuterSteps > 2) {
                loop = loop && (outerHistory.storageSize > 1);
            }

        } while (loop);

        // Final report...
        if (verboseLevel == 1) {
            printSummaryLine();
        }
        if (verboseLevel > 0) {
            verbose.println("Converged: " + convergenceOK);
            function.print("Converged: " + convergenceOK);
        }

        // Convergence 
        return convergenceOK;
    }

    /**
     * Uses, and overwrites, the optimizer's own step buffer.
     */
    public double[] doStep(double[] variables, double[] gradient, double functionValue) {
        return doStep(variables, gradient, functionValue, null);
    }

    /**
     * Records the point, then either advances the subspace search or takes an outer step, and
     * returns a step to add to the variables. Counters, histories, flags and stepRMSLimit all
     * change on each call.
     */
    public double[] doStep(double[] variables, double[] gradient, double functionValue, double[] step) {

        boolean ok = true;
        if (step == null) {
            // A caller-supplied array replaces the buffer, so its length must equal
            // variables.length.
            if (this.step == null) {
                this.step = new double[variables.length];
            }
            step = this.step;
        }

        // SW error
        if (this.step != step) {
            this.step = step;
        }

        // Step init 
        JLinAlg.VectClear(step);

        // Storage is not created, create it....
        if (combinedHistory == null) {
            int len = variables.length;
            combinedHistory = new HistoryStorage(storageSizeLimit, len);
            outerHistory = new HistoryStorage(2, len);
        }

        // Store gradients, coordinates and energy
        ok = store(combinedHistory, variables, gradient, functionValue);
        if (!ok) {
            return step;
        }

        // Check gradient maximum vs. hard gradient limit
        if ((JLinAlg.VectMaxComponent(gradient, true) <= stopAtGradientMax) && numberOfInnerSteps == 0) {
            optimizationConverged = true;
            searchActive = false;
            resetStorage();
            JLinAlg.VectClear(step);
            if (verboseLevel > 3) {
                function.print();
            }
            if (verboseLevel > 1) {
                System.err.println("Convergence because gradient reached hard gradient limit: " + stopAtGradientMax);
            }
            if (verboseLevel > 1) {
                printSummaryLine();
            }
            return step;
        }

        // Init/reset...
        negativeEigenvalue = false;

        // Subspace overlap problem check...
        if (combinedHistory.storageSize < 2 && searchActive) {
            if (verboseLevel > 3) {
                verbose.println("Subspace collapsed...");
                numericSecondDerivatives();
                if (function != null) {
                    function.print();
                }
            }
            searchActive = false;
        }

        // Prepare...
        this.gradient = gradient;
        this.variables = variables;
        this.fValue = functionValue;
        this.searchFailed = false;
        this.searchConverged = false;

        // Do search, recover etc. if necessary 
        if (searchActive) {
            if (searchActive && verboseLevel > 3) {
                printSummaryLine();
            }

            // Do step
            multiDimensionalSearch(combinedHistory);

            if (searchActive && verboseLevel > 3) {
                printSummaryLine();
            }

            // Counted before the failure test, so with maxNumberOfInnerSteps at 100 the hundredth
            // inner step fails a search that is still active.
            numberOfInnerSteps++;

            // Too many inner steps or a zero step without convergence fails the search
            searchFailed = searchFailed || searchActive && numberOfInnerSteps >= maxNumberOfInnerSteps
                    || !searchConverged && JLinAlg.VectRMS(step) == 0.0;

            // A failed search ends here, and the next outer step starts from the best point it
            // found.
            if (searchFailed) {
                numberOfSearchFails++;

                // Past the failure budget (the sixth failure with the default of 5), a zero step
                // is returned with no outer step or convergence check. run() then stops unless the
                // gradient is converged.
                if (numberOfSearchFails > maxNumberOfSearchFails) {
                    JLinAlg.VectClear(step);
                    return step;
                }

                if (verboseLevel > 3) {
                    verbose.println("Search failed, use best point.");
                }
                searchActive = false;

                // Use best point
                tmpVariables = bestSearchPoint.variables;
                tmpGradient = bestSearchPoint.gradient;
                JLinAlg.VectClear(step);
                tmpValue = bestSearchPoint.fValue;

                // Set new position & gradient
                if (!finish()) {
                    if (verboseLevel > 3) {
                        verbose.println("Search failed, not in final stage, reset storage.");
                    }
                    resetStorage();
                    store(combinedHistory, tmpVariables, tmpGradient, tmpValue);
                }

            } else if (searchConverged) {
                // A converged search resets the failure count, so the budget counts failures since
                // the last converged search.
                numberOfSearchFails = 0;
            }
        }

        // End of search or isolated geometry optimization step: do outer step
        if (!searchActive) {
            boolean storeOK = false;
            if (searchFailed) {
                // After a failure, the outer history records the best point's coordinates and
                // gradient instead of the current ones.
                storeOK = store(outerHistory, tmpVariables, tmpGradient, functionValue);
            } else {
                storeOK = store(outerHistory, variables, gradient, functionValue);
            }
            if (!storeOK) {
                return step;
            }

            // Do the step, SD or CG only; RFO and BFGS are not implemented
            if (!rationalFunctionOptimization && !quasyNewtonBFGS) {

                // The CG step applies controlStepSize itself; the steepest-descent step is limited
                // here.
                if (conjugateGradient) {
                    conjugateGradientStep(outerHistory, step);
                } else {
                    steepestDescentStep(outerHistory.gStorage[0], step);
                    controlStepSize(step);
                }
            }
        }

        // Do step from reference value gradient,value etc
        JLinAlg.VectAdd(
                cc.correct(JLinAlg.vectSubtract(combinedHistory.xStorage[0], variables)),
                step,
                step);

        // Step. stepControl and debug output.
        numberOfSteps++;
        // Adjusts stepRMSLimit from the point just evaluated, so the next step's size reflects
        // whether this one improved the value.
        setStepControl();
        if (verboseLevel > 2 && numberOfSteps > 0 && !searchFailed && !searchConverged) {
            printSummaryLine();
        }

        // Convergence check
        if (!searchActive) {
            numberOfOuterSteps++;
            if (outerHistory.storageSize > 1) {
                optimizationConverged = converged(gradient, cc.correct(JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]))) && !searchFailed && !negativeEigenvalue;
                if (verboseLevel > 3) {
                    verbose.println("Convergence: " + converged(gradient, cc.correct(JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]))) + " " + searchFailed);
                }
            }
            if (verboseLevel > 1) {
                printSummaryLine();
            }
            // Every non-converged outer step opens a new search, so outer steps and inner searches
            // alternate.
            numberOfInnerSteps = 0;

            // Aggressive search start immediately
            searchActive = !optimizationConverged;
        }

        // SW error
        if (this.step != step) {
            JLinAlg.VectCopy(step, this.step);
        }

        // Return step vector
        return step;
    }

    /**
     * Search step in the subspace spanned by the stored history.
     *
     * @param hS
     */
    private void multiDimensionalSearch(HistoryStorage hS) {
        doGDIIS = false;
        double lambdaLimit = 0.0;
        // Created from the front entry on the first search pass and kept across passes until a
        // fresh run clears it.
        if (bestSearchPoint == null) {
            bestSearchPoint = getStorageItem(hS, 0);
        }
        if (numberOfSteps == 0) {
            bestSearchPoint = getStorageItem(hS, 1);
        }
        // With forcedMinimization, the front entry becomes the best point only if its value is at
        // most the best value plus noEnergyDifference. Otherwise, after more than 13 inner steps,
        // a step limit below 1e-6 times the best gradient RMS fails the search; a gradient RMS of
        // 0.01 gives a threshold of 1e-8.
        if (!forcedMinimization || (hS.valStorage[0] < (bestSearchPoint.fValue + noEnergyDifference))) {
            // Save best coordinates for recovery...
            Storage s = getStorageItem(hS, 0);
            s.fValue = Math.min(bestSearchPoint.fValue, s.fValue);
            bestSearchPoint = s;
        } else if (numberOfInnerSteps > 13 && stepRMSLimit < (1.0e-6 * JLinAlg.VectRMS(bestSearchPoint.gradient))) {
            // Step drops to low...
            searchConverged = false;
            searchFailed = true;
            if (verboseLevel > 3) {
                verbose.println(" Too small step limit, search failed.");
            }
            return;
        }

        /// Orthogonalize steps
        int nStoredSteps = hS.storageSize - 1;
        projectedSteps = new double[nStoredSteps][];
        projectedGradientChanges = new double[nStoredSteps][];

        // Both differences are expressed as components on the subspace basis, giving short
        // vectors, one per stored step.
        for (int i = 0; i < nStoredSteps; i++) {
            projectedSteps[i] = hS.subspaceBasis.getComponents(cc.correct(JLinAlg.vectSubtract(hS.xStorage[i + 1], hS.xStorage[0])), projectedSteps[i]);
            projectedGradientChanges[i] = hS.subspaceBasis.getComponents(cc.correct(JLinAlg.vectSubtract(hS.gStorage[i + 1], hS.gStorage[0])), projectedGradientChanges[i]);
        }

        /// Normalize scaled & projected steps to first one
        double sScale = 1.0 / Math.sqrt(JLinAlg.VLength(projectedSteps[0]));
        for (int i = 0; i < nStoredSteps; i++) {
            JLinAlg.VectScale(projectedSteps[i], sScale, projectedSteps[i]);
            JLinAlg.VectScale(projectedGradientChanges[i], sScale, projectedGradientChanges[i]);
        }

        // gCos is the projected gradient length divided by the full gradient length; it is
        // compared with searchGradientCosLimit below.
        projectedGradient = hS.subspaceBasis.getComponents(hS.gStorage[0], null);
        double pLen = Math.sqrt(JLinAlg.VDot(projectedGradient, projectedGradient));
        double gLen = Math.sqrt(JLinAlg.VDot(hS.gStorage[0], hS.gStorage[0]));
        double gCos = pLen / gLen;
        if (verboseLevel > 3) {
            verbose.println("multidimensionalSearch gradient cosine:" + gCos);
            verbose.println("Curviture check: " + hS.valStorage[0] + " best: " + bestSearchPoint.fValue);
        }

        // Convergence is claimed provisionally when the current value equals the best value; the
        // eigenvalue test below may withdraw it.
        if (fValue == bestSearchPoint.fValue || !forcedMinimization) {
            searchConverged = true;
        }

        // Subspace gradient change / step overlap matrix
        JLinAlg.Matrix dGtdX = new JLinAlg.Matrix(nStoredSteps, nStoredSteps);
        for (int i = 0; i < nStoredSteps; i++) {
            for (int j = 0; j < nStoredSteps; j++) {
                dGtdX.setElement(i, j, JLinAlg.VDot(projectedGradientChanges[i], projectedSteps[j]));
            }
        }

        JLinAlg.Matrix dXt = new JLinAlg.Matrix(projectedSteps);
        if (w1 == null) {
            w1 = Stopwatch.createStarted();
        }
        if (!w1.isRunning()) {
            w1.start();
        }

        dXt = dXt.getInverse();

        w1.stop();

        /////////////////////////// Calc & diagonalize subspace Hessian
        JLinAlg.Matrix dGtdXdXi = JLinAlg.mMtMultiply(dGtdX, dXt); // Simpler yet
        // Hessian estimate in subspace coordinates, formed by multiplying the gradient-change/step
        // products by the inverse step matrix twice.
        JLinAlg.Matrix subSpaceHessian = JLinAlg.mMMultiply(dXt, dGtdXdXi);

        if (w2 == null) {
            w2 = Stopwatch.createStarted();
        }
        if (!w2.isRunning()) {
            w2.start();
        }

        // The overlap test below reads aLEV and aREV, and the shift loop rewrites aEVa before
        // inverting.
        subSpaceHessian.diagonalize(0.0, Double.MIN_VALUE);

        w2.stop();

        // Hessian symmetry check:
        if (verboseLevel > 3) {
            verbose.println("Check Hessian symmetry:");
        }
        // A fitted Hessian that is not symmetric has left and right eigenvectors that differ. Any
        // pair with an overlap below 0.98 drops the last stored point and refits, down to two
        // points, after which the search fails.
        for (int i = 0; i < subSpaceHessian.nRank; i++) {
            double o = JLinAlg.VDot(subSpaceHessian.aLEV, i, subSpaceHessian.aREV, i);
            if (verboseLevel > 3) {
                verbose.print(" " + o);
            }
            if (o < 0.98) {
                if (hS.storageSize > 2) {
                    if (verboseLevel > 3) {
                        verbose.println(" Too large assymetric deviation, reduce storage.");
                    }
                    // The recursion ends because each level removes at least one entry and the
                    // checks stop at two.
                    hS.setStorageSize(hS.storageSize - 1);
                    multiDimensionalSearch(hS);
                    return;
                }
                searchConverged = false;
                searchFailed = true;
                if (verboseLevel > 3) {
                    verbose.println(" Too large assymetric deviation, search failed.");
                }
                return;
            }
        }
        if (verboseLevel > 3) {
            verbose.println();
        }
        if (verboseLevel > 3) {
            ErrPrint.errPrint("EigenValues:", subSpaceHessian.aEVa.aVec);
        }

        // Element (0,0) is taken as the lowest eigenvalue; the shift logic below relies on that
        // ordering.
        double lowestEigenValue = subSpaceHessian.aEVa.getElement(0, 0);

        // Check eigenvalue 
        if (lowestEigenValue <= 0.0) {
            if (verboseLevel > 3) {
                verbose.println(" Negative eigenvalue...");
            }
            if (hS.storageSize > 2) {
                if (verboseLevel > 3) {
                    verbose.println(" Too low eigenvalue, reduce storage.");
                }
                hS.setStorageSize(hS.storageSize - 1);
                multiDimensionalSearch(hS);
                return;
            }
            // This is a fence. We can shift the lambda
            lambdaLimit = Math.max(-lowestEigenValue + eigenValueLimit, lambdaLimit);
        }
        negativeEigenvalue = (lowestEigenValue < 0.0);
        // With negative curvature, a search converges only when gCos is at or below
        // searchGradientCosLimit.
        searchConverged = searchConverged && (!negativeEigenvalue || (gCos <= searchGradientCosLimit)); // means converged and no negative eigenvalue or low gradient cosine 

        if (doGDIIS) {
            double[][] dG = new double[hS.storageSize - 1][];
            double[] spVec = new double[dG.length];

            for (int i = 1; i < hS.storageSize; i++) {
                dG[i - 1] = cc.correct(JLinAlg.vectSubtract(hS.gStorage[i], hS.gStorage[0]));
                spVec[i - 1] = JLinAlg.VDot(dG[i - 1], hS.gStorage[0]);
            }
            // Matrix type flags
            BitSet mType = new BitSet();
            mType.set(2);
            mType.set(1);
            JLinAlg.Matrix o = new JLinAlg.Matrix(spVec.length, spVec.length, mType);
            for (int i = 0; i < spVec.length; i++) {
                for (int j = i; j < spVec.length; j++) {
                    o.setElement(i, j, JLinAlg.VDot(dG[i], dG[j]));
                }
            }

            double[] c0 = JLinAlg.mVMultiply(o.getInverse(), spVec);
            double[] c = new double[hS.storageSize];
            c[0] = 1.0;
            for (int i = 1; i < c.length; i++) {
                c[i] = -c0[i - 1];
                c[0] += c0[i - 1];
            }

            if (verboseLevel > 3) {
                ErrPrint.errPrint("GDIIS coefficients:", c);
            }
            tmpGradient = JLinAlg.VLinComb(c, hS.gStorage, null);
            tmpVariables = JLinAlg.VLinComb(c, hS.xStorage, null);
            tmpValue = hS.valStorage[0];
            step = JLinAlg.VectAdd(cc.correct(JLinAlg.vectSubtract(tmpVariables, hS.xStorage[0])), step);
            controlStepSize(step);
            searchActive = (!searchConverged && !searchFailed);
            return;
        }

        // Copy of the unshifted eigenvalues; each pass rewrites aEVa from it, so the shift never
        // accumulates.
        double[] originalEigenValues = JLinAlg.VectCopy(subSpaceHessian.aEVa.aVec);
        boolean lambdaConverged = false;
        // Starts the shift at the squared gradient norm, or at lambdaLimit if that is larger.
        double lambda = Math.max(gLen * gLen, lambdaLimit);
        double oldLambda = lambda;
        double[] projectedStep = null;
        int cycRFO = 0;
        double[] tmpStep = new double[step.length];

        boolean badCurviture = originalEigenValues[0] <= 0;
        // Iterates lambda toward a self-consistent value, capped at 100 passes; if the cap is hit,
        // the step from the last pass is used.
        while (!lambdaConverged && cycRFO < 100) {

            cycRFO++;
            // Offset vector, using shift
            for (int i = 0; i < originalEigenValues.length; i++) {
                // Each eigenvalue is shifted by lambda and floored at eigenValueLimit, which keeps
                // every shifted eigenvalue positive.
                subSpaceHessian.aEVa.aVec[i] = originalEigenValues[i] + lambda;
                subSpaceHessian.aEVa.aVec[i] = Math.max(subSpaceHessian.aEVa.aVec[i], eigenValueLimit);
            }

            if (verboseLevel > 3) {
                ErrPrint.errPrint("EigenValues:", subSpaceHessian.aEVa.aVec);
                for (int i = 0; i < subSpaceHessian.nRank; i++) {
                    verbose.print(" " + debugPrintout.formatNumber(5, 2, JLinAlg.VDot(subSpaceHessian.aLEV, i, subSpaceHessian.aREV, i)));
                }
                verbose.println();
            }

            // Solve with the shifted Hessian in the subspace
            projectedStep = JLinAlg.mVMultiply(subSpaceHessian.getInverse(), projectedGradient);

            // Classical RFO lambda
            oldLambda = lambda;
            // The new lambda is the step's dot product with the projected gradient plus
            // lambdaLimit. With bad curvature, or after 13 passes, it is averaged with the old
            // value to damp oscillation.
            lambda = JLinAlg.VDot(projectedStep, projectedGradient) + lambdaLimit;
            if (badCurviture || cycRFO > 13) {
                lambda = (lambda + oldLambda) / 2;
            }
            // A lambda below the floor raises the floor by twice its magnitude: lambda -0.2 with
            // lambdaLimit 0 sets both to 0.4.
            if (lambda < lambdaLimit) {
                lambdaLimit += 2 * Math.abs(lambda);
                lambda = lambdaLimit;
            }
            // Converged when the relative change is under 10%: going from 2.0 to 2.1 gives 0.05.
            lambdaConverged = (Math.abs(lambda - oldLambda) / oldLambda) < 0.1;
            if (verboseLevel > 3) {
                verbose.println("Lambda: " + cycRFO + " " + oldLambda + " " + lambda + " " + lambdaLimit + " " + lambdaConverged);
            }
            // Maps the subspace step back to full coordinates through the basis vectors, reusing
            // tmpStep.
            tmpStep = JLinAlg.VLinComb(projectedStep, hS.subspaceBasis.getBasis(), tmpStep);
        }
        // doStep cleared step, so this leaves step = -tmpStep.
        step = JLinAlg.VectScaleAndAdd(step, -1.0, tmpStep, step);

        // For a converged search, the step is expressed as coefficients on the original difference
        // vectors and turned into weights on stored points. A single coefficient of 0.3 gives
        // weights 1.3 and -0.3, so tmpVariables = x0 + 0.3(x0 - x1).
        if (searchConverged) {
            // Reconstruct GDIIS-like coefficients from the projected step
            double[] stepDiffCoefficients = hS.subspaceBasis.getComponentsOnOriginalVectors(projectedStep, null);
            double[] gDIISCoefficients = new double[hS.storageSize];
            gDIISCoefficients[0] = 1.0;
            if (verboseLevel > 3) {
                ErrPrint.errPrint("Step coefficients on subspace-spanning original vectors:", stepDiffCoefficients);
            }
            for (int i = 1; i < gDIISCoefficients.length; i++) {
                gDIISCoefficients[0] += stepDiffCoefficients[i - 1];
                gDIISCoefficients[i] = -stepDiffCoefficients[i - 1];
            }
            if (verboseLevel > 3) {
                ErrPrint.errPrint("MDS (GDIIS-like) coefficients:", gDIISCoefficients);
            }

            tmpGradient = JLinAlg.VLinComb(gDIISCoefficients, hS.gStorage, null);
            tmpVariables = JLinAlg.VLinComb(gDIISCoefficients, hS.xStorage, null);
            tmpValue = hS.valStorage[0];

            // When the eigenvalue count differs from the rank, the fit is redone with one point
            // fewer. With only two points, it returns without scaling the step or updating
            // searchActive.
            if (subSpaceHessian.aEVa.aVec.length != subSpaceHessian.nRank) {
                if (verboseLevel > 2) {
                    verbose.println(" Rank mismatch...");
                }
                if (hS.storageSize > 2) {
                    if (verboseLevel > 3) {
                        verbose.println(" Too small eigenvalue, reduce storage.");
                    }
                    hS.setStorageSize(hS.storageSize - 1);
                    multiDimensionalSearch(hS);
                    return;
                }
                return;
            }
        }

        // Search steps are always scaled, by at least 0.99, because controlStepSize still sees
        // searchActive as true here.
        controlStepSize(step);
        searchActive = (!searchConverged && !searchFailed);
    }

    /**
     * Adds -steepestDescentScaleFactor times the gradient to step, on top of whatever step already
     * holds.
     */
    private void steepestDescentStep(double[] gradient, double[] step) {
        if (verboseLevel > 3) {
            verbose.println("Do SD step...");
        }
        JLinAlg.VectScaleAndAdd(step, -steepestDescentScaleFactor, gradient, step);
    }

    /**
     * A steepest-descent move plus gamma times the last outer displacement, with gamma = (g0 -
     * g1)·g0 / (g1·g1), capped at 2 but not floored. Example: g1 = (1,0) and g0 = (0.5,0) give
     * gamma = -0.25. With only one outer point, it stays a steepest-descent step.
     */
    private void conjugateGradientStep(HistoryStorage hS, double[] step) {

        steepestDescentStep(hS.gStorage[0], step);

        // Only first step...
        if (hS.storageSize > 1 && !doGDIIS) {
            double gamma = JLinAlg.VDot(cc.correct(JLinAlg.vectSubtract(hS.gStorage[0], hS.gStorage[1])), hS.gStorage[0]) / JLinAlg.VDot(hS.gStorage[1], hS.gStorage[1]);
            gamma = Math.min(2.0, gamma);
            JLinAlg.VectScaleAndAdd(step, gamma, cc.correct(JLinAlg.vectSubtract(hS.xStorage[0], hS.xStorage[1])), step);
            if (verboseLevel > 3) {
                verbose.println("CG gamma is: " + gamma);
            }
        } else {
            if (verboseLevel > 3) {
                verbose.println("Do SD step in CG...");
            }
        }
        controlStepSize(step);
    }

    /**
     * Scales the step down to the current RMS and maximum component limits.
     *
     * @param step
     * @return true when the step was scaled
     */
    private boolean controlStepSize(double[] step) {
        // Example: stepRMSLimit 0.1, step RMS 0.25 and largest component 0.3 give an RMS factor of
        // 0.4. The component limit of 0.4 is not exceeded, so the step is scaled by 0.4 and true
        // is returned.
        double sScale = 1.0;
        double sizeRMS = JLinAlg.VectRMS(step);
        if (sizeRMS > stepRMSLimit) {
            sScale = stepRMSLimit / sizeRMS;
        }
        double stepMax = JLinAlg.VectMaxComponent(step.length, step, 0, true);
        double scMax = 1.0;
        if (stepMax > stepRMSLimit * maxLimitFactor) {
            scMax = (stepRMSLimit * maxLimitFactor) / stepMax;
        }
        double sc = Math.min(sScale, scMax);
        // During a search the factor is always cut by 1%, so search steps are always scaled.
        if (searchActive) {
            sc *= 0.99;
        }
        if (sc < 1.0) {
            if (verboseLevel > 3) {
                verbose.println("Scaling step by: " + sc);
            }
            JLinAlg.VectScale(step.length, step, 0, sc, step, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Never returns less than the current limit unless the maxStepComponent cap is lower. Example:
     * limit 0.1, factor 4, step RMS 0.08 and largest component 0.2 give ratios 1.694 and 1.059, so
     * the new limit is 0.1694.
     */
    private double increasedLimit(double[] step) {
        double sRMS = Math.sqrt(JLinAlg.VDot(step, step) / step.length) * gold;
        double sMax = JLinAlg.VectMaxComponent(step.length, step, 0, true) * gold;
        double sMaxLimit = stepRMSLimit * maxLimitFactor;
        double scMax = Math.max(sRMS / stepRMSLimit, sMax / sMaxLimit);
        sMaxLimit = Math.max(1.0, scMax) * stepRMSLimit;
        // Both settings must be positive for the cap to apply.
        if (getMaxStepComponent() > 0 && getMaxLimitFactor() > 0) {
            sMaxLimit = Math.min(sMaxLimit, getMaxStepComponent() / getMaxLimitFactor());
        }
        return sMaxLimit;
    }

    /**
     * Never returns more than the current limit. Example: limit 0.1, factor 4, step RMS 0.08 and
     * largest component 0.2 give ratios 0.378 and 0.236; the smaller one wins, so the new limit is
     * 0.0236.
     */
    private double decreasedLimit(double[] step) {
        double sRMS = Math.sqrt(JLinAlg.VDot(step, step) / step.length) / gold;
        double sMax = JLinAlg.VectMaxComponent(step.length, step, 0, true) / gold;
        double sMaxLimit = stepRMSLimit * maxLimitFactor;
        double scMin = Math.min(sRMS / stepRMSLimit, sMax / sMaxLimit);
        return Math.min(1.0, scMin) * stepRMSLimit;
    }

    /**
     * Grows stepRMSLimit after an improvement and shrinks it after a worse or NaN value. During a
     * search it compares against the front of combinedHistory; after an outer step it compares the
     * two outer values.
     */
    private void setStepControl() {

        if (verboseLevel > 3) {
            verbose.println("setStepControl called.");
        }
        boolean valFail = Double.isNaN(fValue);

        // Inner search steps
        if (searchActive && numberOfInnerSteps > 0) {
            double[] step = cc.correct(JLinAlg.vectSubtract(combinedHistory.xStorage[0], combinedHistory.xStorage[1]));
            // A value at or below the front value means the new point reached or holds the front.
            // A value worse by no more than noEnergyDifference leaves the limit unchanged.
            if (!valFail && fValue <= combinedHistory.valStorage[0]) {
                stepRMSLimit = increasedLimit(step);
                if (verboseLevel > 3) {
                    verbose.println("Increase step limit to: " + stepRMSLimit);
                }
            } else if (valFail || fValue > (combinedHistory.valStorage[0] + noEnergyDifference)) {
                stepRMSLimit = decreasedLimit(step);
                if (verboseLevel > 3) {
                    verbose.println("Decrease step limit to: " + stepRMSLimit);
                }
            }

            // Outer/recover steps 
        } else if (!searchActive && outerHistory.storageSize > 1) {
            // Outer steps compare the last two outer values; equal values change nothing.
            double[] step = cc.correct(JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]));
            if (!valFail && outerHistory.valStorage[0] < outerHistory.valStorage[1]) {
                stepRMSLimit = increasedLimit(step);
                if (verboseLevel > 3) {
                    verbose.println("Increase step limit to: " + stepRMSLimit);
                }
            } else if (valFail || outerHistory.valStorage[0] > outerHistory.valStorage[1]) {
                stepRMSLimit = decreasedLimit(step);
                if (verboseLevel > 3) {
                    verbose.println("Decrease step limit to: " + stepRMSLimit);
                }
            }
        }

    }

    /**
     * The local stepRMSLimit hides the adaptive field. With default factors the thresholds are
     * gradientRMSLimit, four times it for the gradient maximum, three times it for the step RMS,
     * and twelve times it for the step maximum: 1e-8, 4e-8, 3e-8 and 1.2e-7.
     */
    public boolean converged(double[] gradient, double[] step) {

        double gRMS = JLinAlg.VectRMS(gradient);
        double gMax = JLinAlg.VectMaxComponent(gradient, true);
        double sRMS = JLinAlg.VectRMS(step);
        double sMax = JLinAlg.VectMaxComponent(step, true);
        double gradientMaxLimit = gradientRMSLimit * maxLimitFactor;
        double stepRMSLimit = gradientRMSLimit * stepLimitFactor;
        double stepMaxLimit = stepRMSLimit * maxLimitFactor;
        boolean gRMSConverged = gRMS <= gradientRMSLimit;
        boolean gMaxConverged = gMax <= gradientMaxLimit;
        boolean sRMSConverged = sRMS <= stepRMSLimit;
        boolean sMaxConverged = sMax <= stepMaxLimit;
        return gRMSConverged && gMaxConverged && (!isUseStepCriteria() || (sRMSConverged && sMaxConverged));

    }

    /**
     * Applies the same gradient thresholds as converged, without the step tests.
     */
    public boolean gradientConverged(double[] gradient) {
        double gRMS = JLinAlg.VectRMS(gradient);
        double gMax = JLinAlg.VectMaxComponent(gradient, true);
        double gradientMaxLimit = gradientRMSLimit * maxLimitFactor;
        boolean gRMSConverged = gRMS <= gradientRMSLimit;
        boolean gMaxConverged = gMax <= gradientMaxLimit;
        return gRMSConverged && gMaxConverged;
    }

    /**
     * True only when the gradient RMS is below finishGradientRMSLimit, at least two points are
     * stored, and the current value is not worse than the front by more than noEnergyDifference.
     */
    public boolean finish() {
        double gRMS = JLinAlg.VectRMS(gradient);
        return gRMS < finishGradientRMSLimit && combinedHistory.storageSize > 1 && fValue < (combinedHistory.valStorage[0] + noEnergyDifference);
    }

    /**
     * Prints outer, inner and total step counts, the stored point count, gradient and step RMS and
     * maximum, and the value. Outside a search it adds a + or - flag for each of the four criteria
     * and overall convergence, then ! for negative curvature, then the two timer totals.
     */
    public void printSummaryLine() {
        double gRMS, gMax, sRMS, sMax;

        if (step == null) {
            return;
        }

        gRMS = JLinAlg.VectRMS(gradient);
        gMax = JLinAlg.VectMaxComponent(gradient, true);
        sRMS = 0.0;
        sMax = 0.0;

        // The step size shown is the current step during a search or before two outer points
        // exist; otherwise it is the last outer displacement.
        if (searchActive || outerHistory.storageSize < 2) {
            sRMS = JLinAlg.VectRMS(step);
            sMax = JLinAlg.VectMaxComponent(step, true);
        } else {
            double[] step = cc.correct(JLinAlg.vectSubtract(outerHistory.xStorage[0], outerHistory.xStorage[1]));
            sRMS = JLinAlg.VectRMS(step);
            sMax = JLinAlg.VectMaxComponent(step, true);
        }

        double gradientMaxLimit = gradientRMSLimit * maxLimitFactor;
        double stepRMSLimit = gradientRMSLimit * stepLimitFactor;
        double stepMaxLimit = stepRMSLimit * maxLimitFactor;

        boolean gRMSConverged = gRMS <= gradientRMSLimit;
        boolean gMaxConverged = gMax <= gradientMaxLimit;
        boolean sRMSConverged = sRMS <= stepRMSLimit;
        boolean sMaxConverged = sMax <= stepMaxLimit;

        String line = "";
        line += TextUtils.formatNumber(numberOfOuterSteps, 5);
        // A negative inner count marks a line printed when a search is neither active nor
        // converged.
        if (searchActive || searchConverged || numberOfSteps == 0) {
            line += TextUtils.formatNumber(numberOfInnerSteps, 5);
        } else {
            line += TextUtils.formatNumber(-numberOfInnerSteps, 5);
        }
        line += TextUtils.formatNumber(numberOfSteps, 5);
        line += TextUtils.formatNumber(combinedHistory.storageSize, 3);
        line += debugPrintout.formatNumber(12, 9, gRMS);
        line += debugPrintout.formatNumber(12, 9, gMax);
        line += debugPrintout.formatNumber(12, 9, sRMS);
        line += debugPrintout.formatNumber(12, 9, sMax);
        line += debugPrintout.formatNumber(14, 9, fValue) + " ";
        if (!searchActive) {
            line += booleanChr(gRMSConverged);
            line += booleanChr(gMaxConverged);
            line += booleanChr(sRMSConverged);
            line += booleanChr(sMaxConverged);
            line += booleanChr(isOptimizationConverged());
        }
        if (negativeEigenvalue) {
            line += "!";
        }
        if (w1 != null) {
            st1 = w1.elapsed(TimeUnit.MICROSECONDS);
            st2 = w2.elapsed(TimeUnit.MICROSECONDS);
        }
        line += (" " + st1 + " " + st2);

        verbose.println(line);
    }

    private String booleanChr(boolean flag) {
        if (flag) {
            return "+";
        }
        return "-";
    }

    /**
     * Adds the point at the front, moves the best value to the front when forced, then rebuilds
     * the basis from differences to the new front, dropping points whose difference the basis
     * rejects. Returns true on every path.
     */
    private boolean store(HistoryStorage hS, double[] variables, double[] gradient, double functionValue) {
        hS.subspaceBasis = null;
        JLinAlg.OrthogonalBasis b = null;
        if (hS.storageSize > 0) {
            // Capacity is the size before adding, which equals the number of differences after
            // adding; an empty store gets no basis.
            b = new JLinAlg.OrthogonalBasis(hS.storageSize, smallOverlapLimit);
        }

        // Add the new point to the front of the storage
        try {
            addToStorage(hS, 0, new Storage(variables, gradient, functionValue));
        } catch (GradientOptimizationException ex) {
            ex.printStackTrace();
        }

        // Best value storage control
        if (forcedMinimization) {
            reOrderStorage(hS);
        }

        // Build subspace
        for (int i = 1; i < hS.storageSize; i++) {
            if (!b.addVector(cc.correct(JLinAlg.vectSubtract(hS.xStorage[i], hS.xStorage[0])))) {
                removeFromStorage(hS, i);
                i--;
            }
        }

        // Save basis
        hS.subspaceBasis = b;
        if (verboseLevel > 3) {
            System.err.println("Storage called, size is:" + hS.storageSize);
        }
        return true;
    }

    private void reOrderStorage(HistoryStorage hS) {
        if (hS.storageSize < 2) {
            return;
        }

        // Best index search
        int iBest = JLinAlg.VectMinIndex(hS.storageSize, hS.valStorage, 0, false);
        // The front keeps its place unless the minimum beats it by more than noEnergyDifference.
        // Example: values [5, 3, 4] become [3, 5, 4]; only the best entry moves, and the entries
        // before it shift back one slot in order.
        if (iBest > 0 && hS.valStorage[0] > (hS.valStorage[iBest] + noEnergyDifference)) {
            int iFrom = iBest;
            int iTo = 0;
            double[] sX = hS.xStorage[iFrom];
            double[] sG = hS.gStorage[iFrom];
            double sV = hS.valStorage[iFrom];

            // Insert best value to storage front
            for (int i = iFrom; i > iTo; i--) {
                hS.xStorage[i] = hS.xStorage[i - 1];
                hS.gStorage[i] = hS.gStorage[i - 1];
                hS.valStorage[i] = hS.valStorage[i - 1];
            }
            hS.xStorage[iTo] = sX;
            hS.gStorage[iTo] = sG;
            hS.valStorage[iTo] = sV;
        }
    }

    /**
     * Empties both histories; their rows stay allocated for reuse.
     */
    private void resetStorage() {
        combinedHistory.setStorageSize(0);
        outerHistory.setStorageSize(0);
    }

    /**
     *
     * @param hS
     * @param i
     * @param s
     * @throws GradientOptimization.GradientOptimizationException
     */
    private void setStorage(HistoryStorage hS, int i, Storage s) throws GradientOptimizationException {
        // Slot i may be at most one past the last live entry. Data is copied element by element,
        // so the row array keeps its identity, and writing at storageSize appends.
        if (i > hS.storageSizeLimit - 1) {
            throw new GradientOptimizationException("Storage overflow error in setStorage");
        }
        if (i > hS.storageSize) {
            throw new GradientOptimizationException("Storage continuity error in setStorage");
        }
        // Copies s.variables.length elements, so the point must not be longer than the stored
        // rows.
        for (int j = 0; j < s.variables.length; j++) {
            hS.xStorage[i][j] = s.variables[j];
            hS.gStorage[i][j] = s.gradient[j];
        }
        hS.valStorage[i] = s.fValue;
        if (i == hS.storageSize) {
            hS.storageSize++;
        }
    }

    /**
     *
     * @param hS
     * @param i
     * @param s
     * @throws GradientOptimization.GradientOptimizationException
     */
    private void addToStorage(HistoryStorage hS, int i, Storage s) throws GradientOptimizationException {

        if (i > hS.storageSizeLimit - 1) {
            throw new GradientOptimizationException("Storage overflow error in setStorage");
        }
        if (i > hS.storageSize) {
            throw new GradientOptimizationException("Storage continuity error in setStorage");
        }

        // Drop the last entry when the storage is full
        if (hS.storageSize == hS.storageSizeLimit) {
            removeFromStorage(hS, hS.storageSize - 1);
        }

        // Collect extra saved arrays
        double[] xSave = null;
        double[] gSave = null;
        // The spare row just past the live entries is recycled for the new point: with size 3, row
        // 3 moves into slot i after rows i through 2 shift up one.
        if (hS.storageSize > 0) {
            xSave = hS.xStorage[hS.storageSize];
            gSave = hS.gStorage[hS.storageSize];
        }
        for (int j = hS.storageSize; j >= i + 1; j--) {
            hS.xStorage[j] = hS.xStorage[j - 1];
            hS.gStorage[j] = hS.gStorage[j - 1];
            hS.valStorage[j] = hS.valStorage[j - 1];
        }
        if (hS.storageSize > 0) {
            hS.xStorage[i] = xSave;
            hS.gStorage[i] = gSave;
        }

        // Add size
        hS.storageSize++;

        // Clone vectors
        setStorage(hS, i, s);

    }

    /**
     * Wraps the live row arrays, not copies, so later writes into those rows show through the
     * returned Storage.
     */
    private Storage getStorageItem(HistoryStorage hS, int i) {
        return new Storage(hS.xStorage[i], hS.gStorage[i], hS.valStorage[i]);
    }

    /**
     * The removed rows are parked at the old last slot so the arrays stay available as spares; the
     * value slot there is left unchanged.
     */
    private void removeFromStorage(HistoryStorage hS, int i) {
        double[] xSave = hS.xStorage[i];
        double[] gSave = hS.gStorage[i];
        for (int j = i; j < hS.storageSize - 1; j++) {
            hS.xStorage[j] = hS.xStorage[j + 1];
            hS.gStorage[j] = hS.gStorage[j + 1];
            hS.valStorage[j] = hS.valStorage[j + 1];
        }
        hS.xStorage[hS.storageSize - 1] = xSave; // this has to be clean
        hS.gStorage[hS.storageSize - 1] = gSave; // this has to be clean
        hS.storageSize--;
    }

    /**
     * Numeric Hessian by central differences of the gradient.
     *
     * @return the Hessian, or null without a function
     */
    public double[][] numericSecondDerivatives() {
        if (function == null) {
            return null;
        }
        // Row i holds (g(x + dX e_i) - g(x - dX e_i)) / (2 dX) with dX = 1e-6, using two
        // setVariables calls and two gradient reads per variable.
        double[][] h = new double[function.getVariables().length][function.getVariables().length];
        double dX = 1.0e-6;
        double[] g0 = new double[function.getVariables().length];
        double[] dG = new double[function.getVariables().length];
        double x[] = JLinAlg.VectCopy(function.getVariables());

        for (int i = 0; i < h.length; i++) {
            x[i] += dX;
            function.setVariables(x);
            JLinAlg.vectSubtract(function.getFunctionGradient(), g0, dG);
            x[i] -= 2.0 * dX;
            function.setVariables(x);
            dG = JLinAlg.vectSubtract(dG, function.getFunctionGradient(), dG);
            dG = JLinAlg.VectScale(dG, 0.5, dG);
            for (int j = 0; j < x.length; j++) {
                h[i][j] = dG[j] / dX;
            }
            x[i] += dX;
        }

        if (verboseLevel > 3) {
            JLinAlg.Matrix hM = new JLinAlg.Matrix(h);
            hM.Print("Numeric Hessian: ");
        }
        return h;
    }

    /**
     * Callback the optimizer drives: run reads variables, gradient and value on each pass and
     * writes moved variables through setVariables; isCancelled is polled once or twice per pass.
     */
    public interface FunctionToMinimize {

        boolean isCancelled();

        double[] getVariables();

        double getFunctionValue();

        double[] getFunctionGradient();

        /**
         * Its return value is not read by this class.
         */
        boolean setVariables(double[] variables);

        void print();

        void print(String s);
    }

    public interface VerbosePrinter {

        void print(String s);

        void print(int i);

        void print(double d);

        void print(boolean b);

        void println();

        void println(String s);

        void println(int i);

        void println(double d);

        void println(boolean b);
    }

    /**
     * Every method, println included, forwards a string through the wrapped printer's print; a
     * null printer silences all output.
     */
    public static class VerbosePrinterAdapter implements VerbosePrinter {

        private beldetia.marvin.modelling.debug.VerbosePrinter mvp = null;

        public VerbosePrinterAdapter(beldetia.marvin.modelling.debug.VerbosePrinter baseprinter) {
            mvp = baseprinter;
        }

        @Override
        public void print(String s) {
            if (mvp == null) {
                return;
            }
            mvp.print(s);
        }

        @Override
        public void print(int i) {
            if (mvp == null) {
                return;
            }
            mvp.print("" + i);
        }

        @Override
        public void print(double d) {
            if (mvp == null) {
                return;
            }
            mvp.print("" + d);
        }

        @Override
        public void print(boolean b) {
            if (mvp == null) {
                return;
            }
            mvp.print("" + b);
        }

        @Override
        public void println() {
            if (mvp == null) {
                return;
            }
            mvp.print("");
        }

        @Override
        public void println(String s) {
            if (mvp == null) {
                return;
            }
            mvp.print(s);
        }

        @Override
        public void println(int i) {
            if (mvp == null) {
                return;
            }
            mvp.print("" + i);
        }

        @Override
        public void println(double d) {
            if (mvp == null) {
                return;
            }
            mvp.print("" + d);
        }

        @Override
        public void println(boolean b) {
            if (mvp == null) {
                return;
            }
            mvp.print("" + b);
        }
    }

    /**
     * Writes everything to System.err; both constructors install it.
     */
    public static class VerbosePrinterImplementation implements VerbosePrinter {

        @Override
        public void print(String s) {
            System.err.print(s);
        }

        @Override
        public void print(int i) {
            System.err.print(i);
        }

        @Override
        public void print(double d) {
            System.err.print(d);
        }

        @Override
        public void print(boolean b) {
            System.err.print(b);
        }

        @Override
        public void println() {
            System.err.println();
        }

        @Override
        public void println(String s) {
            System.err.println(s);
        }

        @Override
        public void println(int i) {
            System.err.println(i);
        }

        @Override
        public void println(double d) {
            System.err.println(d);
        }

        @Override
        public void println(boolean b) {
            System.err.println(b);
        }
    }

    //// Setters /////////////////////////////////////////////////////////////////////////////     
    public double getGradientRMSLimit() {
        return gradientRMSLimit;
    }

    public void setGradientRMSLimit(double gradientRMSLimit) {
        this.gradientRMSLimit = gradientRMSLimit;
    }

    public double getMaxLimitFactor() {
        return maxLimitFactor;
    }

    public void setMaxLimitFactor(double maxLimitFactor) {
        this.maxLimitFactor = maxLimitFactor;
    }

    public double getStepLimitFactor() {
        return stepLimitFactor;
    }

    public void setStepLimitFactor(double stepLimitFactor) {
        this.stepLimitFactor = stepLimitFactor;
    }

    public int getStorageSizeLimit() {
        return storageSizeLimit;
    }

    /**
     * Values below 2 are raised to 2.
     *
     * @param storageSizeLimit
     */
    public void setStorageSizeLimit(int storageSizeLimit) {
        // Example: 1 is stored as 2, since the search needs a front point plus at least one other.
        // The value is read only when doStep first creates the histories.
        storageSizeLimit = Math.max(storageSizeLimit, 2);
        this.storageSizeLimit = storageSizeLimit;
    }

    public int getNumberOfSteps() {
        return numberOfSteps;
    }

    public int getNumberOfOuterSteps() {
        return numberOfOuterSteps;
    }

    public boolean isForcedMinimization() {
        return forcedMinimization;
    }

    ////////////////////////////////////////////////////////////////////////////// 
    public boolean isConjugateGradient() {
        return conjugateGradient;
    }

    public boolean isFullAutomaticAlgorithm() {
        return fullAutomaticAlgorithm;
    }

    public boolean isLinearSearch() {
        return linearSearch;
    }

    public boolean isMultiDimensionalSearch() {
        return multiDimensionalSearch;
    }

    public boolean isQuasyNewtonBFGS() {
        return quasyNewtonBFGS;
    }

    public boolean isRationalFunctionOptimization() {
        return rationalFunctionOptimization;
    }

    public boolean isSteepestDescent() {
        return steepestDescent;
    }

    public void setConjugateGradient(boolean conjugateGradient) {
        this.conjugateGradient = conjugateGradient;
    }

    public void setFullAutomaticAlgorithm(boolean fullAutomaticAlgorithm) {
        this.fullAutomaticAlgorithm = fullAutomaticAlgorithm;
    }

    public void setLinearSearch(boolean linearSearch) {
        this.linearSearch = linearSearch;
    }

    public void setMultiDimensionalSearch(boolean multiDimensionalSearch) {
        this.multiDimensionalSearch = multiDimensionalSearch;
    }

    public void setForcedMinimization(boolean forcedMinimization) {
        this.forcedMinimization = forcedMinimization;
    }

    private int getStorageSize(HistoryStorage hS) {
        return hS.storageSize;
    }

    /**
     * Call only after the first doStep, which creates combinedHistory.
     */
    public int getStorageSize() {
        return getStorageSize(combinedHistory);
    }

    public int getVerboseLevel() {
        return verboseLevel;
    }

    public void setVerboseLevel(int verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

    public void setVerbosePrinter(VerbosePrinter v) {
        verbose = v;
    }

    public boolean isVerbosePrinterNotNull() {
        return verbose != null;
    }

    public boolean isOptimizationConverged() {
        return optimizationConverged;
    }

    public int getMaxNumberOfInnerSteps() {
        return maxNumberOfInnerSteps;
    }

    public int getMaxNumberOfOuterSteps() {
        return maxNumberOfOuterSteps;
    }

    public double getEigenValueLimit() {
        return eigenValueLimit;
    }

    public double getFinishGradientRMSLimit() {
        return finishGradientRMSLimit;
    }

    public int getNumberOfInnerSteps() {
        return numberOfInnerSteps;
    }

    public double getSearchGradientCosLimit() {
        return searchGradientCosLimit;
    }

    public boolean isSearchConverged() {
        return searchConverged;
    }

    public boolean isSearchFailed() {
        return searchFailed;
    }

    public void setEigenValueLimit(double eigenValueLimit) {
        this.eigenValueLimit = eigenValueLimit;
    }

    public void setFinishGradientRMSLimit(double finishGradientRMSLimit) {
        this.finishGradientRMSLimit = finishGradientRMSLimit;
    }

    public void setMaxNumberOfInnerSteps(int maxNumberOfInnerSteps) {
        this.maxNumberOfInnerSteps = maxNumberOfInnerSteps;
    }

    public void setMaxNumberOfOuterSteps(int maxNumberOfOuterSteps) {
        this.maxNumberOfOuterSteps = maxNumberOfOuterSteps;
    }

    public void setSearchGradientCosLimit(double searchGradientCosLimit) {
        this.searchGradientCosLimit = searchGradientCosLimit;
    }

    public void setSmallOverlapLimit(double smallOverlapLimit) {
        this.smallOverlapLimit = smallOverlapLimit;
    }

    public double getNoEnergyDifference() {
        return noEnergyDifference;
    }

    public double getStopAtGradientMax() {
        return stopAtGradientMax;
    }

    public void setStopAtGradientMax(double stopAtGradientMax) {
        this.stopAtGradientMax = stopAtGradientMax;
    }

    public void setNoEnergyDifference(double noEnergyDifference) {
        this.noEnergyDifference = noEnergyDifference;
    }

    /**
     * Holds one of the integer codes below; setUpdateMethod stores any value without checking it.
     */
    public static class HessianUpdater {

        /**
         * Symmetric rank one update method identifier.
         */
        public static final int SR1_UPDATE = 1;
        /**
         * Broyden Fletcher Goldfarb Shanno update method identifier.
         */
        public static final int BFGS_UPDATE = 2;
        /**
         * Broyden Fletcher Goldfarb Shanno update method identifier without
         * checking steps/gradients.
         */
        public static final int UNCONDITIONAL_BFGS_UPDATE = 4;
        // Type of hessian update
        private int updateMethod = 0;

        public HessianUpdater(int updateMethod) {
            setUpdateMethod(updateMethod);
        }

        /**
         * Rank k update method. Not implemented yet.
         *
         * @param initialHessian Initial Hessian0
         * @param x Displacement x1 in 2nd dimension.
         * @param y Displacement y1 in 1st dimension.
         * @param updatedHessian Destination of updated Hessian1
         * @return null
         */
        public JLinAlg.Matrix update(JLinAlg.Matrix initialHessian, double[] x, double[] y, JLinAlg.Matrix updatedHessian) {
            return null;
        }

        public int getUpdateMethod() {
            return updateMethod;
        }

        /**
         * Type of update method
         *
         * @param updateMethod
         */
        public void setUpdateMethod(int updateMethod) {
            this.updateMethod = updateMethod;
        }
    }

    public double getMaxStepComponent() {
        return maxStepComponent;
    }

    public void setMaxStepComponent(double maxStepComponent) {
        // Negative values become 0, which turns off the cap in increasedLimit.
        this.maxStepComponent = Math.max(0, maxStepComponent);
    }

    public boolean isUseStepCriteria() {
        return useStepCriteria;
    }

    public void setUseStepCriteria(boolean useStepCriteria) {
        this.useStepCriteria = useStepCriteria;
    }

    /**
     * Identity change corrector.
     */
    private static class Corr implements ChangeCorrector {

        /**
         * Returns the same array it is given.
         */
        @Override
        public double[] correct(double[] internalChange) {
            return internalChange;
        }

    }

    /**
     * Replaces the corrector applied to every coordinate and gradient difference, including those
     * used when a basis is rebuilt.
     */
    public void setChangeCorrector(ChangeCorrector cc) {
        this.cc = cc;
    }

    public FunctionToMinimize getFunction() {
        return this.function;
    }
}
