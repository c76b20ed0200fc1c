package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

/**
 * 
 * Algorithm to find query molecules (or substructures) in target molecules
 * within some geometrical constraints. Allows user to prematch any parts
 * of query and target.
 * 
 * 
 */
public class Substructure3DSearch_MMFF {

    /** very simple queue to make a BFS of molecule */
    private class Queue {
        /**
         * A fixed-capacity circular buffer. Empty and full both leave head one slot after tail, so
         * the empty flag tells the two apart. Capacity comes only from setMaxSize, and addLast
         * throws on overflow.
         */
        private int[] values = null; // values of queue elements
        private int head = -1;    
        private int tail = -1;    
        private boolean empty = true;

        public Queue() {
        }

        /**
         * Keeps the existing buffer if it is large enough, and always clears.
         */
        public void setMaxSize(int maxSize) {
            if (values == null || maxSize > values.length) {
                values = new int[maxSize]; 
            }
            clear();
        }

        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }

        public boolean isEmpty() {
            return empty;
        }

        public void addLast(int value) throws RuntimeException {
            if (overflow()) {
                throw new RuntimeException("Queue overflow."); 
            }
            // Example: with length 4, tail 3 wraps to 0.
            tail = (tail + 1) % values.length;
            values[tail] = value;
            empty = false;
        }

        private int removeFirst() throws RuntimeException {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int r = values[head];
            // Set before head moves: head equal to tail means the last element is being removed.
            empty = (head == tail);
            head = (head + 1) % values.length;
            return r; 
        }

        private boolean overflow() {
            return (!empty && (tail + 1) % values.length == head);
        }
    }

    public static final int DEFAULT_MIN_COMMON_SIZE = 3;

    private Molecule targetMol = null;
    private Molecule queryMol = null;
    /* 
     * Whenever query molecule is changed some elements need initialization
     * (undo info used during bactracking and others). Set to true by changing
     * the query molecule or its other properties.
     */
    private boolean queryMolChanged = true;    
    /**
     * init overwrites this with the number of allowed query atoms, so the default has no effect on
     * findFirst.
     */
    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;  
    private boolean ignoreAtomType = false;
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = true;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes = true;
    private boolean ignoreQueryProperties = true;

    /* Try to match defined geometry of query and target within a geometry tolerance */
    private boolean ignoreGeometryMatching = true;
    /* Try to only match on atom connection if geometry constraints are specified elsewhere */
    private boolean ignoreGeometryConstraints = true;
    private boolean ignoreExactMatching = true;

    /* geometry tolerance in Angstroms */
    private double geometryTolerance = 0.;
    private double[][] queryCoordinates = null;
    private double[][] targetCoordinates = null;
    private int[] queryInvariant = null;
    private int[] targetInvariant = null;
    private JQuatFit jQF = null; // JQuatFit instance

    /** Number of query atoms currently used for JQuatFit */
    private int fitSize = 0;

    private int[] frozenMatch = null;

    private boolean ignoreRadicals = true;

    /* Allow search only in subsets of query and target atoms */
    private boolean[] allowedQueryAtoms = null;
    private boolean[] allowedTargetAtoms = null;
    
    private int[] highPriorityQueryAtoms = null;
    private int largestHighPriorityIndex = 0;
    private int lowestHighPriorityIndex = -1;
    BitSet highPriority = null;
    boolean lowPrioritySearch = false;
    /**
     * Upper bound on the product of candidate counts over high priority positions; see
     * tooManyHighPriorityVariations.
     */
    int maxVariation = 10000000;

    /* bond table of query molecule */
    private BondTable connectionMatrix = null;
    
    private int[] lastSSMap = null; // last hit arrary    

    /* 
     * The number of the query atom from which the search must start at I.e.
     * the search tree's root element
     */
    private int[] startBFSFromAtom = null;
    
    /* 
     * result array for TopologyCheck algo: list of possible solutions with
     * array of target atom indices
     */
    private Vector allHits = new Vector();

    /* The number of nodes already inserted in the traversal route tree. */
    private int treeSize = 0;
    
    /*
     * This array contains the order of the atom query atoms are traversed, 
     * i.e. the number of the query atom at some position.
     */
    private int[] route = null;
    private boolean[] visited = null; // temporary for BFS build of tree
    private Queue visitQueue = new Queue(); // temporary for BFS build tree

    /* Precomputed compatibility of query and target atoms, indexed by query * targetAtomcount + target */
    private boolean[] adequateAtoms = null;
    /**
     * One slot per candidate plus a pseudo slot at index baseNumber - 1.
     */
    private int[] baseNumber = null; // size of seeds pools (number of candidate target atoms + 1)

    /* Index of values (target atom) in adequateAtoms also in route */
    private int[] state = null; // actual indices of state vectors, element i is always < baseNumber[i]
    private boolean carry = false; // next() routine can't find next match
    /* 
     * Index of current position in search tree (the depth), the position 
     * corresponds to the queryAtom in route array
     */
    private int pos = 0; 

    private int[][] valueToTargetAtomIndex = null; // mapping from pos,state to target atom index, -1 is pseudo value
    private int[] parentQueryNode = null; // parent query node in search tree
    private boolean[] targetAtomMapped = null; // true if the target atom has bee mapped
    private boolean[] mappedAtPos = null;

    private int[] queryAtomIndexToPos = null; // array: queryAtom index -> position in the search tree

    /* The size of actual map, it is reset in setupConstrainedBacktrack() and updated in good() and next() */
    private int currentMapSize = 0; 

    private ElementalAnalysisCalc elemAnal = new ElementalAnalysisCalc();

    private int[] ringCountOfAtoms = null; // number of rings in which the atom lies
    private boolean isRingCountOfAtomsSet = false;

    /**
     * Sets query and target molecules.
     * 
     * @param query
     * @param target
     */
    public void setMolecules(Molecule query, Molecule target) {
        queryMol = query;
        queryMolChanged = true;
        // Clearing targetMolBondTable makes init rebuild every target cache. A target edited in
        // place without this call keeps stale caches.
        targetMol = target;

        /* reset all target related information */
        targetMolBondTable = null;
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        queryCoordinates = null;
        targetCoordinates = null;
        frozenMatch = null;
        jQF = null;
        queryInvariant = null;
        targetInvariant = null;
}

    /**
     * Sets query molecule only
     * 
     * @param query
     */
    public void setQuery(Molecule query) { 
        // The target caches are kept, because only the query changes.
        queryMol = query;
        allowedQueryAtoms = null;
        queryMolChanged = true;
        queryCoordinates = null;
        frozenMatch = null;
        jQF = null;
        queryInvariant = null;
    }

    /**
     * Sets target molecule only
     * 
     * @param target
     */
    public void setTarget(Molecule target) { 
        targetMol = target;
        targetMolBondTable = null;
        allowedTargetAtoms = null;
        targetCoordinates = null;        
        frozenMatch = null;
        targetInvariant = null;
    }

    public void setTargetCoordinates(double[][] coords){
        allowedTargetAtoms = null;
        // Only the outer array is copied; the rows stay shared with the caller. In constraint
        // mode, init discards coordinates whose length does not match the target.
        targetCoordinates = (double[][])coords.clone();
    }
    
    /**
     * Sets the 3D coordinates of the query molecule. This method has no
     * effect if ignoreGeometryMatching is true.
     * 
     * @param coords atom coordinates in double[][] format
     */
    public void setQueryCoordinates(double[][] coords){
        allowedQueryAtoms = null;
        // Makes init rank the start atoms again.
        queryMolChanged = true;
        queryCoordinates = (double[][])coords.clone();
        // the fit must be rebuilt for the new query coordinates
        jQF = null;
}

    /**
     * Sets query atoms frozen on some target atom. This array has the same length
     * as the number of atoms in query molecule. Atoms at queryAtomIndex have to
     * be mapped on atoms at frozen[queryAtomIndex] (if that number is bigger
     * then -1).    
     * 
     * @param frozen
     */
    public void setFrozenMatch(int[] frozen){
        // Kept by reference and read in initAdequateAtoms on each findFirst. It needs one entry
        // per query atom, and a value below 0 leaves that atom free.
        frozenMatch = frozen;
    }

    public void setIgnoreAtomType(boolean ignore){
        ignoreAtomType = ignore;
    }

    /**
     * Commands the algorithm to ignore differences in hybridization of 
     * matched atoms. The default is true.
     * @param ignore
     */
    public void setIgnoreHybridization(boolean ignore){
        ignoreHybridization = ignore;
    }

    /**
     * Commands the algorithm to ignore differences in charges of matched atoms.
     * The default is true.
     * @param ignore
     */
    public void setIgnoreCharge(boolean ignore){
        ignoreCharge = ignore;
    }

    /**
     * Commands the algorithm to ignore differences in isotopes of matched
     * atoms. The default is true.
     * @param ignore
     */
    public void setIgnoreIsotopes(boolean ignore){
        ignoreIsotopes = ignore;
    }

    /**
     * If feature "ignore" than only structural match is demanded
     * during search. If true only bonds (no multiple) are matched.
     * The default is false.
     * @param ignore
     */
    public void setIgnoreBondType(boolean ignore){
        ignoreBondType = ignore;
    }

    /**
     * If feature "ignore" than atom property constraints are not matched. 
     * The default value is true. I.e. atom property restrictions are not
     * matched on the atoms of query and target during the search.
     * @param ignore
     */
    public void setIgnoreQueryProperties(boolean ignore){
        ignoreQueryProperties = ignore;
    }

    /**
     * If true the geometry matching is not done (default). If false geometry
     * matching is done to the tolerance and geometry constraints are ignored.
     * The search will be considerably slowed in any case.
     * 
     * @param ignore
     * @param tolerance maximum root mean square error of fit in Angstrom
     */
    public void setIgnoreGeometryMatching(boolean ignore, double tolerance) {

        // Turning matching on switches constraints off. The tolerance changes only when matching
        // is turned on.
        ignoreGeometryMatching = ignore;

        // set routines for geometry matching
        if (!ignore) {
            ignoreGeometryConstraints = true;
            geometryTolerance = tolerance;
            if (CleanArgs.verboseLevel > 1) {
                CleanArgs.verbose("Set geometry tolerance to " + geometryTolerance);
            }
        }
    }

    /**
     * If true feature vector constraints are not checked during the search.
     * If it is false the search will be considerably slowed.
     * 
     * if ignore is false then ignoreGeometryMatching is set to true and
     * geometry_tolerance is reset to 0.001
     * 
     * @param ignore ture == search only for connectivity, default value
     */
    public void setIgnoreGeometryConstraints(boolean ignore){

        // Turning constraints on switches matching off and fixes the tolerance at 0.001.
        ignoreGeometryConstraints = ignore;

        // set routines for geometry matching
        if (!ignore) {
            ignoreGeometryMatching = true;
            geometryTolerance = 0.001;
        }
    }

   
    /**
     * If false feature vector matching is done. Default is true for structure
     * and geometry search the matching is not done.  Exact matching means that
     * the invariant is used to order nodes in the BFS traversal and qules
     * out impossible atom connections during the search.
     * 
     * @param ignore true by default. Forces to ignore invariant checking
     */
    public void setIgnoreExactMatching(boolean ignore){
        ignoreExactMatching = ignore;
    }

    /**
     * Ignore radicals during the search
     * @param ignore
     */
    public void setIgnoreRadicals(boolean ignore){
        ignoreRadicals = ignore;
    }
    
    /**
     * set atoms to be searched with high priority (suitable for anchored queries)
     * @param queryAtoms
     */
    public void setHighPriorityQueryAtoms(int[] queryAtoms) {
        // Kept by reference; a new array makes the start atoms be ranked again.
        highPriorityQueryAtoms = queryAtoms;
        queryMolChanged = true;
    }

    /**
     * Target atoms that can be matched with the query.
     * All other target atoms are excluded from the search.
     *
     * @param targetAtoms indices of the searchable target atoms
     */
    public void restrictMatching(int[] targetAtoms) {
        // Replaces any earlier restriction or exclusion of target atoms. The target must already
        // be set, and every index must be within its atom count.
        allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
        for (int i = 0; i < targetAtoms.length; i++) {
            allowedTargetAtoms[targetAtoms[i]] = true;
        }
    }

    /**
     * 
     * @param excludedQueryAtoms
     * @param excludedTargetAtoms
     */
    public void excludeAtoms(int[] excludedQueryAtoms, int[] excludedTargetAtoms) {
        // Each list is created on first use with every atom allowed. Exclusions then add up until
        // a molecule or coordinate setter clears them.
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        for (int i = 0; i < excludedQueryAtoms.length; i++) {
            allowedQueryAtoms[excludedQueryAtoms[i]] = false;
        }

        for (int i = 0; i < excludedTargetAtoms.length; i++) {
            allowedTargetAtoms[excludedTargetAtoms[i]] = false;
        }
    }

    /**
     * 
     * @param excludedQueryAtom
     */
    public void excludeQueryAtom(int excludedQueryAtom) {
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[excludedQueryAtom] = false;
    }

    /**
     * 
     * @param excludedTargetAtom
     */
    public void excludeTargetAtom(int excludedTargetAtom) {
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[excludedTargetAtom] = false;
    }

    /**
     * Finds all matches of query in target molecule. User may obtain some of the  
     * results through the get methods.
     * 
     * @return true if a hit is found
     */
    public boolean search() {
        // Collects every hit into the result list; getResult() then returns the last one.
        if (findFirst()==false) {
            return false;
        }
        
        while (findNext()) {};

        return true;
    }

    /**
     * 
     * @return true if something was found
     */
    public boolean findFirst() {

        // A query larger than the target returns false before init, so results from the previous
        // run remain.
        if (queryMol.getAtomCount() > targetMol.getAtomCount()) {
            return false;
        }

        // init clears the previous hits and fills every cache; it must come before the tree is
        // built.
        init();

        if (highPriorityQueryAtoms != null) {
            highPriority = new BitSet();
            for (int i = 0; i < highPriorityQueryAtoms.length; i++) {
                highPriority.set(highPriorityQueryAtoms[i]);
            }
        }

        // The tree grows from the best-ranked start atom only.
        createSpannigTree(startBFSFromAtom[0]);

        setupConstrainedBacktrack();

        // Records the first and last route positions held by high priority atoms.
        if (highPriorityQueryAtoms != null) {
            for (int i = 0; i < route.length; i++) {
                if (highPriority.get(route[i])) {
                    if (lowestHighPriorityIndex == -1) {
                        lowestHighPriorityIndex = i;
                    }
                    largestHighPriorityIndex = i;
                }
            }
            // Gives up without searching when the high priority combinations exceed the limit.
            if (tooManyHighPriorityVariations()) {
                return false;
            }
        }

        carry = false;
        pos = 0;
        // carry becomes true once next() has used up every state of the root position.
        while (!carry) {
            if (find()) {
                return true;
            }
            next();
        }
        return false;
    }

    /**
     * 
     * @return true if something was found
     */
    public boolean findNext() {
        // Once exhausted, the search stays exhausted until findFirst runs again.
        if (carry) {
            return false;
        }

        // Cleared so that getResult() returns null when no further hit exists; next() first steps
        // off the state of the previous hit.
        lastSSMap = null;
        next();
        while (!carry) {
            if (find()) {
                return true;
            }
            next();
        }

        return false;
    }

    /**
     * return Query atom to the target atom map indexed by query atom number
     * 
     * @return the map
     */
    public int[] getResult() {
        return lastSSMap;
    }

    /**
     * result codes this way
     * 
     * @return Total number of hits in cumulative search mode (default)
     */
    public int getResultCount() {
        return allHits.size();
    }

    /**
     * return Query atom to the target atom map indexed by query atom number
     * 
     * @return the map
     */
    public int[] getResult(int resultIndex) {
        return (int[]) allHits.get(resultIndex);
    }

    /**
     * Advances the search tree as deep as the current states allow.
     * 
     * @return true if something was found
     */
    private boolean find() {
        // Descends while each position accepts its state. On failure pos stays at the rejected
        // position, so next() advances that one. On success pos ends at treeSize - 1.
        while (pos != treeSize) {
            if (!good()) {
                return false;
            }
            pos++;
        }
        pos--;

        if (!isNewHighPrioritySolution()) {
            return false;
        }

        if (!addCommonSubstructure()) {
            return false;
        }

        setHighPriorityIndex();

        return true;
    }

    /*
     * Checks whether the state at the current position is acceptable.
     */
    private boolean good() {

        // Read before the pseudo-slot test, but used only after that test passes, so -1 is never
        // used as an index.
        int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
        // The root never takes the pseudo value, so every hit maps the first route atom.
        if (pos == 0) {
            if (state[pos] == baseNumber[pos] - 1) { // no possible states
                return false;
            }
            if (!matchAtoms(route[pos], targetAtom)){
                return false;
            }

            // good set parameters and return
            targetAtomMapped[targetAtom] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;
            return true;

        } else { // pos>0 check special cases

            if (state[pos] == baseNumber[pos] - 1) { // no possible states
                return false;
            }
            
            if (targetAtomMapped[targetAtom]) { // target atom is already used
                return false;
            }

            // -2 skips the parent check, -1 means the parent is the previous position, and any
            // other value is the parent's position.
            if (parentQueryNode[pos] != -2) {
                int predecessorPos = (parentQueryNode[pos] == -1) ? (pos - 1) : parentQueryNode[pos];
                if ((state[predecessorPos] == baseNumber[predecessorPos] - 1) && (state[pos] != baseNumber[pos] - 1)) {
                    return false;
                }
                if (!match(predecessorPos)) {
                    return false;
                }
            }
            // Search found a fit, check it and return
            if (!matchGeometry() || !bondsOK(pos)){
                return false;
            }
            targetAtomMapped[targetAtom] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;
            return true;
        }
    }

    private BondTable targetMolBondTable = null;

    /**
     * 
     * @param predecessorPos
     * @return true if atom/bond matching was ok
     */
    private boolean match(int predecessorPos) {

        // -1 stands for the pseudo value, meaning the position is unmapped.
        int targetAtomMappedToPredecessor = (state[predecessorPos] == baseNumber[predecessorPos] - 1)?-1:
            valueToTargetAtomIndex[predecessorPos][state[predecessorPos]];
        int atomAtPos = route[pos];
        int targetAtomMappedToAtomAtPos = (state[pos] == baseNumber[pos] - 1)?-1:
            valueToTargetAtomIndex[pos][state[pos]];
        int targetBondIndex = -1;
        
        // When both ends are mapped, the target atoms must be bonded.
        if (targetAtomMappedToAtomAtPos != -1 && targetAtomMappedToPredecessor != -1) {          
            targetBondIndex = targetBondIndeces[targetAtomMappedToAtomAtPos][targetAtomMappedToPredecessor];
            if (targetBondIndex==-1){
                return false;
            }
        }            

        if (targetAtomMappedToAtomAtPos != -1 && !matchAtoms(atomAtPos, targetAtomMappedToAtomAtPos)) {
            return false;
        }

        int predecessorAtom = route[predecessorPos];        

        // Bond types are compared only when both ends are mapped and ignoreBondType is false.
        if (targetBondIndex!=-1 && !ignoreBondType){
            int queryBondIndex = connectionMatrix.getBondIndex(atomAtPos, predecessorAtom);  
            if(!matchBonds(queryBondIndex, targetBondIndex)){
                return false;
            }            
        }

        return true;
    }

    /**
     * 
     * @param queryAtomIndex
     * @param targetAtomIndex
     * @return true if atom matching was ok
     */
    private boolean matchAtoms(int queryAtomIndex, int targetAtomIndex) {
        // Atomic numbers 128, 129, 131 and 132 act as query atoms. 128 requires the target element
        // in the atom list, 129 forbids it, 131 accepts any element, and 132 accepts anything but
        // hydrogen and carbon. Any other number must equal the target's.
        MolAtom qa = query_Atoms[queryAtomIndex];
        MolAtom ta = target_Atoms[targetAtomIndex];

        if (!ignoreAtomType) {
            if (query_Atomno[queryAtomIndex] == 128) {
                if (!atomInList(target_Atomno[targetAtomIndex], qa.getList())) {
                    return false;
                }
            } else if (query_Atomno[queryAtomIndex] == 129) {
                if (atomInList(target_Atomno[targetAtomIndex], qa.getList())) {
                    return false;
                }
            } else if (query_Atomno[queryAtomIndex] == 132) {
                if (ta.getAtno() == 1 || target_Atomno[targetAtomIndex] == 6) { // Hs and C
                    return false;
                }
            } else if (query_Atomno[queryAtomIndex] != 131 &&
                    query_Atomno[queryAtomIndex] != target_Atomno[targetAtomIndex]) {
                return false;
            }
            
            // Chirality is compared only when exact matching is on and atom types are not ignored.
            if(!ignoreExactMatching && queryMol.getChirality(queryAtomIndex) != 
                targetMol.getChirality(targetAtomIndex)) {
                return false;
            }
        }
        
        if (!ignoreRadicals && qa.getRadical() != ta.getRadical())
            return false;
        
        if (!ignoreHybridization &&
                qa.getHybridizationState() != ta.getHybridizationState()) {
            return false;
        }
        if (!ignoreCharge  &&query_Charge[queryAtomIndex] != target_Charge[targetAtomIndex]) {
            return false;
        }
        if (!ignoreIsotopes && qa.getMassno() != ta.getMassno()) {
            return false;
        }        

        if (!ignoreQueryProperties) {
            return matchQueryProperties(queryAtomIndex, targetAtomIndex);
        }

        return true;
    }

    /**
     * 
     * @param queryBondIndex
     * @param targetBondIndex
     * @return true if the bond types match
     */
    private boolean matchBonds(int queryBondIndex, int targetBondIndex) {
        // Only the lowest four flag bits are compared; the other bits never affect the result.
        return (targetMol.getBond(targetBondIndex).getFlags() & 0x0f) == (queryMol.getBond(queryBondIndex).getFlags() & 0x0f);
    }

    /**
     * 
     * @param queryAtomIndex
     * @param targetAtomIndex
     * @return true if atom query properties are OK
     */
    private boolean matchQueryProperties(int queryAtomIndex, int targetAtomIndex) {
        MolAtom qa = query_Atoms[queryAtomIndex];
        MolAtom ta = target_Atoms[targetAtomIndex];

        // -1 means the property is not set. X counts bonds plus implicit hydrogens; H counts
        // explicit plus implicit hydrogens.
        int cc = qa.getQPropAsInt("X");
        if (cc != -1 && ta.getBondCount() + ta.getImplicitHcount() != cc) {
            return false;
        }

        int hc = qa.getQPropAsInt("H");
        if (hc != -1 &&
            ta.getExplicitHcount() + ta.getImplicitHcount() != hc) {
                return false;
        }

        int rc = qa.getQPropAsInt("R");
        if (rc != -1) {
            // Ring counts over the target SSSR are built once per run, on the first R query, and
            // init resets them.
            if (!isRingCountOfAtomsSet) {
                int[][] rings = targetMol.getSSSR();
                for (int i = 0; i < rings.length; i++) {
                    int[] r = rings[i];
                    for (int j = 0; j < r.length; j++) {
                        ringCountOfAtoms[r[j]]++;
                    }
                }
                isRingCountOfAtomsSet = true;
            }
            // R 256 accepts any ring atom; other values need the exact count. Example: an atom in
            // two SSSR rings matches R 2 and R 256, but not R 1.
            return (rc == 256 && ringCountOfAtoms[targetAtomIndex] != 0) || 
            (rc != 256 && ringCountOfAtoms[targetAtomIndex] == rc);
        }

        return true;
    }

    /*
     * By default only topology is searched. This rutne does full 3D matching if
     * is cancelled
     * 
     * assumes that the pairs index to valueToTargetAtomIndex and route to pos and state
     * 
     * @return true if geometry match accepted
     */
    private boolean matchGeometry() {

        // With no geometry in use, every state passes.
        if (ignoreGeometryMatching && ignoreGeometryConstraints) {
            return true; // model this as there are no constraints.
        }

        // check if missing the 2D or 3D coordinates
        if (queryMol.getDim() != 3 && queryCoordinates == null) {
            return false;
        }

        // no such check needed if the constraints are ignored.
        if (ignoreGeometryConstraints && targetMol.getDim() != 3 && targetCoordinates == null) {
            return false;
        }

        // if it is the first or second condition there cannot be checks
        if (pos < 2) {
            return true;
        }

        // Query coordinates are taken from the molecule on first use, and the fit is rebuilt for
        // them.
        if (queryCoordinates == null) {
            queryCoordinates = getMolCoordinates(queryMol);
            jQF = null; // the fit must be rebuilt for the new query coordinates
        }

        if (targetCoordinates == null) {
            // This case if molecules are not allowed to be modified.
            if (!ignoreGeometryConstraints) {
                // In constraint mode the target coordinates start as zeros and receive query rows
                // below as atoms are mapped.
                targetCoordinates = new double[targetMol.getAtomCount()][3];
            } else {
                // Otherwise, you may be modifying the coordinates directly
                targetCoordinates = getMolCoordinates(targetMol);
            }
        }

        // only one atom is mapped so far: compare a single distance
        if (currentMapSize == 1) {
            int qAt0 = route[pos];
            int tAt0 = valueToTargetAtomIndex[pos][state[pos]];

            for (int i = 0; i < pos; i++) {
                if (mappedAtPos[i]) { // this is the first atom pair before to compare to
                    int qAt1 = route[i];
                    int tAt1 = valueToTargetAtomIndex[i][state[i]];
                    double dq = 0.0, dt = 0.0, dd;

                    dd = queryCoordinates[qAt0][0] - queryCoordinates[qAt1][0];
                    dq += dd * dd;
                    dd = queryCoordinates[qAt0][1] - queryCoordinates[qAt1][1];
                    dq += dd * dd;
                    dd = queryCoordinates[qAt0][2] - queryCoordinates[qAt1][2];
                    dq += dd * dd;
                    dq = Math.sqrt(dq);

                    dd = targetCoordinates[tAt0][0] - targetCoordinates[tAt1][0];
                    dt += dd * dd;
                    dd = targetCoordinates[tAt0][1] - targetCoordinates[tAt1][1];
                    dt += dd * dd;
                    dd = targetCoordinates[tAt0][2] - targetCoordinates[tAt1][2];
                    dt += dd * dd;
                    dt = Math.sqrt(dt);

                    if (Math.abs(dt - dq) > geometryTolerance) {
                        return false;
                    }
                    return true;
                }
            }
        }

        if (jQF == null) {
            jQF = new JQuatFit(queryCoordinates);
        } else if (pos > 3 && pos < treeSize - 2 && fitSize <= pos) {

            // From position 4 up to treeSize - 3, when the last fit did not cover this position, a
            // target atom within tolerance of the query atom's coordinates is accepted without
            // refitting.
            int qAt = route[pos];
            int tAt = valueToTargetAtomIndex[pos][state[pos]];
            double diff = 0.0, dd = 0.0;

            dd = queryCoordinates[qAt][0] - targetCoordinates[tAt][0];
            diff += dd * dd;
            dd = queryCoordinates[qAt][1] - targetCoordinates[tAt][1];
            diff += dd * dd;
            dd = queryCoordinates[qAt][2] - targetCoordinates[tAt][2];
            diff += dd * dd;
            diff = Math.sqrt(diff);

            if (diff < geometryTolerance) {
                return true;
            }
        }

        // The fit covers every position from 0 to pos.
        fitSize = pos + 1;

        int[][] pairs = new int[2][fitSize];

        for (int i = 0; i <= pos; i++) {
            pairs[0][i] = route[i];
            pairs[1][i] = valueToTargetAtomIndex[i][state[i]];
        }

        if (!ignoreGeometryConstraints) {
            // uses the query coordinates to fit the targets
            for (int i = 0; i < pairs[0].length; i++) {
                // The query row is shared, not copied, so these pairs fit exactly.
                targetCoordinates[pairs[1][i]] = queryCoordinates[pairs[0][i]];
            }
        }

        double diff = jQF.quatfit(targetCoordinates, pairs);
        // A residual at or above the tolerance rejects the state.
        if (diff >= geometryTolerance) {
            if (CleanArgs.verboseLevel > 2) {
                CleanArgs.verbose("Geom fit failed for pos " + pos + " diff is " + 
                    diff + " with tolerance of " + geometryTolerance);
            }
            return false;
        }

        if (CleanArgs.verboseLevel > 2) {
            CleanArgs.verbose("Geom fit is OK for pos " + pos + " diff is " + diff + 
                " with tolerance of " + geometryTolerance);
        }

        return true;
    }

    /**
     * 
     * @param m
     * @return 3 dimensional coordinate list of a molecule
     */
    public static double[][] getMolCoordinates(Molecule m) {

        // Builds new arrays; the molecule's points are copied, not referenced.
        DPoint3[] c = m.getPoints();
        double[][] coord = new double[c.length][3];

        for (int i = 0; i < coord.length; i++) {
            coord[i][0] = c[i].x;
            coord[i][1] = c[i].y;
            coord[i][2] = c[i].z;
        }

        return coord;
    }

    /**
     *  Steps to the next state, backtracking when a position is exhausted
     */
    private void next() {
        // Unmaps the current position, then tries its next state. A position with no states left
        // is reset to 0, and the search backs up one level; exhausting the root sets carry.
        // Example: baseNumber 3 walks states 0, 1 and 2, where 2 is the pseudo slot.
        while (true) {
            if (mappedAtPos[pos] == true) { 
                int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
                targetAtomMapped[targetAtom] = false;
                mappedAtPos[pos] = false;
                currentMapSize--;
            }

            if (state[pos] < baseNumber[pos] - 1) { 
                state[pos]++;
                carry = false;
                return;
            }

            if (pos == 0) {
                carry = true;
                return;
            }
            state[pos--] = 0;
        } //while
    }

    /**
     * spanning tree using Breadth First Search (BFS) algorithm
     */
    private void createSpannigTree(int startingNode) {
        treeSize = 0;

        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }

        // An excluded start atom leaves the tree empty.
        if (!isAllowedQueryAtom(startingNode)) {
            return;
        }

        // The queue holds (parent, node) pairs, always added and removed two at a time.
        visitQueue.addLast(-1); // no parent
        visitQueue.addLast(startingNode);
        if (highPriorityQueryAtoms != null) {
            visitHighPriority();
        } else {
            visit();
        }
    }

    private void visit() {
        
        while (!visitQueue.isEmpty()) {

            int parent = visitQueue.removeFirst();
            int nodeIndex = visitQueue.removeFirst();
            // In a ring the same atom is queued from two parents, and only the first visit counts.
            if (visited[nodeIndex]) {
                continue; // the same node can be put on the queue twice
            }
            visited[nodeIndex] = true;

            route[treeSize++] = nodeIndex;

            int neighbours[] = queryMol.getCtab()[nodeIndex]; //get neighbours
            // Add neighbors to the queue
            for (int ni = 0; ni < neighbours.length; ni++) {
                // Each queued neighbor takes two slots, and the queue holds 10 entries per query
                // atom.
                if (neighbours[ni] != parent && isAllowedQueryAtom(neighbours[ni])) {
                    visitQueue.addLast(nodeIndex);
                    visitQueue.addLast(neighbours[ni]);
                }
            }            
        }
    }

    /**
     * Three passes place high priority atoms in the first route positions. First, a BFS over
     * allowed atoms records only high priority atoms. Second, their unvisited neighbors are
     * queued. Third, a BFS adds the rest.
     */
    private void visitHighPriority() {      

        // first find high priority atoms
        while (!visitQueue.isEmpty()) {

            int parent = visitQueue.removeFirst();
            int nodeIndex = visitQueue.removeFirst();
            if (visited[nodeIndex]) {
                continue; // the same node can be put on the queue twice
            }

            visited[nodeIndex] = true;

            if (highPriority.get(nodeIndex))
                route[treeSize++] = nodeIndex;

            int neighbours[] = queryMol.getCtab()[nodeIndex]; //get neighbours
            // Add neighbors to the queue
            for (int ni = 0; ni < neighbours.length; ni++) {
                if (neighbours[ni] != parent && isAllowedQueryAtom(neighbours[ni])) {
                    visitQueue.addLast(nodeIndex);
                    visitQueue.addLast(neighbours[ni]);
                }
            }

        }

        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }

        for (int i = 0; i < treeSize; i++) {
            int nodeIndex = route[i];
            visited[nodeIndex] = true;
        }

        for (int i = 0; i < treeSize; i++) {
            int nodeIndex = route[i];
            int neighbours[] = queryMol.getCtab()[nodeIndex]; //get neighbours
            // Add neighbors to the queue
            for (int ni = 0; ni < neighbours.length; ni++) {
                if (!visited[neighbours[ni]]) {
                    visitQueue.addLast(nodeIndex);
                    visitQueue.addLast(neighbours[ni]);
                    visited[neighbours[ni]] = true;
                }
            }
        }

        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }

        for (int i = 0; i < treeSize; i++) {
            int nodeIndex = route[i];
            visited[nodeIndex] = true;
        }

        while (!visitQueue.isEmpty()) {
            visitQueue.removeFirst(); // parent is not needed here
            int nodeIndex = visitQueue.removeFirst();
            if (visited[nodeIndex]) continue; // the same node can be put on the queue twice
            visited[nodeIndex] = true;
            route[treeSize++] = nodeIndex;

            int neighbours[] = queryMol.getCtab()[nodeIndex]; //get neighbours
            // Add neighbors to the queue
            for (int ni = 0; ni < neighbours.length; ni++) {
                if (!visited[neighbours[ni]] && isAllowedQueryAtom(neighbours[ni])) {
                    visitQueue.addLast(nodeIndex);
                    visitQueue.addLast(neighbours[ni]);
                }
            }            
        }
    }

    /* private function finds if the given query atom may be used in search */
    private boolean isAllowedQueryAtom(int atom) {       
        return allowedQueryAtoms == null || allowedQueryAtoms[atom];
    }

    /* private function finds if the given tagte atom may be used in search */
    private boolean isAllowedTargetAtom(int atom) {       
        return allowedTargetAtoms == null || allowedTargetAtoms[atom];
    }

    /* sets all data for running the search */
    private void setupConstrainedBacktrack() {

        int ts = targetAtomcount;

        /* 
         * baseNumber is the length of the array valueToTargetAtomIndex where the 
         * list of possible target atoms are stored.
         * one entry is for -1 atom (no atom at current position)
         *
         * the index of that entry is the baseNumber[ i ] - 1 
         * assumes that memory has been allocated before 
         *
         * valueToTargetAtomIndex[ position ] - candidate target atoms at current position
         */
        for (int i = 0; i < treeSize; i++) {
            // Candidates are listed in target index order, and the pseudo value -1 always goes
            // last. Example: candidates 2 and 5 give [2, 5, -1] and baseNumber 3.
            queryAtomIndexToPos[route[i]] = i;
            baseNumber[i] = 0;

            for (int j = 0; j < ts; j++) {
                if (isAllowedTargetAtom(j) && adequateAtoms[route[i]*ts + j]) {
                    valueToTargetAtomIndex[i][baseNumber[i]++] = j;
                }
            }
            valueToTargetAtomIndex[i][baseNumber[i]++] = -1; //the current atom at this position is not used
        }

        /*
         * find the parent query node in search tree and
         * the bonds to the parent atom in the search tree 
         * parentQueryNode[ i ]: -1 means that it is an immediate predecessor from position pos-1
         *                       -2 will never be checked, its a check and return situation
         *                    otherwise it is the position from which there is 
         *                    bond to same target atom
         * Initialize with -2 from 1st position onward
         */
        parentQueryNode[0] = -1;
        for (int i = 1; i < treeSize; i++) {
            parentQueryNode[i] = -2;
        }

        /*
         * The ring switches in the tree are not considered here as they must be set
         * at an other position then the immediate predecessor
         * i.e. 4 5 6 3 2 3 when backtracking 3rd element to 2nd the parent 
         * query node is not 6 but the 3.
         */
        for (int i = 1; i < treeSize; i++) {

            // The parent is the nearest earlier position bonded to this atom. If none exists, the
            // route is disconnected. That is allowed only in high priority mode, where the
            // position keeps -2.
            if (connectionMatrix.getBondIndex(route[i], route[i - 1]) == -1) { // not immediate predecessor
                int j = i - 2;
                while (j >= 0 && (connectionMatrix.getBondIndex(route[i], route[j]) == -1)) {
                    j--;
                }
                if (j < 0){
                    if (highPriorityQueryAtoms == null) {
                        throw new RuntimeException("Unrecoverable error: corrupt query graph.");
                    }
                } else {
                    parentQueryNode[i] = j;
                }
            } else {
                parentQueryNode[i] = -1;
            }
        }

        // Initialize state variables
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
            mappedAtPos[i] = false;
        }

        // Initialize targetAtomMapped
        for (int i = 0; i < targetAtomMapped.length; i++) {
            targetAtomMapped[i] = false;
        }

        currentMapSize = 0;
    }

    private boolean adequateAtoms(int query, int target) {
        // A query atom cannot map onto a target atom with fewer bonds.
        if (query_BondCount[query] > target_BondCount[target]) {
            return false;
        }
        if(!ignoreCharge && query_Charge[query] != target_Charge[target]) {
            return false;
        }          
        if (!ignoreHybridization &&
                query_Atoms[query].getHybridizationState() != target_Atoms[target].getHybridizationState() ) {
            return false;
        }

        // this type of target check and compare is slow. Tables needed
        if(!ignoreAtomType && query_Atomno[query] != 131 &&
                !(query_Atomno[query] == 132 && (target_Atomno[target] != 1 && target_Atomno[target] != 6)) && 
                !(query_Atomno[query] == 128  && atomInList(target_Atomno[target], query_Atoms[query].getList())) &&
                !(query_Atomno[query] == 129  && !atomInList(target_Atomno[target], query_Atoms[query].getList())) &&
                target_Atomno[target] != query_Atomno[query]) {
            return false;
        }       
        return true;
    }

    private boolean addCommonSubstructure() {

        // minCommonSize equals the allowed query atom count, so partial maps are rejected.
        if (currentMapSize < minCommonSize) {
            return false;
        }

        // Query atoms not in the route stay at -1.
        int[] map = new int[queryAtomcount];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

        for (int i = 0; i < treeSize; i++) {
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
        }
        // A map equal to an earlier hit is rejected, so each hit is reported once.
        if (!isNewSolution(map) || !bondsOK(map)) {
            return false;
        }

        lastSSMap = map;

        allHits.addElement(map);

        return true;
    }

    /* 
     * Check method for bonds in topology mode. geometric restrictions (bond
     * length) are not enforced.
     *
     * In topology mode only the bonds are checked after the search is finished
     * this is control measure for the atom matching algorithm. 
     * The map is indexed by query atom indexes.
     */
    private boolean bondsOK(int[] map) {
        int qCTab[][] = queryMol.getCtab();
        for (int i = 0; i < map.length; i++) {
            if (map[i] > -1) {
                int iQAt = i;
                int iTAt = map[i];
                for (int j = 0; j < qCTab[i].length; j++) {
                    int jQAt = qCTab[i][j];
                    int jTAt = map[jQAt];
                    // each query bond is checked only once
                    if (jQAt < iQAt && jTAt > -1 && targetBondIndeces[iTAt][jTAt] == -1) {

                        if (CleanArgs.verboseLevel > 2) {
                            CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
                        }

                        return false;
                    }
                }
            }
        }
        if (CleanArgs.verboseLevel > 2) {
            CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
        }

        return true;
    }

    /* 
     *  Check method for bonds in geometric mode.
     *  assumes that there is a map
     */
    private boolean bondsOK() {
        int[] map = new int[queryMol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

        // the current map can be correct and maps may not seperated from it
        for (int i = 0; i < Math.min(currentMapSize + 1, map.length); i++) {
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
        }

        return bondsOK(map);
    }

    /*
     * bond checking at a current position: the bonds to query atoms at earlier
     * positions must exist between the mapped target atoms.
     */
    private boolean bondsOK(int pos) {
        int qCTab[][] = queryMol.getCtab();

        int iQAt = route[pos];
        int iTAt = valueToTargetAtomIndex[pos][state[pos]];
        for (int j = 0; j < qCTab[iQAt].length; j++) {
            int jQAt = qCTab[iQAt][j];
            int jPos = queryAtomIndexToPos[jQAt];

            if (jPos < pos && isAllowedQueryAtom(jQAt)) { // position of atom is behind the current position, only bonds there are checked
                int jTAt = valueToTargetAtomIndex[jPos][state[jPos]];
                if (targetBondIndeces[iTAt][jTAt] == -1) {

                    if (CleanArgs.verboseLevel > 2) {
                        CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
                    }

                    return false;
                }
            }
        }

        if (CleanArgs.verboseLevel > 2) {
            CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
        }

        return true;
    }

    /* checks if the given map is new in context */
    private boolean isNewSolution(int[] map) {
        int i;
        boolean same;
        int[] m;
        // A linear scan over all hits; the cost grows with the number of hits times the map
        // length.
        for (i = 0; i < allHits.size(); i++) {
            same = true;
            m = (int[]) allHits.elementAt(i);
            for (int j = 0; same && j < m.length; j++) {
                same = m[j] == map[j];
            }
            if (same) {
                return false;
            }
        }
        return true;
    }

    /*
     * returns false if an earlier hit already maps the high priority atoms
     * to the same targets as the current state does
     */
    private boolean isNewHighPrioritySolution() {
        if (highPriorityQueryAtoms == null) {
            return true;
        }

        boolean same;
        int[] m;
        int[] map = new int[queryAtomcount];

        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

        // Only positions up to pos are included.
        int nMatch = treeSize;
        if (pos < nMatch) {
            nMatch = pos + 1;
        }

        for (int i = 0; i < nMatch; i++) {
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
        }

        for (int i = 0; i < allHits.size(); i++) {
            same = true;
            m = (int[]) allHits.elementAt(i);
            for (int j = 0; same && (j < highPriorityQueryAtoms.length); j++) {
                // A high priority atom left unmapped in an earlier hit counts as equal.
                same = (m[highPriorityQueryAtoms[j]] == -1 ||
                               (m[highPriorityQueryAtoms[j]] == map[highPriorityQueryAtoms[j]]));
            }
            if (same) {
                setHighPriorityIndex();
                return false;
            }
        }
        return true;
    }

    private void setHighPriorityIndex() {
        if (highPriorityQueryAtoms != null) {
            // Past the last high priority position, every later position is unmapped and set to
            // its pseudo value, so next() backtracks straight into the high priority part. Each
            // high priority assignment therefore gives at most one hit.
            if (pos > largestHighPriorityIndex) {
                // if any low priority has something, remove it
                for (int i = largestHighPriorityIndex + 1; i < treeSize; i++) {
                    if (mappedAtPos[i]) {
                        int targetAtom = valueToTargetAtomIndex[i][state[i]];
                        targetAtomMapped[targetAtom] = false;
                        mappedAtPos[i] = false;
                        currentMapSize--;
                    }
                    state[i] = baseNumber[i] - 1;
                }
            }
        }
    }

    /**
     * 
     * @param atno
     * @param atnoList
     * @return true if the given atom is in the list
     */
    private boolean atomInList(int atno, int[] atnoList) {
        for (int i = 0; i < atnoList.length; i++) {

            if (atnoList[i] == atno) {
                return true;
            }
        }

        return false;
    }

    private int queryAtomcount = 0;
    private int targetAtomcount = 0;
    /*
     * Array of target bonds indexed by the two atoms the bonds connect
     * (editable as targetMol)
     */
    private int[][] targetBondIndeces = null;
    private MolAtom[] target_Atoms = null;
    private int[] target_Atomno = null;
    private int[] target_Charge = null;
    private int[] target_BondCount = null;
    private MolAtom[] query_Atoms = null;
    private int[] query_Atomno = null;
    private int[] query_Charge = null;
    private int[] query_BondCount = null;

    private void init() {

        // alloc must run first, because the caches below rely on its arrays.
        alloc();
        lastSSMap = null;
        allHits.removeAllElements(); // Hits are cleared from previous run
        connectionMatrix = queryMol.getBondTable();

        /* 
         * Collect the query molecule information into local arrays for speed.
         */
        queryAtomcount = queryMol.getAtomCount();
        // Overwritten on every run, so each allowed query atom must be mapped.
        minCommonSize = queryAtomcount;
        for (int i = 0; i < queryAtomcount; i++) {
            if (!isAllowedQueryAtom(i)) {
                minCommonSize--;
            }
        }
        query_Atoms = new MolAtom[queryAtomcount];
        query_Atomno = new int[queryAtomcount];
        query_BondCount = new int[queryAtomcount];
        query_Charge = new int[queryAtomcount];

        for (int i = 0; i < queryAtomcount; i++) {
            query_Atoms[i] = queryMol.getAtom(i);
            query_Atomno[i] = query_Atoms[i].getAtno();
            query_BondCount[i] = query_Atoms[i].getBondCount();
            query_Charge[i] = query_Atoms[i].getCharge();
        }

        /*
         * Collect the target molecule information into local arrays for speed.
         */
        targetAtomcount = targetMol.getAtomCount();

        // Target caches are rebuilt only after setMolecules or setTarget has cleared the bond
        // table. targetBondIndeces holds targetAtomcount squared entries.
        if (targetMolBondTable == null) {

            targetMolBondTable = targetMol.getBondTable();
            targetBondIndeces = new int[targetAtomcount][targetAtomcount];
            target_Atoms = new MolAtom[targetAtomcount];
            target_Atomno = new int[targetAtomcount];
            target_BondCount = new int[targetAtomcount];
            target_Charge = new int[targetAtomcount];

            for (int i = 0; i < targetAtomcount; i++) {
                target_Atoms[i] = targetMol.getAtom(i);
                target_Atomno[i] = target_Atoms[i].getAtno();
                target_BondCount[i] = target_Atoms[i].getBondCount();
                target_Charge[i] = target_Atoms[i].getCharge();

                for (int j = 0; j < targetAtomcount; j++) {
                    targetBondIndeces[i][j] = targetMolBondTable.getBondIndex(i, j);
                }
            }
        }

        // Ring counts depend on the target and are rebuilt lazily in matchQueryProperties.
        clear(ringCountOfAtoms);
        isRingCountOfAtomsSet = false;

        // Start atoms are ranked again only after the query or its settings have changed.
        if (queryMolChanged) { // finds starting node for BFS
            findStartingNode();
        }

        initAdequateAtoms();

        queryMolChanged = false;
  
        // Drops target coordinates whose length no longer matches the target.
        if (!ignoreGeometryConstraints && targetCoordinates != null &&
                (targetCoordinates.length != targetMol.getAtomCount())) {
            targetCoordinates = null;
        }

    }

    /* 
     * Method finds starting nodes for a tree build by the BFS algorithm. The 
     * search will start from the found starting nodes.
     *
     * First the starting nodes are ranked. The rank depends on the number of 
     * bonds and atom type. Finally the atom 
     * with the lowest rank is selected as starting atom. If highPriorityQueryAtoms
     * are set they will override this consideration and will be placed in the
     * tree first. This is gives a bias over the relatice position of atoms
     * in the final tree.
     */
    private void findStartingNode() {

        // Atoms are ordered by ascending score, lowest first. Excluded atoms become -1 and move to
        // the end.
        boolean highPriorityMode = highPriorityQueryAtoms != null;

        if (!ignoreExactMatching && queryInvariant == null) { // compute invariants
            queryInvariant = new int[queryAtomcount];
            queryMol.getGrinv(queryInvariant, 0);
        }

        elemAnal.setMolecule(queryMol);

        int qgSize = queryAtomcount;

        for (int i = 0; i < qgSize ; i++) {
            startBFSFromAtom[i] = isAllowedQueryAtom(i) ? i : -1;
        }

        //Bias for maximum more probable start atom
        int[] highPriorityFactor = null;
        if (highPriorityMode) {
            highPriorityFactor = new int[qgSize];
            for (int i = 0; i < qgSize; i++) {
                int qi = 0;
                if (!ignoreExactMatching) {
                    qi = qgSize - queryInvariant[i];
                }
                // Ordinary atoms get factor 1000 and high priority ones get 1. Example: an atom
                // score of 8 becomes 8000 for an ordinary atom and 8 for a high priority one. With
                // invariants, qgSize - invariant is added to the factor.
                highPriorityFactor[i] = 1000 + qi;
            }

            for (int i = 0; i < highPriorityQueryAtoms.length; i++) {
                int qi = 0;
                if (!ignoreExactMatching) {
                    qi = qgSize - queryInvariant[highPriorityQueryAtoms[i]];
                }
                highPriorityFactor[highPriorityQueryAtoms[i]] = 1 + qi;
            }
        }

        // Simple sort with multiplied atom scores
        for (int i = 0; i < qgSize - 1; i++) {

            int ai = startBFSFromAtom[i];

            // Moves the next allowed atom into an empty slot and swaps its factor along with it.
            for (int j = i + 1; ai == -1 && j < qgSize; j++) {
                if (startBFSFromAtom[j] != -1) {
                    startBFSFromAtom[i] = startBFSFromAtom[j];
                    startBFSFromAtom[j] = -1;
                    if (highPriorityMode) {
                        int w = highPriorityFactor[i];
                        highPriorityFactor[i] = highPriorityFactor[j];
                        highPriorityFactor[j] = w;
                    }
                    ai = startBFSFromAtom[i];
                }
            }

            if (ai != -1) {
                int atnoi = query_Atomno[ai];
                double scorei = atomScore(ai, atnoi);

                if (highPriorityMode) {
                    scorei *= (double) highPriorityFactor[i];
                }

                for (int j = i + 1; j < qgSize; j++) {

                    int aj = startBFSFromAtom[j];

                    if (aj != -1) {

                        int atnoj = query_Atomno[aj];
                        double scorej = atomScore(aj, atnoj);

                        if (highPriorityMode) {
                            scorej *= (double) highPriorityFactor[j];
                        }

                        // Selection sort: a lower score moves forward.
                        if (scorej < scorei) {
                            // switch items in stack
                            int w = startBFSFromAtom[i];
                            startBFSFromAtom[i] = startBFSFromAtom[j];
                            startBFSFromAtom[j] = w;

                            if (highPriorityMode) {
                                w = highPriorityFactor[i];
                                highPriorityFactor[i] = highPriorityFactor[j];
                                highPriorityFactor[j] = w;
                            }
                            ai = startBFSFromAtom[i];
                            scorei = scorej;
                        }
                    }
                }
            }
        }
    }

    /**
     * assigns the atom score for a query atom
     * @param atomIndex
     * @param atno
     * @return score value
     */
    private int atomScore(int atomIndex, int atno) {
        // carbon and generic query atoms get a fixed element score
        return ((atno != 6 && atno != 128 && atno != 131 && atno != 132) ?
                2 * elemAnal.atomCount(atno) :
                6) + query_BondCount[atomIndex];
    }

    /*
     * Method sets adequate atoms for dealing with anchoring parts. If there
     * is fixed part of the query molecule then only an subset of the target 
     * cab be mapped with it (specified by frozenMatch).
     */
    private void initAdequateAtoms() {

        // Invariants are computed once per molecule and kept until a setter clears them.
        if (!ignoreExactMatching) {
            if (queryInvariant == null){
                queryInvariant = new int[queryAtomcount];
                queryMol.getGrinv(queryInvariant, 0);
            }
            if (targetInvariant == null) {
                targetInvariant = new int[targetAtomcount];
                targetMol.getGrinv(targetInvariant, 0);
            }
        }

        // The table is row-major: query atom i and target atom j share index i * targetAtomcount +
        // j. Example: with 10 target atoms, query atom 2 and target 7 give 27.
        for (int i = 0; i < queryAtomcount; i++) {   

            // check fixed part from fixed atom (parts that can be mapped only together)
            if (frozenMatch != null && frozenMatch[i] >= 0) {
                // A frozen atom may match only its given target.
                for (int j = 0; j < targetAtomcount; j++) {
                    adequateAtoms[i*targetAtomcount+j] = false;
                }
                adequateAtoms[i*targetAtomcount+frozenMatch[i]] = true;
            } else if ( !ignoreExactMatching ) {

                for (int j = 0; j < targetAtomcount; j++) {
                    // Different invariants rule the pair out.
                    if (queryInvariant[i] == targetInvariant[j]) { // compare invariants
                        adequateAtoms[i*targetMol.getAtomCount()+j] = adequateAtoms(i, j);
                    } else {
                        adequateAtoms[i*targetAtomcount+j] = false;
                    }
                }
            } else { // next all target atom is matched

                for (int j = 0; j < targetAtomcount; j++) {
                    adequateAtoms[i*targetAtomcount+j] = adequateAtoms(i, j);
                }
            }
        }
    }

    /**
     * @return true if the number of variation of the high priority atoms exceeds the maximum number
     */
    boolean tooManyHighPriorityVariations() {
        // Multiplies the candidate counts, without the pseudo slot, over the high priority
        // positions. It gives up only when the product exceeds maxVariation and some high priority
        // atom has more than 5 neighbors. Example: three positions with 300 candidates each give
        // 27,000,000 > 10,000,000.
        if (highPriority != null) {
            int[][] cTab = queryMol.getCtab();
            boolean tooMuch = false;
            long nVariations = 1;
            int count = 0;
            int mNeigh = 0;

            for (int i = 0; i < route.length; i++) {
                if (highPriority.get(route[i])) {
                    if (mNeigh < cTab[route[i]].length) {
                        mNeigh = cTab[route[i]].length;
                    }
                    count++;
                    int nVar = baseNumber[i] - 1;
                    nVariations *= nVar;
                    if (nVariations > maxVariation) {
                        tooMuch = true;
                    }
                }
            }
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Number of high priority variations in Substructure3DSearch: " + 
                         nVariations + " (" + maxVariation + ")");
            }

            if (mNeigh > 5 && tooMuch) {
                if (CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Too many possibilities in Substructure3DSearch: " + 
                        nVariations + " > " + maxVariation);
                }
                return true;
            }
        }
        return false;
    }

    /** only fills an already existing array */
    private void fill(boolean[] array, boolean value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /** only fills an already existing array */
    private void clear(int[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    /**
     * This method allocate enough memory for each of the internal arrays that
     * would be needed to find a substructure in a given target molecule.
     * This function is to speed up batch processing when similar sized
     * molecule in the {target_Atoms[] array} ar handled.
     */
    private void alloc() {

        int qgSize = queryMol.getAtomCount();
        int tgSize = targetMol.getAtomCount();

        // Arrays are reused when the route is long enough. Target-sized arrays grow when the
        // target has more atoms than the shortest existing row holds.
        if (route != null && qgSize <= route.length) {
            int minLength = 0;
            if (valueToTargetAtomIndex != null) {
                minLength = valueToTargetAtomIndex[0].length;
                for (int i = 1; i < valueToTargetAtomIndex.length; i++) {
                    if (valueToTargetAtomIndex[i].length < minLength) {
                        minLength = valueToTargetAtomIndex[i].length;
                    }
                }

                if (targetAtomMapped.length < minLength) {
                    minLength = targetAtomMapped.length;
                }
            }

            if (valueToTargetAtomIndex == null || tgSize > minLength) {
                // One extra column holds the pseudo value.
                valueToTargetAtomIndex = new int[route.length][tgSize + 1]; 
                targetAtomMapped = new boolean[tgSize];
                ringCountOfAtoms = new int[tgSize];
            }

            if (qgSize*tgSize > adequateAtoms.length) {
                adequateAtoms = new boolean[qgSize*tgSize];
            }
            return;
        }

        startBFSFromAtom = new int[qgSize];
        route = new int[qgSize];
        visited = new boolean[qgSize];
   
        baseNumber = new int[qgSize];
        state = new int[qgSize];
        parentQueryNode = new int[qgSize];
        mappedAtPos = new boolean[qgSize];
   
        valueToTargetAtomIndex = new int[qgSize][tgSize + 1];
        targetAtomMapped = new boolean[tgSize];
   
        queryAtomIndexToPos = new int[qgSize]; 

        // This should be switched to be expandable
        visitQueue.setMaxSize(10*qgSize);

        ringCountOfAtoms = new int[tgSize];

        if (adequateAtoms == null || qgSize*tgSize > adequateAtoms.length) {
            adequateAtoms = new boolean[qgSize*tgSize];
        }
    }

    /* Dump all important data structures of the search tree */
    public void dump() {

        // Writes to standard error and appends both molecules, with the current coordinates if
        // set, to the debug file.
        System.err.println("=== dump ===");
        System.err.println("treeSize = " + treeSize);

        for (int i = 0; i < treeSize; i++) {
            System.err.println("route[ " + i + " ] = " + route[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("state[ " + i + " ] = " + state[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.print("valueToTargetAtomIndex[ " + i + " ] = ");
            for (int j = 0; j < valueToTargetAtomIndex[i].length; j++) {
                if (valueToTargetAtomIndex[i][j] == -1) {
                    break;
                }
                System.err.print(valueToTargetAtomIndex[i][j] + " ");
            }
            System.err.println();
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("queryAtomIndexToPos[ " + i + " ]= " + queryAtomIndexToPos[i]);
        }

        if (lastSSMap != null) {
            for (int i = 0; i < lastSSMap.length; i++) {
                System.err.println("lastSSMap[" + i + "]=" + lastSSMap[i]);
            }
        }

        System.err.println("=== ---- ===");

        Molecule mol = queryMol.cloneMolecule();
        if (queryCoordinates != null){
            ConformerEquivalenceUtils.setMolCoordinates(mol, queryCoordinates);
            mol.setDim(3);
        }
        writeMolecule(mol);


        mol = targetMol.cloneMolecule();
        if (targetCoordinates != null){
            ConformerEquivalenceUtils.setMolCoordinates(mol, targetCoordinates);
            mol.setDim(3);
        }        
        writeMolecule(mol);
    }

    /**
     * Appends molecule to file
     * 
     * @param mol
     */
    public void writeMolecule(Molecule mol) {

        // The file is in the working directory and is appended to, never truncated. Write errors
        // are printed, not thrown.
        String fileName = "SubStructure3DSearchDebug.sdf";

        System.err.println("Appending molecule to \"" + fileName + "\".");
        try {
            FileOutputStream molOut = new FileOutputStream(fileName, true);
            MolExporter mExporter = new MolExporter(molOut, "sdf");
            mExporter.write(mol);
            molOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MAIN TEST CODE
    public static void main(String args[]) {
        // args[0] names the query file and args[1] the target file. Prints the SMILES of each
        // target with a hit, then the hit count.
        int hc = 0;
        int sc = 0;

        Substructure3DSearch_MMFF ss = new Substructure3DSearch_MMFF();
        ss.setIgnoreHybridization(true);

        try {
            //Browse
            MolImporter mi = new MolImporter(args[0]);
            Molecule q = mi.read();
            q.aromatize();
            ss.setQuery(q);
            mi.close();

            //Run
            mi = new MolImporter(args[1]);
            for (Molecule t = mi.read(); t != null; t = mi.read()) {
                t.aromatize();
                ss.setTarget(t);
                sc++;
                // Only the first hit of each target is searched.
                if (ss.findFirst()) {
                    System.out.println(t.toFormat("smiles"));
                    hc++;
                }
            }

            System.out.println("found/processed = " + hc + "/" + sc);

        } catch (Exception e) {
            e.printStackTrace();
            ss.dump();
        }
    }

    /** print the result */
    private static void printResults(Substructure3DSearch_MMFF mcs) {

        int[] m = mcs.getResult();
        if (m == null) {
            System.out.println("no hit found\n");
        } else {

            System.out.println("hit found");

            for (int j = 0; j < m.length; j++) {
                if (m[j] != -1) {
                    // Indices are printed 1-based.
                    System.out.println((j + 1) + " -> " + (m[j] + 1));
                }
            }
            System.out.println();
        }
    }
}
