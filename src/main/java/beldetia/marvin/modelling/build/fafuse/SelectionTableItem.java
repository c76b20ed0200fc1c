/*
 * Holds one candidate coordinate set for a fragment, with its force field energy computed on first
 * request and cached. Static passes then work on a vector of these rows: sorting by energy,
 * dropping rows whose stereo check reports an error, and dropping the higher-energy row of each
 * equivalent pair. Every pass uses the first row's fragment as the reference for all checks, so
 * the rows are expected to share one fragment. getCoordinates hands out the stored array itself,
 * so any caller that edits it in place must call notifyCoordinateChange, or getEnergy keeps
 * returning the old value.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.calculations.clean.Optimization;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.util.IntSet;

import java.util.BitSet;
import java.util.Vector;

/**
 * Single row of the fragment selection table.
 */
public class SelectionTableItem {

    Fragment f;
    double[][] c;
    boolean optReq = false;

    /**
     * Cached energy; it is meaningful only while evalid is true.
     */
    double e = 0.0;
    boolean evalid = false;

    public SelectionTableItem (Fragment f,double[][] c) {
        this.f = f;
        this.c = c;
        this.evalid = false;
    }

    public boolean getOptReq () {
        return (this.optReq);
    }

    public void setOptReq (boolean r) {
        this.optReq=r;
    }

    public double getEnergy () {
        if (!this.evalid) {
            // Computed lazily from the current coordinates and reused until notifyCoordinateChange
            // clears evalid.
            this.e = this.f.calcForcefield(this.c);
            this.evalid = true;
        }
        return (this.e);
    }

    public Fragment getFragment () {
        return (this.f);
    }

    public double[][] getCoordinates () {
        return (this.c);
    }

    public void notifyCoordinateChange () {
        this.evalid = false;
    }

    public void placeApplet (String s,debugPrintout debug) {
        // Does nothing unless a debug printout is present and printing is enabled.
        if (debug==null || !debug.getWillPrint()) return;
        Printouts.place3DApplet(s,this.getFragment().getFragMol().
                    getOriginalMolCopy(),
                        new double[][][] { this.getCoordinates() });
    }

    public static void sortByEnergy (final Vector<SelectionTableItem> v,
            debugPrintout debug) {
        if (v.size()<1) return;
        if (debug!=null && debug.getWillPrint()) debug.incLevel("Sort by enegrgy");
        Optimization.Sortable sort = new Optimization.Sortable() {
            public boolean isGreater (int i,int j) {
                // Each comparison goes through getEnergy, so every row's energy is computed at
                // most once during the sort unless invalidated.
                if (v.get(i).getEnergy()>v.get(j).getEnergy()) return (true);
                return (false);
            }
            public void swap (int i,int j) {
                SelectionTableItem oldi = v.get(i);
                SelectionTableItem oldj = v.get(j);
                v.setElementAt(oldj,i);
                v.setElementAt(oldi,j);
            }
        };
        Optimization.quickSort(0,v.size()-1,sort);
        if (debug!=null && debug.getWillPrint()) debug.decLevel();
    }

    public static void removeStereoNoks (Vector<SelectionTableItem> v,
            debugPrintout debug) {
        if (v.size()<1) return;
        if (debug!=null && debug.getWillPrint()) debug.incLevel("remove stereo NOKs from sel table");

        Fragment f0 = v.get(0).getFragment();
        // Walks backward so that removing index i does not shift the rows still to be checked.
        for (int i=v.size()-1;i>=0;i--) {
            SelectionTableItem ti = (SelectionTableItem)v.get(i);
            if (debug!=null && debug.getWillPrint()) debug.println("Check #"+i);
            // result bits: 1 = correct, 2|4 = error, 8 = permutated
            int sres = f0.checkStereo(ti.getCoordinates(),true,0.1,debug);
            // Bit 8 means the check permuted the coordinates, so the cached energy no longer
            // matches them and is invalidated.
            if ((sres&8)!=0) {
                if (debug!=null && debug.getWillPrint()) debug.println("Stereo permutated");
                ti.notifyCoordinateChange();
            }
            if ((sres&1)!=0) {
                if (debug!=null && debug.getWillPrint()) debug.println("Stereo OK");
            }
            else {
                // A result with neither the OK bit nor an error bit (2 or 4) is not handled and
                // throws.
                if ((sres&6)==0)
                    throw (new UnsupportedOperationException());
                if (debug!=null && debug.getWillPrint()) debug.println("Stereo error, remove");
                v.remove(i);
            }
        }

        if (debug!=null && debug.getWillPrint()) debug.decLevel();
    }

    public static void removeDuplicates (Vector<SelectionTableItem> v,
            debugPrintout debug) {
        // A null touched set means every pair of rows is compared.
        removeDuplicates(v,null,debug);
    }

    public static void removeDuplicates (Vector<SelectionTableItem> v,BitSet touched,
            debugPrintout debug) {
        if (v.size()<2) return;
        if (debug!=null && debug.getWillPrint()) debug.incLevel("remove duplicaes from sel table");

        Fragment f0 = v.get(0).getFragment();

        // Indices are only marked during the pairwise scan and removed afterwards, so i and j keep
        // pointing at the same rows throughout.
        IntSet removeds = new IntSet(v.size());
        for (int i=1;i<v.size();i++) {
            if (removeds.contains(i)) continue;
            double[][] ci = v.get(i).getCoordinates();

            for (int j=0;j<i;j++) {
                if (removeds.contains(j)) continue;
                // With a touched set, a pair is compared only if at least one of its rows is
                // flagged; for touched = {3}, only pairs that include row 3 are checked.
                if (touched!=null && !touched.get(i) && !touched.get(j)) continue;
                double[][] cj = v.get(j).getCoordinates();
                boolean same = f0.isEquivalent(ci,cj,0.1);
                if (debug!=null && debug.getWillPrint()) debug.println("Check "+i+" vs "+j+" : same="+same);
                if (same) {
                    double ei = v.get(i).getEnergy();
                    double ej = v.get(j).getEnergy();
                    // The lower-energy row survives: ei = -5, ej = -3 marks j; on equal energies
                    // the later row i is marked.
                    if (ei<ej) removeds.add(j);
                    else removeds.add(i);
                    if (debug!=null && debug.getWillPrint()) debug.println("ei="+ei+" ej="+ej);
                }
            }
        }
        if (debug!=null && debug.getWillPrint()) debug.println("Removeds: "+removeds.toString());
        // Removes from the end so the marked indices stay valid.
        for (int i=v.size()-1;i>=0;i--) if (removeds.contains(i)) v.remove(i);

        if (debug!=null && debug.getWillPrint()) debug.decLevel();
    }
}
