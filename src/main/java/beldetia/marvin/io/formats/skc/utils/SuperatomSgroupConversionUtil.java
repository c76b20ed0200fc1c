/*
 * Converts superatom sgroups into ordered object lists for segments. Atoms are grouped into
 * bond-connected components, and each superatom sgroup (type 0) is assigned to the component that
 * holds all its atoms. Each component is then emitted as plain atoms, bonds and sgroups when all
 * its sgroups are expanded; otherwise each contracted sgroup is replaced by a new superatom. Bonds
 * leaving a contracted sgroup are re-created against its superatom, and bridge bonds, which join
 * two contracted sgroups, are re-created between the two superatoms. Bridge detection fills
 * bridgeBondSgroupMap as a side effect, so it must run before the contraction step reads that map.
 * Per-superatom object lists, re-created bond lists and old-to-new bond pairs stay in instance
 * maps that the getters expose.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance accumulates state across calls: this class only adds or overwrites map entries and
 * never removes any, so reusing an instance keeps bridge bonds, superatoms and bond pairs from
 * earlier calls. The three int constants are the possible results of getStateOfExpandedOrContract
 * and select the branch in getObjectsOfTopSegment.
 */
public class SuperatomSgroupConversionUtil {
    /** expanded superatom sgroup flag */
    private static final int EXPANDED = 0;
    /** contract superatom sgroup flag */
    private static final int CONTRACT = 1;
    /** contract and Expanded superatom sgroup flag */
    private static final int EXPANDED_AND_CONTRACT = 2;
    /**
     * save the sgroups and two superatom sgroups which has crossed the two sgroups bridge bond
     */
    private Map<MolBond, List<Sgroup>> bridgeBondSgroupMap = new HashMap<MolBond, List<Sgroup>>();
    /**
     * save the all crossing bond of superatoms 
     */
    private Map<MolAtom, List<MolBond>> superatomAndAcrossBondMap = new HashMap<MolAtom, List<MolBond>>();
    /**
     * save the middle process objects of superatoms
     */
    private Map<Object, List<Object>> superAtomMap = new HashMap<Object, List<Object>>();
    /**
     * save selectionMolecule and its' contain superatom sgroups
     */
    private Map<SelectionMolecule, List<Sgroup>> smSgroupMap = new HashMap<SelectionMolecule, List<Sgroup>>();
    /** save the sgroup flag of contract or expand */
    private Map<Sgroup, Boolean> sgroupContractOrExpandedFlagMap = new HashMap<Sgroup, Boolean>();
    /** save the old bond and its abbreviation bond */
    private Map<MolBond, MolBond> abbreviationBondsMap = new HashMap<MolBond, MolBond>();
    /**
     * save the original coordinates of sgroups and atoms
     */
    private Map<Object, DPoint3> originalDPoint3Map = new HashMap<Object, DPoint3>();

    /**
     * With the default empty maps every sgroup is read as contracted. The contraction path needs
     * stored points for its sgroups and outside atoms, and this constructor leaves the point map
     * empty.
     */
    public SuperatomSgroupConversionUtil() {
    }

    /**
     * Keeps the caller's two maps by reference rather than copying them, so flags or points the
     * caller adds later are seen here. The flag map marks each sgroup as expanded (true) or
     * contracted (false or absent). The point map must hold a position for each contracted sgroup
     * and for each atom outside the contracted sgroups of a processed component.
     */
    public SuperatomSgroupConversionUtil(
            Map<Sgroup, Boolean> sgroupContractOrExpandedFlagMap,
            Map<Object, DPoint3> originalDPoint3Map) {
        this.sgroupContractOrExpandedFlagMap = sgroupContractOrExpandedFlagMap;
        this.originalDPoint3Map = originalDPoint3Map;
    }

    /**
     * Returns the bond recorded for oldBond, or null if there is none. getNewObjectListForBridge
     * maps a crossed bond to itself. processContractSuperSgroupWithBridge maps a bond leaving an
     * expanded sgroup to the copy made when that bond was re-attached to a contracted sgroup's
     * superatom.
     */
    public MolBond getAbbreviationBond(MolBond oldBond) {
        return abbreviationBondsMap.get(oldBond);
    }

    /**
     * Returns the live map, not a copy: each created superatom maps to the re-created bonds
     * attached to it.
     */
    public Map<MolAtom, List<MolBond>> getSuperatomAndAcrossBondMap() {
        return superatomAndAcrossBondMap;
    }

    /**
     * Returns the live map from each created superatom to the object list built for it during
     * contraction.
     */
    public Map<Object, List<Object>> getSuperAtomMap() {
        return superAtomMap;
    }

    /**
     * Only MolAtom entries are kept; bonds, sgroups and other objects are dropped before the
     * search. The search follows bonds, so a component can also include atoms that were not in
     * objects. Null or empty input gives an empty list.
     */
    public List<List<MolAtom>> getAllComponentsFromObjects(
            List<Object> objects) {
        List<MolAtom> molAtoms = new ArrayList<MolAtom>();
        if(objects != null && !objects.isEmpty()){
            for (Object ob : objects) {
                if (ob instanceof MolAtom) {
                    molAtoms.add((MolAtom) ob);
                }
            }
        }
        return getAllComponentsFromAtomList(molAtoms);
    }

    /**
     * exist abbreviation bond in molecule,if exist,clean it
     * @param mol
     * @return
     */
    public boolean isNeedCleanMolecule(Molecule mol) {
        // Splits all atoms of mol into connected components, then asks whether any component
        // contains a bridge bond, meaning a bond touched by two contracted, non-nested superatom
        // sgroups. It stops at the first component that has one. As a side effect, the bridge
        // check stores each bridge bond it finds, with its sgroups, in bridgeBondSgroupMap. With
        // no sgroups, or no superatom sgroups, the result is false.
        boolean flag = false;
        List<List<MolAtom>> components = getAllComponentsFromAtomList(Arrays
                .asList(mol.getAtomArray()));
        if (mol.getSgroupCount() > 0) {
            List<Sgroup> superSgroups = new ArrayList<Sgroup>();
            Sgroup[] sgroups = mol.getSgroupArray();
            for (Sgroup sgroup : sgroups) {
                // type 0: superatom sgroup
                if (sgroup.getType() == 0)
                    superSgroups.add(sgroup);
            }

            if (superSgroups != null && !superSgroups.isEmpty()) {
                for (List<MolAtom> component : components) {
                    List<MolBond> bridgeBonds = getSuperSgroupBridgeBonds(
                            component, superSgroups);
                    if (bridgeBonds != null && !bridgeBonds.isEmpty()) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    public List<Object> getFinalTopObjectsOfSegment(
            List<List<MolAtom>> components, List<Sgroup> superSgroups,
            List<Object> oldObjects) {
        // Assigns each superatom sgroup to every component that holds all its atoms, by comparing
        // sameCount with the sgroup size. Example: an sgroup of 3 atoms with all 3 in the
        // component is assigned, one with 2 of 3 is not, and an sgroup with no atoms is never
        // assigned.
        Map<List<MolAtom>, List<Sgroup>> componentSgroupsMap = new HashMap<List<MolAtom>, List<Sgroup>>();
        // Keeps components in first-assignment order, since iterating the HashMap would give an
        // unspecified order. Components with no fully contained sgroup are left out of the result.
        List<List<MolAtom>> orderKeys = new ArrayList<List<MolAtom>>();
        for (int i = 0; i < components.size(); i++) {
            List<MolAtom> component = components.get(i);
            for (int j = 0; j < superSgroups.size(); j++) {
                Sgroup sg = superSgroups.get(j);
                int sameCount = 0;
                MolAtom[] mas = sg.getAtomArray();
                for (MolAtom molAtom : mas) {
                    if (component.contains(molAtom))
                        sameCount++;
                }
                if (sameCount != 0 && sameCount == mas.length) {
                    if (componentSgroupsMap.containsKey(component)) {
                        componentSgroupsMap.get(component).add(sg);
                    } else {
                        List<Sgroup> sgs = new ArrayList<Sgroup>();
                        sgs.add(sg);
                        componentSgroupsMap.put(component, sgs);
                        orderKeys.add(component);
                    }
                }
            }
        }
        
        List<Object> resultObjectList = new ArrayList<Object>();
        if (!componentSgroupsMap.isEmpty()) {
            for (int i = 0; i < orderKeys.size(); i++) {
                List<MolAtom> component = orderKeys.get(i);
                // Each component's objects are built separately and appended in order; oldObjects
                // is passed unchanged to every call.
                List<Object> objects = getObjectsOfTopSegment(component,
                        componentSgroupsMap.get(component), oldObjects);
                resultObjectList.addAll(objects);
            }
        }
        return resultObjectList;
    }

    /**
     * 查询所有有关选中分子，所有有可能成为返回值的选中分子内超级基团的初始化
     * if select molecules contain superatom,return its' 
     * @param selectMol
     * @param sms
     * @param mol
     * @return 选中分子里包含的超级基团,如果没有超级基团则返回null
     * 
     * 
     */
    public List<Sgroup> getSuperSgroupsOfSeleMole(SelectionMolecule selectMol,
            SelectionMolecule[] sms, Molecule mol) {
        // Recomputes the superatom sgroups of every graph in sms into smSgroupMap, then reads only
        // selectMol's entry. Graphs that touch no superatom sgroup get no new entry. So a
        // selectMol that is absent from sms, or touches none, yields null unless an earlier call
        // left an entry for it.
        if (sms != null && sms.length > 0) {
            for (SelectionMolecule sm : sms) {
                findSuperSgroupsOfSelecMol(sm, mol);
            }
        }
        List<Sgroup> sgroups = null;
        if (!smSgroupMap.isEmpty() && smSgroupMap.containsKey(selectMol)) {
            sgroups = smSgroupMap.get(selectMol);
        }
        return sgroups;
    }

    /**
     * findConnectedAtom for selectmolecule
     * @param sms
     * @param mol
     * @return
     */
    public Map<MoleculeGraph, List<List<MolAtom>>> getComponentsOfSeleMolecule(MoleculeGraph[] sms,
            Molecule mol) {
        // Finds bond-connected components per graph, starting from the last atom and walking
        // backwards; an RgMolecule contributes only its root's atoms. The processed-atom list is
        // shared by all graphs, so an atom already placed in an earlier graph's component is
        // skipped later, and a graph whose atoms were all taken gets an empty list.
        Map<MoleculeGraph, List<List<MolAtom>>> componentMap = new HashMap<MoleculeGraph, List<List<MolAtom>>>();
        List<MolAtom> hasProcessedAtoms = new ArrayList<MolAtom>();
        List<MolAtom> atomsInPath;
        if (sms != null && sms.length > 0) {
            for (MoleculeGraph selectMol : sms) {
                MolAtom[] atomsNoRepeat = (selectMol instanceof RgMolecule) ? ((RgMolecule)selectMol).getRoot().getAtomArray()
                        : selectMol.getAtomArray();
                List<List<MolAtom>> result = new ArrayList<List<MolAtom>>();
                // A graph with no atoms still gets an entry, mapped to an empty list.
                if (atomsNoRepeat == null || atomsNoRepeat.length == 0) {
                } else {
                    for (int i = atomsNoRepeat.length - 1; i >= 0; i--) {
                        MolAtom cAtom = atomsNoRepeat[i];
                        if (hasProcessed(hasProcessedAtoms, cAtom)) {
                            continue;
                        } else {
                            atomsInPath = new ArrayList<MolAtom>();
                            findConnectedAtom(cAtom, atomsInPath,
                                    hasProcessedAtoms);
                            result.add(atomsInPath);
                        }
                    }
                }
                componentMap.put(selectMol, result);
            }
        }
        return componentMap;
    }

    /**
     * if exist the segment whose components contains all superAtom.atoms,or not handle all superAtom.atoms in components lit
     * @param segment
     * @param components
     */
    public void rebuildSpecialSuperSgroup(Segment segment,
            List<List<MolAtom>> components) {
        // Walks the segment tree top down. If this segment directly holds superatom sgroups that
        // cover a component, those sgroups are moved into matching child segments. Otherwise each
        // child Segment is visited the same way.
        List<Object> objects = segment.getObjects();
        List<Sgroup> specialSuperSgroups = getSpecialSuperSgroups(objects,
                components);
        if (specialSuperSgroups == null || specialSuperSgroups.isEmpty()) {
            // Only direct Segment children are descended into; other objects are ignored at this
            // level.
            for (int i = 0; i < objects.size(); i++) {
                Object ob = objects.get(i);
                if (ob instanceof Segment) {
                    rebuildSpecialSuperSgroup((Segment) ob, components);
                }
            }

        } else {
            // Once integration happens here, the children of this segment are not descended into.
            integrateSuperAndSegment(segment, specialSuperSgroups);
            return;
        }
    }
    
    /**
     * add superatom sgroups of the selection molecule to smSgroupMap
     * @param sm
     * @param mol
     */
    private void findSuperSgroupsOfSelecMol(SelectionMolecule sm, Molecule mol) {
        // A superatom sgroup counts for the selection as soon as any one of its atoms is in it,
        // not only when all of them are. The entry for sm is replaced when a match exists and left
        // untouched when none does.
        Sgroup[] sgroups = mol.getSgroupArray();
        List<Sgroup> superSgroupList = new ArrayList<Sgroup>();
        if (sgroups != null && sgroups.length > 0) {
            for (Sgroup sgroup : sgroups) {
                boolean flag = false;
                // type 0: superatom sgroup
                if (sgroup.getType() == 0) {
                    MolAtom[] mas = sgroup.getAtomArray();
                    for (MolAtom ma : mas) {
                        if (sm.contains(ma)) {
                            flag = true;
                            break;
                        }
                    }

                    if (flag) {
                        superSgroupList.add(sgroup);
                        flag = false;
                    }
                }
            }
        }
        if (!superSgroupList.isEmpty()) {
            smSgroupMap.put(sm, superSgroupList);
        }
    }

    /**
     * find all connected components from one atom of List<MolAtom>
     * @param molAtoms
     * @return
     */
    private List<List<MolAtom>> getAllComponentsFromAtomList(
            List<MolAtom> molAtoms) {
        // Walks the list from its last atom to the first, so components appear in order of their
        // highest-index atom. Each unvisited atom starts a depth-first search that marks
        // everything it reaches, so later atoms of the same component are skipped. Example: atoms
        // [A,B,C] with only A–B bonded gives [[C],[B,A]].
        List<MolAtom> hasProcessedAtoms = new ArrayList<MolAtom>();
        List<MolAtom> atomsInPath;
        List<List<MolAtom>> result = new ArrayList<List<MolAtom>>();
        if (molAtoms != null && !molAtoms.isEmpty()) {
            for (int i = molAtoms.size() - 1; i >= 0; i--) {
                MolAtom cAtom = molAtoms.get(i);
                if (hasProcessed(hasProcessedAtoms, cAtom)) {
                    continue;
                } else {
                    atomsInPath = new ArrayList<MolAtom>();
                    findConnectedAtom(cAtom, atomsInPath, hasProcessedAtoms);
                    result.add(atomsInPath);
                }
            }
        }
        return result;
    }

    private List<Object> getObjectsOfTopSegment(List<MolAtom> component,
            List<Sgroup> sgroups, List<Object> oldObjects) {
        // Chooses the build path from the mix of expanded and contracted sgroups in the component.
        // Any contracted sgroup sends the component down the contraction path, which handles the
        // expanded sgroups separately.
        int state = getStateOfExpandedOrContract(sgroups);
        List<Object> reusltObjects = new ArrayList<Object>();
        switch (state) {
        case EXPANDED:
            reusltObjects = processExpandedSuperSgroup(component, sgroups);
            break;
        case CONTRACT:
        case EXPANDED_AND_CONTRACT:
            //collect the bridge bonds between contracted superatom sgroups of the component
            List<MolBond> bridgeBonds = getSuperSgroupBridgeBonds(component,
                    sgroups);
            // The bridge search above must precede this call, because it fills
            // bridgeBondSgroupMap, which the contraction step reads for each bridge bond.
            reusltObjects = processContractSuperSgroupWithBridge(component,
                    sgroups, oldObjects, bridgeBonds);
            break;
        }
        return reusltObjects;
    }

    /**
     * With two or more sgroups, or a single sgroup that does not cover the component, the output
     * is flat: component atoms, then every bond of those atoms, then the sgroups. A single
     * covering sgroup instead gets its own atoms and bonds wrapped in one Segment, followed by the
     * sgroup. sgroups must be non-empty; getFinalTopObjectsOfSegment only passes lists with at
     * least one entry.
     */
    private List<Object> processExpandedSuperSgroup(List<MolAtom> component,
            List<Sgroup> sgroups) {
        List<Object> reusltObjects = new ArrayList<Object>();
        if (sgroups.size() >= 2) {
            List<MolBond> bonds = getMolBondsByMolAtoms(component);
            reusltObjects.addAll(component);
            reusltObjects.addAll(bonds);
            reusltObjects.addAll(sgroups);
        } else {
            Sgroup sgroup = sgroups.get(0);
            List<MolAtom> aomts = Arrays.asList(sgroup.getAtomArray());
            boolean flag = isConponentContainAllSgroupAtoms(component, aomts);
            if (flag) {
                //flag==true means only deal with molatom and bond in expanded sugpersgroup and sgroup itself
                List<MolBond> bonds = getMolBondsByMolAtoms(aomts);
                Segment atomBondSegment = new Segment();
                atomBondSegment.getObjects().addAll(aomts);
                atomBondSegment.getObjects().addAll(bonds);
                reusltObjects.add(atomBondSegment);
            } else {
                List<MolBond> bonds = getMolBondsByMolAtoms(component);
                reusltObjects.addAll(component);
                reusltObjects.addAll(bonds);
            }
            reusltObjects.addAll(sgroups);
        }
        return reusltObjects;
    }

    /**
     * Counts the flags of all sgroups, treating absent flags as contracted. Examples: 2 expanded
     * and 1 contracted gives EXPANDED_AND_CONTRACT, 0 and 3 gives CONTRACT, and 3 and 0 gives
     * EXPANDED. An empty list also gives EXPANDED, since neither count is positive.
     */
    private int getStateOfExpandedOrContract(List<Sgroup> sgroups) {
        int expandedCount = 0;
        int contranctCount = 0;
        int result = 0;
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sgroup = sgroups.get(i);
            if (isExpanded(sgroup)){
                expandedCount++;
            }
            else
            {
                contranctCount++;
            }
        }
        if (expandedCount > 0 && contranctCount > 0) {
            result = EXPANDED_AND_CONTRACT;
        } else if (contranctCount > 0) {
            result = CONTRACT;
        } else {
            result = EXPANDED;
        }
        return result;
    }

    /**
     * get all molbond list of the molatoms which is same component
     * @param molAtoms
     * @return
     */
    private List<MolBond> getMolBondsByMolAtoms(List<MolAtom> molAtoms) {
        // Returns each bond touching any listed atom once, in first-seen order, including bonds
        // whose other end lies outside the list.
        List<MolBond> mbList = new ArrayList<MolBond>();
        for (MolAtom molAtom : molAtoms) {
            int bc = molAtom.getBondCount();
            for (int i = 0; i < bc; i++) {
                MolBond mb = molAtom.getBond(i);
                if (!mbList.contains(mb)) {
                    mbList.add(mb);
                }
            }
        }
        return mbList;
    }

    /**
     * True when the number of sgroup atoms found in the component is nonzero and equals the
     * component's size. Example: component [A,B] with sgroup atoms [A,B] gives 2 == 2, true;
     * component [A,B,C] with the same sgroup gives 2 != 3, false.
     */
    private boolean isConponentContainAllSgroupAtoms(List<MolAtom> component,
            List<MolAtom> sgroupAomts) {
        boolean flag = false;
        int sameCount = 0;
        for (MolAtom ma : sgroupAomts) {
            if (component.contains(ma))
                sameCount++;
        }
        if (sameCount != 0 && sameCount == component.size()) {
            flag = true;
        }
        return flag;
    }

    /**
     * processded by component molatoms,superSgroups and bridBond list
     * @param component
     * @param sgroups
     * @param oldObjects
     * @param bridgeBonds
     * @return
     */
    private List<Object> processContractSuperSgroupWithBridge(
            List<MolAtom> component, List<Sgroup> sgroups,
            List<Object> oldObjects, List<MolBond> bridgeBonds) {
        // Builds the contracted view of one component. A new superatom is created for each
        // contracted sgroup at the sgroup's stored position, and atoms outside all contracted
        // sgroups are kept with their bonds. Bridge bonds are re-created between the two
        // superatoms they join. Every other bond with exactly one end inside a contracted sgroup
        // is re-created from its outside atom to that sgroup's superatom. superAtomMap and
        // superatomAndAcrossBondMap record per superatom what was replaced.
        List<Object> reusltObjects = new ArrayList<Object>();
        List<MolAtom> outsideAtomsOfSgroup = new ArrayList<MolAtom>();
        List<MolBond> outsideBondsOfSgroup = new ArrayList<MolBond>();

        List<MolAtom> superAtomList = new ArrayList<MolAtom>();
        //all atoms of all contract superatom sgroup
        List<MolAtom> sgroupAtoms = new ArrayList<MolAtom>();
        // Collected before the main loop so the outside-atom test below sees the atoms of every
        // contracted sgroup, not only of those handled so far.
        for (Sgroup sgroup : sgroups) {
            if(!isExpanded(sgroup)){
                sgroupAtoms.addAll(Arrays.asList(sgroup.getAtomArray()));
            }
        }
        Map<Sgroup, MolAtom> sgroupSuperAtomMap = new HashMap<Sgroup, MolAtom>();
        List<Sgroup> tempSgroups = new ArrayList<Sgroup>();
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sgroup = sgroups.get(i);
            //create superatom for no expand superatom sgroup
            if(!isExpanded(sgroup)){
                SuperatomSgroup superSgroup = (SuperatomSgroup) sgroup;
                SgroupAtom sa = superSgroup.getSuperAtom();
                // A missing point for a contracted sgroup leaves dp3 null, and the next line then
                // throws NullPointerException.
                DPoint3 dp3 = originalDPoint3Map.get(sgroup);
                //create superatom for sgroup
                MolAtom superAtom = new MolAtom(dp3.x, dp3.y);
                // Only the alias carries the sgroup's label. The new atom is not added to any
                // molecule here, only to the returned list and the maps.
                superAtom.setAtno(272);
                superAtom.setAliasstr(sa.getSymbol());
                superAtomList.add(superAtom);
                sgroupSuperAtomMap.put(sgroup, superAtom);
                }

            // handle components outside bonds,which Molatom1 or MolAtom2 of
            // the bond is not in sgroup atoms list.
            for (int k = 0; k < component.size(); k++) {
                // This loop runs once per sgroup, but the contains checks mean only the first pass
                // adds anything. Each outside atom brings all of its bonds, including those that
                // lead into a contracted sgroup.
                MolAtom ma = component.get(k);
                if (!sgroupAtoms.contains(ma) && !outsideAtomsOfSgroup.contains(ma)) {
                    outsideAtomsOfSgroup.add(ma);
                    collectOutsideBond(ma, outsideBondsOfSgroup);
                }
            }
            // Every sgroup starts in tempSgroups. Those joined by a bridge bond are removed below,
            // leaving the rest for the plain boundary pass.
            tempSgroups.add(sgroup);
        }

        // bridgeBonds arrive ordered by the first sgroup they touch, as getSuperSgroupBridgeBonds
        // sorts them.
        int bbsize = bridgeBonds.size();
        MolBond nextBridgeBond = null, nextNewOutsideBond = null;
        Map<MolBond, MolBond> oldNew = new HashMap<MolBond, MolBond>();
        for (int i = 0; i < bbsize; i++) {
            MolBond currentBridgeBond = bridgeBonds.get(i);
            //2 sgroup
            List<Sgroup> sameBridgeBondSgroups = this.bridgeBondSgroupMap
                    .get(currentBridgeBond);
            // Only the first two recorded sgroups are used. The bridge check lists only sgroups
            // that were contracted when it ran, so both superatom lookups below find an atom.
            Sgroup sgroup1 = sameBridgeBondSgroups.get(0);
            Sgroup sgroup2 = sameBridgeBondSgroups.get(1);
            tempSgroups.remove(sgroup1);
            tempSgroups.remove(sgroup2);
            // The copy gets the two superatoms as ends, so it joins the contracted forms directly;
            // adding it to the outside bonds puts it in the result.
            MolBond currentNewOutsideBond = currentBridgeBond.cloneBond(
                    sgroupSuperAtomMap.get(sgroup1),
                    sgroupSuperAtomMap.get(sgroup2));
            //add bridg bond to outsidebonds(store "abbrevAtchBonds")
            outsideBondsOfSgroup.add(currentNewOutsideBond);
            oldNew.put(currentBridgeBond, currentNewOutsideBond);

            // flag is true only for the last bridge bond. For every earlier bridge bond, the loop
            // below handles just the first sgroup of the pair and then breaks.
            boolean flag = (i + 1 == bbsize);
            //seach superatom
            for (int k = 0; k < sameBridgeBondSgroups.size(); k++) {
                Sgroup superSgroup = sameBridgeBondSgroups.get(k);
                MolAtom superAtom = sgroupSuperAtomMap.get(superSgroup);
                List<MolAtom> curentSgroupAtoms = Arrays.asList(superSgroup
                        .getAtomArray());
                List<MolBond> abbrevAtchBonds = new ArrayList<MolBond>();
                List<MolBond> crossedBonds = new ArrayList<MolBond>();
                if (outsideBondsOfSgroup.size() > 0) {
                    // A bond with exactly one end in this sgroup is replaced in place by a copy
                    // ending at the superatom, so later passes see the copy rather than the
                    // original. A bond with both or no ends here, including the cloned bridge bond
                    // itself, falls to the last branch. That branch records the current bridge
                    // bond, and the previous one if any, together with their copies, once each.
                    for (int j = 0; j < outsideBondsOfSgroup.size(); j++) {
                        MolBond molBond = outsideBondsOfSgroup.get(j);
                        MolAtom ma1 = molBond.getAtom1();
                        MolAtom ma2 = molBond.getAtom2();
                        if (curentSgroupAtoms.contains(ma1)
                                && !curentSgroupAtoms.contains(ma2)) {
                            MolBond mb = molBond.cloneBond(ma2, superAtom);
                            abbrevAtchBonds.add(mb);
                            //update norepeat bond(all existed bond)
                            outsideBondsOfSgroup.set(j, mb);
                            //original bond
                            crossedBonds.add(molBond);
                        } else if (curentSgroupAtoms.contains(ma2)
                                && !curentSgroupAtoms.contains(ma1)) {
                            MolBond mb = molBond.cloneBond(ma1, superAtom);
                            abbrevAtchBonds.add(mb);
                            //update single bond
                            outsideBondsOfSgroup.set(j, mb);
                            //old bond
                            crossedBonds.add(molBond);
                        } else {
                            if (nextBridgeBond != null
                                    && nextNewOutsideBond != null) {
                                if (crossedBonds.isEmpty()
                                        || !crossedBonds
                                                .contains(nextBridgeBond)) {
                                    crossedBonds.add(nextBridgeBond);
                                }
                                if (abbrevAtchBonds.isEmpty()
                                        || !abbrevAtchBonds
                                                .contains(nextNewOutsideBond)) {
                                    abbrevAtchBonds.add(nextNewOutsideBond);
                                }
                            }
                            if (crossedBonds.isEmpty()
                                    || !crossedBonds
                                            .contains(currentBridgeBond)) {
                                crossedBonds.add(currentBridgeBond);
                            }
                            if (abbrevAtchBonds.isEmpty()
                                    || !abbrevAtchBonds
                                            .contains(currentNewOutsideBond)) {
                                abbrevAtchBonds.add(currentNewOutsideBond);
                            }
                        }
                    }
                }
                // With crossed bonds, the superatom gets the sgroup's own atoms and bonds via
                // getNewObjectListForBridge; otherwise it gets oldObjects regrouped.
                if (crossedBonds != null && crossedBonds.size() > 0) {
                    List<Object> objectList = getNewObjectListForBridge(
                            superSgroup, curentSgroupAtoms, crossedBonds);
                    superAtomMap.put(superAtom, objectList);
                } else {
                    superAtomMap.put(superAtom, getObjectsForComponentIsSuperSgroup(oldObjects));
                }
                
                if (!flag)
                    break;
            }
            // Kept so that the next bridge bond's pass can add this pair as well when it meets a
            // bond with both or no ends in its sgroup.
            nextBridgeBond = currentBridgeBond;
            nextNewOutsideBond = currentNewOutsideBond;

        }
        //store sgroup & superatom and superatom & two abbrev bonds information
        putCrossingBondInfo(sgroupSuperAtomMap, oldNew);
        
        // Before this point, putCrossingBondInfo has set each superatom's list to the copies of
        // the bridge bonds it takes part in. This map collects original-to-copy pairs from the
        // non-bridge pass only, for use with expanded sgroups below.
        Map<MolBond, MolBond> oldAndNewBondMap = new HashMap<MolBond, MolBond>();
        List<Sgroup> expandedSgroupList = new ArrayList<Sgroup>();
        if (!tempSgroups.isEmpty()) {
            for (Sgroup superSgroup : tempSgroups) {
                if (!isExpanded(superSgroup)) {
                    // Uses the same single-end test as the bridge pass; bonds with both or no ends
                    // in this sgroup stay unchanged. The put into superatomAndAcrossBondMap below
                    // replaces the list putCrossingBondInfo stored for this superatom.
                    MolAtom superAtom = sgroupSuperAtomMap.get(superSgroup);
                    List<MolAtom> curentSgroupAtoms = Arrays
                            .asList(superSgroup.getAtomArray());
                    List<MolBond> abbrevAtchBonds = new ArrayList<MolBond>();
                    List<MolBond> crossedBonds = new ArrayList<MolBond>();
                    if (!outsideBondsOfSgroup.isEmpty()) {
                        for (int i = 0; i < outsideBondsOfSgroup.size(); i++) {
                            MolBond molBond = outsideBondsOfSgroup.get(i);
                            MolAtom ma1 = molBond.getAtom1();
                            MolAtom ma2 = molBond.getAtom2();
                            if (curentSgroupAtoms.contains(ma1)
                                    && !curentSgroupAtoms.contains(ma2)) {
                                MolBond mb = molBond.cloneBond(ma2, superAtom);
                                abbrevAtchBonds.add(mb);
                                //outsideBondsOfSgroup conatin original bond and cloned bond 
                                outsideBondsOfSgroup.set(i, mb);
                                oldAndNewBondMap.put(molBond, mb);
                                crossedBonds.add(molBond);
                            } else if (curentSgroupAtoms.contains(ma2)
                                    && !curentSgroupAtoms.contains(ma1)) {
                                MolBond mb = molBond.cloneBond(superAtom, ma1);
                                abbrevAtchBonds.add(mb);
                                outsideBondsOfSgroup.set(i, mb);
                                oldAndNewBondMap.put(molBond, mb);
                                crossedBonds.add(molBond);
                            }
                        }
                    }
                    if (crossedBonds != null && crossedBonds.size() > 0) {
                        List<Object> objectList = getNewObjectListForBridge(
                                superSgroup, curentSgroupAtoms, crossedBonds);
                        superAtomMap.put(superAtom, objectList);
                    } else {
                        superAtomMap.put(superAtom, getObjectsForComponentIsSuperSgroup(oldObjects));
                        
                    }
                    superatomAndAcrossBondMap.put(superAtom, abbrevAtchBonds);
                } else {
                    // Expanded sgroups are kept whole and appended at the end of the result.
                    expandedSgroupList.add(superSgroup);
                }
            }
        }
        //sort molecule
        for (int i = outsideAtomsOfSgroup.size() - 1; i >= 0; i--) {
            // Outside atoms are moved back to their stored points and added from last to first, so
            // each one needs an entry in the coordinate map.
            MolAtom ma = outsideAtomsOfSgroup.get(i);
            DPoint3 dp3 = originalDPoint3Map.get(ma);
            ma.setXYZ(dp3.x, dp3.y, dp3.z);
            reusltObjects.add(ma);
        }
        // At this point outsideBondsOfSgroup holds the untouched bonds, the cloned bridge bonds
        // and the copies that replaced crossing bonds.
        reusltObjects.addAll(outsideBondsOfSgroup);
        if (!expandedSgroupList.isEmpty()) {
            // For each bond leaving an expanded sgroup that the pass above also re-attached to a
            // contracted sgroup's superatom, the pair is kept so that getAbbreviationBond can
            // return the copy.
            List<MolBond> brevBonds = getAllAbbreviationBonds(expandedSgroupList);
            for (MolBond molBond : brevBonds) {
                if (oldAndNewBondMap.containsKey(molBond)) {
                    this.abbreviationBondsMap.put(molBond,
                    		oldAndNewBondMap.get(molBond));
                }
            }
        }
        // Superatoms follow the bonds, and expanded sgroups close the list.
        reusltObjects.addAll(superAtomList);
        //add all expanded superatom sgroups
        if (!expandedSgroupList.isEmpty()) {
            for (Sgroup sgroup : expandedSgroupList) {
                reusltObjects.add(sgroup);
            }
        }
        return reusltObjects;
    }

    /**
     * after all bridge bond of the component is handled,put superatom & crossing bonds list
     * @param sgroupSuperAtomMap
     * @param oldNew
     */
    private void putCrossingBondInfo(Map<Sgroup, MolAtom> sgroupSuperAtomMap, Map<MolBond, MolBond> oldNew) {
        // For each contracted sgroup of this call, collects the copies of every recorded bridge
        // bond that lists that sgroup, looked up through oldNew. Because bridgeBondSgroupMap is
        // instance-wide, bonds recorded by earlier calls are scanned too.
        for (Sgroup sgroup : sgroupSuperAtomMap.keySet()) {
            List<MolBond> abbrevAtchBonds = new ArrayList<MolBond>();
            for (MolBond kbond : this.bridgeBondSgroupMap.keySet()) {
                List<Sgroup> l = this.bridgeBondSgroupMap.get(kbond);
                if (l.contains(sgroup)) {
                    abbrevAtchBonds.add(oldNew.get(kbond));
                }
            }
            this.superatomAndAcrossBondMap.put(sgroupSuperAtomMap.get(sgroup), abbrevAtchBonds);
        }
        
    }

    /**
     * get all bonds approached by atom inside to atom outside
     * @param expandedSgroupList
     * @return
     */
    private List<MolBond> getAllAbbreviationBonds(List<Sgroup> expandedSgroupList) {
        // Returns, once each, every bond with one end in an expanded sgroup and the other end
        // outside it. Bonds between two atoms of the same sgroup are skipped by the contains test
        // on the other atom.
        List<MolBond> resultBonds = new ArrayList<MolBond>();
        if (!expandedSgroupList.isEmpty()) {
            for (Sgroup sg : expandedSgroupList) {
                List<MolAtom> mas = Arrays.asList(sg.getAtomArray());
                for (MolAtom ma : mas) {
                    int bc = ma.getBondCount();
                    for (int i = 0; i < bc; i++) {
                        MolBond mb = ma.getBond(i);
                        MolAtom otherAtom = mb.getOtherAtom(ma);
                        if (!mas.contains(otherAtom)
                                && !resultBonds.contains(mb)) {
                            resultBonds.add(mb);
                        }
                    }
                }
            }
        }
        return resultBonds;
    }

    /**
     * Wraps every atom and bond of oldObjects in one new Segment placed first, then appends the
     * other objects one by one in their original order. The second Segment only serves as a
     * temporary list. Example: [A, B, bond, S] gives [Segment(A, B, bond), S].
     */
    private List<Object> getObjectsForComponentIsSuperSgroup(
            List<Object> oldObjects) {
        List<Object> objects = new ArrayList<Object>();
        Segment atomBondSegment = new Segment();
        Segment superSgroupSegment = new Segment();
        for (Object object : oldObjects) {
            if (object instanceof MolAtom || object instanceof MolBond) {
                atomBondSegment.getObjects().add(object);
            } else {
                superSgroupSegment.getObjects().add(object);
            }
        }
        objects.add(atomBondSegment);
        objects.addAll(superSgroupSegment.getObjects());
        return objects;
    }
    /**
     * whether superatom sgroup is expanded,default flag is false(contraction)
     * @param sgroup
     * @return
     */
    private boolean isExpanded(Sgroup sgroup) {
        // An sgroup with no entry is read as contracted. Unboxing happens only after the null
        // check, so an absent entry does not throw here.
        boolean flag = false;
        if(this.sgroupContractOrExpandedFlagMap.get(sgroup) != null){
            flag = this.sgroupContractOrExpandedFlagMap.get(sgroup);
        }
        return flag;
    }

    /**
     * handle two superatom has the same bridge bond
     * @param component
     * @param sgroups
     * @return
     */
    private List<MolBond> getSuperSgroupBridgeBonds(List<MolAtom> component,
            List<Sgroup> sgroups) {
        // Checks each bond of the component once per end atom and keeps the ones the bridge check
        // accepts; that check also stores the bond and its sgroups in bridgeBondSgroupMap. The
        // result is then reordered by sgroup, with bridge bonds touching the first sgroup first.
        // Example: sgroups [S1,S2,S3] with b23 (S2–S3) found before b12 (S1–S2) gives [b12, b23].
        List<MolBond> bridgeBonds = new ArrayList<MolBond>();//bridge bonds
        List<MolBond> componentBonds = new ArrayList<MolBond>();
        for (int k = 0; k < component.size(); k++) {
            MolAtom ma = component.get(k);
            int bc = ma.getBondCount();
            for (int i = 0; i < bc; i++) {
                MolBond mb = ma.getBond(i);
                if (!componentBonds.contains(mb)) {
                    if (isExistBridgeBond(mb, sgroups)
                            && !bridgeBonds.contains(mb)) {
                        bridgeBonds.add(mb);
                    }
                }
            }
        }
        int sgroupSize = sgroups.size();
        // The capacity is only a size hint. An empty sgroups list would make it -1, which
        // ArrayList rejects with IllegalArgumentException; the callers shown pass non-empty lists.
        List<MolBond> orderBridgeBonds = new ArrayList<MolBond>(
                sgroupSize - 1);
        if (!bridgeBonds.isEmpty()) {
            for (int i = 0; i < sgroupSize; i++) {
                Sgroup sgroup = sgroups.get(i);
                for (MolBond bridgeBond : bridgeBonds) {
                    if (getAllBondsOfSuperSgroup(sgroup).contains(bridgeBond)
                            && !orderBridgeBonds.contains(bridgeBond)) {
                        orderBridgeBonds.add(bridgeBond);
                    }
                }

            }
        }
        return orderBridgeBonds;
    }

    /**
     * get all bonds of superatom sgroup
     * @param sgroup
     * @return
     */
    private List<MolBond> getAllBondsOfSuperSgroup(Sgroup sgroup) {
        // Returns every bond touching any atom of the sgroup once, including bonds that leave it.
        List<MolBond> bonds = new ArrayList<MolBond>();
        MolAtom[] atoms = sgroup.getAtomArray();
        for (MolAtom ma : atoms) {
            int mbc = ma.getBondCount();
            for (int i = 0; i < mbc; i++) {
                MolBond mb = ma.getBond(i);
                if (!bonds.contains(mb)) {
                    bonds.add(mb);
                }
            }
        }
        return bonds;
    }

    /**
     * store the superatoms’s are has the same bridgebond,association sgroup has nested
     * @param molBond
     * @param sgroups
     * @return
     */
    private boolean isExistBridgeBond(MolBond molBond, List<Sgroup> sgroups) {
        // A bond is a bridge when at least two sgroups from the list touch either of its ends. An
        // sgroup counts only if it is contracted and has no parent or child in the same list.
        // Example: C1–C2 with C1 in contracted S1 and C2 in contracted S2 counts 2 and is stored
        // as [S1, S2], while a bond inside S1 counts only S1 and is rejected. A bond seen again
        // overwrites its earlier entry.
        MolBond bridgeBond = molBond;
        MolAtom ma1 = molBond.getAtom1();
        MolAtom ma2 = molBond.getAtom2();
        int count = 0;
        List<Sgroup> sgroupList = new ArrayList<Sgroup>();
        for (int i = 0; i < sgroups.size(); i++) {
            Sgroup sg = sgroups.get(i);
            List<MolAtom> molAtoms = Arrays.asList(sg.getAtomArray());
            if(!isNestWithOtherSuperSgroup(sg, sgroups)){
                if (molAtoms.contains(ma1) || molAtoms.contains(ma2)) {
                    if(!isExpanded(sg)){
                        count++;
                        sgroupList.add(sg);
                    }
                }
            }
        }
        boolean flag = count >= 2;
        if (flag) {
            bridgeBondSgroupMap.put(bridgeBond, sgroupList);
        }
        return flag;
    }

    /**
     * judge whether superSgroup is nest with other superSgroup
     * @param sgroup
     * @return
     */
    private boolean isNestWithOtherSuperSgroup(Sgroup sgroup,
            List<Sgroup> sgroups) {
        // True when the sgroup's parent or any of its children is in the list, so nested sgroups
        // are never counted by the bridge check. A null parent matches only if the list holds
        // null.
        boolean flag = false;
        Sgroup parentSgroup = sgroup.getParentSgroup();
        int csc = sgroup.getChildSgroupCount();
        for (int i = 0; i < csc; i++) {
            Sgroup childSgroup = sgroup.getChildSgroup(i);
            if (sgroups.contains(childSgroup)) {
                flag = true;
                break;
            }
        }
        return flag || sgroups.contains(parentSgroup);
    }

    /**
     * handle the molAtom and molbond when the superatom sgroup bridgeBond exist
     * @param sgroup
     * @param curentSgroupAtoms
     * @param crossedBonds
     * @return
     */
    private List<Object> getNewObjectListForBridge(Sgroup sgroup,
            List<MolAtom> curentSgroupAtoms, List<MolBond> crossedBonds) {
        // Lists the sgroup's content for its superatom in this order: every bond of the sgroup
        // atoms except the crossed ones; then, for each crossed bond with one end outside, the
        // outside atom followed by the bond; then the sgroup atoms and the sgroup. Each such bond
        // is mapped to itself in abbreviationBondsMap. Example: atoms [A,B], bond A–B and crossed
        // B–X give [A–B, X, B–X, A, B, sgroup]. Crossed bonds with both or no ends inside are only
        // removed from the bond list.
        List<Object> objectList = new ArrayList<Object>();
        if (!crossedBonds.isEmpty()) {
            List<MolAtom> maList = new ArrayList<MolAtom>();
            List<MolBond> mbList = new ArrayList<MolBond>();
            for (int i = 0; i < curentSgroupAtoms.size(); i++) {
                MolAtom molAtom = curentSgroupAtoms.get(i);
                maList.add(molAtom);
                int bc = molAtom.getBondCount();
                for (int j = 0; j < bc; j++) {
                    MolBond mb = molAtom.getBond(j);
                    if (!mbList.contains(mb)) {
                        mbList.add(mb);
                    }
                }
            }
            Map<MolAtom, MolBond> specialAtomBondMap = new HashMap<MolAtom, MolBond>();
            Map<MolAtom, MolAtom> specialAtomAtomMap = new HashMap<MolAtom, MolAtom>();
            List<MolAtom> orderList = new ArrayList<MolAtom>();
            for (int i = 0; i < crossedBonds.size(); i++) {
                MolBond mb = crossedBonds.get(i);
                MolAtom ma1 = mb.getAtom1();
                MolAtom ma2 = mb.getAtom2();
                if (!maList.contains(ma1) && maList.contains(ma2)) {
                    specialAtomBondMap.put(ma1, mb);
                    orderList.add(ma1);
                    specialAtomAtomMap.put(ma1, ma2);
                }
                if (!maList.contains(ma2) && maList.contains(ma1)) {
                    specialAtomBondMap.put(ma2, mb);
                    orderList.add(ma2);
                    specialAtomAtomMap.put(ma2, ma1);
                }
                mbList.remove(mb);
            }
            objectList.addAll(mbList);
            if (!specialAtomBondMap.isEmpty()) {
                for (MolAtom ma : orderList) {
                    objectList.add(ma);
                    MolBond mb = specialAtomBondMap.get(ma);
                    objectList.add(mb);
                    abbreviationBondsMap.put(mb, mb);
                }
            }
            for (int i = 0; i < maList.size(); i++) {
                objectList.add(maList.get(i));
            }
            objectList.add(sgroup);
        }
        return objectList;
    }

    /**
     * put all outside bond for one superatom(outside means no belong to superatom sgroup atoms)
     * @param ma
     * @param outsideBondsOfSgroup
     */
    private void collectOutsideBond(MolAtom ma,
            List<MolBond> outsideBondsOfSgroup) {
        // Adds each bond of the atom once. The list is shared across calls, so a bond between two
        // outside atoms is added only for the first of them.
        int bc = ma.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond mb = ma.getBond(i);
            if (!outsideBondsOfSgroup.contains(mb)) {
                outsideBondsOfSgroup.add(mb);
            }
        }

    }

    /**
     * test if the molatom has been in MolAtoms list(hasProcessedAtoms)
     * @param hasProcessedAtoms
     * @param cAtom
     * @return
     */
    private boolean hasProcessed(List<MolAtom> hasProcessedAtoms, MolAtom cAtom) {
        // A null or empty list means no atom has been visited yet.
        if (hasProcessedAtoms == null || hasProcessedAtoms.size() == 0) {
            return false;
        } else {
            return hasProcessedAtoms.contains(cAtom);
        }
    }

    /**
     * through atom search all its connected atoms via bonds,
     * and selectedAtoms,hasProcessedAtoms contain the connected atom
     * @param atom
     * @param selectedAtoms
     * @return
     */
    private List<MolAtom> findConnectedAtom(MolAtom atom,
            List<MolAtom> selectedAtoms, List<MolAtom> hasProcessedAtoms) {
        // Recursive depth-first walk over bonds. An atom already in either list ends that branch,
        // so each atom is added once and cycles stop. The walk follows every bond, so it is not
        // limited to any caller's atom list, and its recursion depth grows with the longest chain
        // of new atoms.
        if (atom == null || selectedAtoms.contains(atom)
                || hasProcessedAtoms.contains(atom)) {
            return selectedAtoms;
        } else {
            selectedAtoms.add(atom);
            hasProcessedAtoms.add(atom);
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond bond = atom.getBond(i);
                findConnectedAtom(bond.getOtherAtom(atom), selectedAtoms,
                        hasProcessedAtoms);
            }
        }
        return selectedAtoms;
    }

    /**
     * Collects the superatom sgroups held directly in objects whose atoms cover some component,
     * per isContainedByConponent; nested Segments are not searched here.
     */
    private List<Sgroup> getSpecialSuperSgroups(List<Object> objects,
            List<List<MolAtom>> components) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (Object ob : objects) {
            if (ob instanceof Sgroup) {
                Sgroup sg = (Sgroup) ob;
                // type 0: superatom sgroup
                if (sg.getType() == 0) {
                    if (isContainedByConponent(sg, components)) {
                        sgroups.add(sg);
                    }
                }
            }
        }
        return sgroups;
    }

    /**
     * True for a component when the count of sgroup atoms found in it is nonzero and equals its
     * size, so every atom of the component must be in the sgroup. Extra sgroup atoms outside the
     * component do not prevent a match. Example: component [A,B] with sgroup [A,B,C] gives 2 == 2,
     * true.
     */
    private boolean isContainedByConponent(Sgroup sgroup,
            List<List<MolAtom>> components) {
        boolean flag = false;
        MolAtom[] sgroupMolAtoms = sgroup.getAtomArray();
        for (List<MolAtom> component : components) {
            int sameCount = 0;
            for (MolAtom ma : sgroupMolAtoms) {
                if (component.contains(ma)) {
                    sameCount++;
                }
            }
            if (sameCount != 0 && sameCount == component.size()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Iterates over a copy, since addSuperSgroupToSegment can remove from the list that this
     * segment's getObjects returns while the loop runs.
     */
    private void integrateSuperAndSegment(Segment segment,
            List<Sgroup> superSgroups) {
        List<Object> objects = segment.getObjects();
        for (Object obj : new ArrayList<Object>(objects)) {
            if (obj instanceof Segment) {
                addSuperSgroupToSegment(segment, (Segment) obj, superSgroups);
            }
        }
    }

    /**
     * Moves an sgroup into the child segment when the sgroup's atoms cover all of the child's
     * atoms, using the same count test as isContainedByConponent. Every matching child receives
     * the sgroup.
     */
    private void addSuperSgroupToSegment(Segment tomSegment, Segment segment,
            List<Sgroup> superSgroups) {
        List<MolAtom> atoms = segment.getMolAtoms();
        for (Sgroup sgroup : superSgroups) {
            MolAtom[] atomArray = sgroup.getAtomArray();
            int sameCount = 0;
            for (MolAtom molAtom : atomArray) {
                if (atoms.contains(molAtom)) {
                    sameCount++;
                }
            }
            if (sameCount != 0 && sameCount == atoms.size()) {
                segment.getObjects().add(sgroup);
                tomSegment.getObjects().remove(sgroup);
            }
        }
    }

}
