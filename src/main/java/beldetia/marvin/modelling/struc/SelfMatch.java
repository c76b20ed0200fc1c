/*
 * Finds maps of a molecule's atoms onto themselves. setMol makes two clones, the query and the
 * target. setup groups atoms by graph invariant, builds a route visiting atoms class by class, and
 * lists candidate atoms for each atom. preconditioning starts from the partial maps of
 * RecursiveSymmetryPerception and fills each gap along the route by superimposing the target on
 * the query over the pairs already mapped. Each gap takes the nearest unused candidate, and
 * duplicate completed maps are dropped. getResult runs this once per molecule and caches the maps
 * until setMol is called again.
 */
package beldetia.marvin.modelling.struc;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.util.IndexedQuickSort;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

public class SelfMatch implements SelfMatchInterface{
    private Molecule mol = null;
    private Molecule querryMol = null;
    private Molecule targetMol = null;
    /**
     * Per-atom class indices of the query and target; null forces setup to recompute them.
     */
    private int[] grInv = null;
    private int[] grInvT = null;
    private int nGrInv = 0;
    private int nGrInvT= 0;
    /**
     * Atom visiting order, grouped class by class; null tells findFirst and setup to rebuild it.
     */
    private int[] route = null;
    /**
     * For each query atom, the atoms in the class its target invariant names, i.e. its allowed
     * images.
     */
    private IntVector[] potential = null;
    private int pos = 0;
    private int map[];
    private int mapSize;
    private ArrayList<int[]> result = null;
    /**
     * For each class index, the atoms in that class.
     */
    private IntVector[] gi2At = null;
    private int[] current;
    private BitSet chosen = null;
    private boolean done = false;
    private BitSet masses = null;

    private final int grInvOpt = 2;
    private MolExporter me = null;
    private boolean noGrInv = false;
    private int[] origGrInv = null;
    private int lowest = -1;
	private int[][] singles = null;
	/**
	 * Completed, de-duplicated atom maps, cached until setMol clears them.
	 */
	private int[][] maps = null;

    /**
     * Returns false if the route does not cover every atom exactly once. Invariants come from
     * getGrinv and are rebuilt only after setMol has nulled grInv.
     */
    private boolean setup() {
        // prepare queues ...
        int nSize = querryMol.getAtomCount();
        chosen = new BitSet();
        if (grInv == null) {
            grInv = new int[nSize];
            nGrInv = querryMol.getGrinv(grInv,
                    grInvOpt);
            grInvT = new int[nSize];
            nGrInvT = targetMol.getGrinv(grInvT,
                    grInvOpt);
        }
        // number of atoms per class
        int[] nPot = new int[nGrInv];
        gi2At = new IntVector[nGrInv];
        for (int i=0; i < grInv.length; i++) {
            nPot[grInv[i]]++;
            if (gi2At[grInv[i]] == null) {
                gi2At[grInv[i]] = new IntVector();
            }
            gi2At[grInv[i]].add(i);
        }
        // check for unique atoms
        if (nGrInv == querryMol.getAtomCount()) {
            // set a trivial result ...
            // the only possible match
            int[] map = new int[querryMol.getAtomCount()];
            for (int i=0; i < map.length; i++) {
                map[i] = i;
            }
            result = new ArrayList<int[]>();
            result.add(map);
        }
        int[] indx = new int[nPot.length];
        for (int i=0; i < indx.length; i++) {
            indx[i] = i;
        }
        // Class indices are reordered by their atom counts in nPot, which fixes the order of
        // classes in the route.
        IndexedQuickSort iqs = new
                IndexedQuickSort(2, nPot, indx);
        iqs.qsort();
        if (route == null) {
            // iterate all through the values of a class
            route = new int[nSize];
            int count = 0;
            for (int i : indx) {
                for (int j : gi2At[i].toArray()) {
                    route[count] = j;
                    count++;
                }
            }
            if (count != route.length) {
                System.err.println("Size mismatch in" +
                        " ConfTopologyMatch.setup.");
                return false;
            }
        }
        potential = new IntVector[nSize];
        for (int i=0; i < route.length; i++) {
            potential[route[i]] =
                    gi2At[grInvT[route[i]]];
        }
        current = new int[nSize];
        for (int i=0; i < current.length; i++) {
            current[i] = -1;
        }
        
        // Seeded with every mass number present in mol.
        masses = new BitSet();
        for (int i=0; i < mol.getAtomCount(); i++) {
        	masses.set(mol.getAtom(i).getMassno());
        }
        
        return true;
    }
    
    /**
     * Each map from getMaps is walked along the route, and every atom still at -1 is filled in by
     * findSpatialLocalMatch. Completed maps are compared by content, and only first occurrences
     * are kept, as copies.
     */
    private void preconditioning() {
    	Vector<int[]> mapStore = new Vector<int[]>();
    	RecursiveSymmetryPerception rsp =
    			new RecursiveSymmetryPerception(
    					querryMol.cloneMolecule(),
    					new BitSet());
    	maps = rsp.getMaps();
    	
    	
    	if (map == null) {
    		map = new int[querryMol.getAtomCount()];
    	}
    	for (int i=0; i < maps.length; i++) {
    		map = maps[i];
    		pos = 0;
            while (pos < route.length) {
                int iAt = route[pos];
                if (map[iAt] < 0) {
                	// complete the map by spatial proximity
                	int[] pot = potential[iAt].toArray();
                	map = findSpatialLocalMatch(iAt, map, pot);
                	maps[i] = map;
                }
                pos++;
            }
    		boolean found = false;
    		for (int[] stored : mapStore) {
    			if (Arrays.equals(stored, map)) {
    				found = true;
    			}
    		}
    		if (!found){
    			mapStore.add(map.clone());
    		}
    	}
    	
    	maps =new int[mapStore.size()][];
    	for (int i=0; i < maps.length; i++) {
    		maps[i] = mapStore.get(i);
    	}
    }
    
	/**
	 * Target atoms already used as images are barred, and the mapped query/target pairs feed the
	 * superposition. The fitted target coordinates are read back into tCoord, and iAt takes the
	 * closest unused candidate from pot. If every candidate is used, iMin stays -1 and
	 * BitSet.set(-1) throws IndexOutOfBoundsException.
	 */
	private int[] findSpatialLocalMatch(int iAt, int[] map, int[] pot) {
		BitSet used = new BitSet();
		for (int i=0; i < map.length; i++) {
			if (map[i] >= 0) {
				used.set(map[i]);
			}
		}
		IntVector qList = new IntVector();
		IntVector tList = new IntVector();
		for (int i=0; i < map.length; i++) {
			if (map[i] >= 0) {
				qList.add(i);
				tList.add(map[i]);
			}
		}
		int[][] pairs = new int[2][];
		pairs[0] = qList.toArray();
		pairs[1] = tList.toArray();
		double[][] qCoord = new double[map.length][3];
		double[][] tCoord = new double[map.length][3];
		DPoint3[] DP = querryMol.getPoints();
		for (int i=0; i < DP.length; i++) {
			qCoord[i][0] = DP[i].x;
			qCoord[i][1] = DP[i].y;
			qCoord[i][2] = DP[i].z;
		}
		DP = targetMol.getPoints();
		for (int i=0; i < DP.length; i++) {
			tCoord[i][0] = DP[i].x;
			tCoord[i][1] = DP[i].y;
			tCoord[i][2] = DP[i].z;
		}
		JQuatFit qf = new JQuatFit(qCoord);
		qf.quatfit(tCoord, pairs);
		qf.getFittedCrd(tCoord);
		double dMin = Double.POSITIVE_INFINITY;
		int iMin = -1;
		for (int i=0; i < pot.length; i++) {
			double d = JLinAlg.
					VLength(JLinAlg.
							vectSubtract(qCoord[iAt], tCoord[pot[i]]));
			if ((d < dMin) && !used.get(pot[i])) {
				dMin = d;
				iMin = pot[i];
			}
		}
		used.set(iMin);
		// Throws only when the caller passes a map whose entry for iAt is already set to a
		// different atom.
		if ((map[iAt] != -1) && (map[iAt] != iMin)) {
			throw new InvalidParameterException(
					"SelfMatch spatial match error.");
		}
		map[iAt] = iMin;
		return map;
	}
	
	private int findMass(int iAt) {
		int mass = (int) Math.round(querryMol.getAtom(iAt).getMass());
		mass++;
		while (masses.get(mass)) {
			mass++;
		}
		return mass;
	}

    private void reset() {
        done = false;
        route = null;
    }

    /**
     * reset() nulls route, so setup and preconditioning run on every call, and the result is
     * always true.
     */
    @Override
    public boolean findFirst() {
        reset();
        boolean found = false;
        if (route == null) {
            setup();
            preconditioning();
        } else if ((maps != null) && (maps.length > 0)) {
            return true;
        }
        return true;
    }

    /**
     * done makes repeat calls return at once without recomputing.
     */
    private boolean search() {
        if (done) return done;

        setup();
        preconditioning();
        done = true;
        return done;
    }
    /**
     * Reads each molecule from args[0] and prints the count and each self map to stderr.
     */
    public static void main(String[] args) {
        if (args.length < 1) return;
        try {
            MolImporter mi = new MolImporter(args[0]);
            Molecule m = null;
            while ( (m = mi.read()) != null) {
                SelfMatch ctm = new SelfMatch();
                ctm.setMol(m);
                if (ctm.search()) {
                	int[][] res = ctm.getResult();
                	System.err.println(res.length);
                	for (int i=0; i < res.length; i++) {
                		ErrPrint.errPrint("Map " + i, res[i]);
                	}
                }
            }
        } catch (MolFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Molecule getMol() {
        return mol;
    }

    @Override
    public void setMol(Molecule mol) {
        // Fresh clones and cleared caches force the next getResult to recompute.
        this.mol = mol;
        querryMol = mol.cloneMolecule();
        targetMol = mol.cloneMolecule();
        route = null; // trigger setup()
        result = null;
        grInv = null;
        maps = null;
        done = false;
    }

    /**
     * On the first call it searches and returns the maps. If the search throws, query and target
     * are written to error.mrv and null is returned.
     */
    @Override
    public int[][] getResult() {
        if (maps == null) {
            try {
                if (search()) {
                	return maps;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MolExporter me;
                try {
                    me = new MolExporter("error.mrv", "mrv");
                    me.write(querryMol);
                    me.write(targetMol);
                    me.flush();
                } catch (MolExportException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        } else {
            if (done) {
                return maps;
            } else {
                search();
                return maps;
            }
        }
    }

	private void changeMass(Molecule m, int iAt) {
		int mass = m.getAtom(iAt).getMassno();
		while (masses.get(mass)) {
			mass++;
		}
		masses.set(mass);
		m.getAtom(iAt).setMassno(mass);
	}
	
	private void changeBackMass(Molecule m, int iAt) {
		int mass = m.getAtom(iAt).getMassno();
		m.getAtom(iAt).setMassno(0);
	}

}
