/*
 * Computes partial atom charges from formal charges and bond charge increments, and evaluates
 * pairwise Coulomb energy and gradient over atom pairs not flagged as close. The parameter tables
 * are static and shared by all instances, so readParameters must run before getPartialAtomCharges.
 * getPartialAtomCharges in turn must run before calc, getE or calcFrozenEnergy, since those read
 * the partAtomCharges array it fills. initAtomArray sorts non-close pairs into 1-4, other and
 * frozen lists. calc sums the first two, scaling 1-4 pairs by 0.75 and switching to the scaled
 * form when a distance falls below l.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Charges
    extends NonBondedComponent{

    /**
     * Null until getPartialAtomCharges runs; every energy method indexes into it.
     */
    private double[] partAtomCharges = null; 
    /**
     * Distance threshold: pairs closer than this use the scaled electrostatic form instead of the
     * plain one.
     */
    private static double l = 0.7;      //  lambda
    /**
     * Keyed by the string built in BondCharge.getKey; a duplicate key replaces the earlier entry.
     */
    private static HashMap<String,BondCharge> bondCharges;
    /**
     * The three per-type tables below are indexed by atom type and sized 100, so every type must
     * lie in 0..99.
     */
    private static double[] partBondCharges;
    private static double[] primCharges;
    private static double[] theta;
    /**
     * Results of the last calcIJ call, returned by getE and getdE.
     */
    private double e;
    private double de;
    /**
     * Pairs {i, j} with i < j, built by initAtomArray and consumed by calc and calcFrozenEnergy.
     */
    private int[][] coulombAtoms;
    private int[][] coulomb14Atoms;
    private int[][] frozenAtoms;
    
    
    public double[] getPartialAtomCharges(){
        // A new array is created on each call, replacing any earlier charges.
        partAtomCharges = new double[mol.getMolecule().getAtomCount()];
        Molecule m = mol.getMolecule();
        int iType;
        int[][] ctab = m.getCtab();
        // First pass: each atom starts at its formal charge, then gives theta[type] times that
        // charge to each neighbour. Example: formal charge -1, theta 0.5, two neighbours: the atom
        // ends at 0 and each neighbour gains -0.5.
        for(int i = 0; i < partAtomCharges.length; i++){
            iType = Tools.getAtomType(i, mol);
            // += is needed because neighbours handled earlier may already have added shares to
            // this atom.
            partAtomCharges[i] += mol.getFormalCharge(i);
            for(int j = 0; j < ctab[i].length; j++){
                int k = ctab[i][j];
                partAtomCharges[i] -= (theta[iType]*mol.getFormalCharge(i));
                partAtomCharges[k] += (theta[iType]*mol.getFormalCharge(i));
            }
        }
        // Second pass: bond charge increments are added only after all formal-charge sharing is
        // complete.
        for(int i = 0; i < partAtomCharges.length; i++){
            double sumOmega = 0;
            for(int j = 0; j < ctab[i].length; j++){
                sumOmega += getOmega(ctab[i][j], i);
            }
            partAtomCharges[i] += sumOmega;
        }
        return partAtomCharges;
    }
    
    /**
     * Static and shared: calling it again resets the bond-charge map and all three per-type
     * tables.
     */
    public static void readParameters(XMLParser xml){
        bondCharges = new HashMap<>();
        NodeList nl = xml.readParameters("electrostatic-bond-charge-increments");
        
        for(int i = 0; i < nl.getLength(); i++){
            BondCharge bc = new BondCharge();
            bc.setBT(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("bt")));
            bc.setIType(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("i")));
            bc.setJType(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("j")));
            bc.setCharge(Double.parseDouble(
                    ((Element)nl.item(i)).getAttribute("bci")));
            bc.setSource(((Element)nl.item(i)).getAttribute("source"));
            
            bondCharges.put(bc.getKey(), bc);
        }
        nl = xml.readParameters("electrostatic-partial-bond-charge");
        // An atom type of 100 or more in the XML would throw ArrayIndexOutOfBoundsException here.
        partBondCharges = new double[100];
        theta = new double[100];
        primCharges = new double[100];
        for(int i = 0; i < nl.getLength(); i++){
            int type = Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("atomtype"));
            partBondCharges[type] = 
                    Double.parseDouble(((Element)nl.item(i)).getAttribute("pbc"));
            theta[type] = 
                    Double.parseDouble(((Element)nl.item(i)).getAttribute("theta"));
            primCharges[type] = 
                    Double.parseDouble(((Element)nl.item(i)).getAttribute("pcharge"));
        }
        
    }
    
    private BondCharge getBondCharge(int bt, int iType, int jType){
        return bondCharges.get(bt+" "+iType+" "+jType);
    }
    
    /*
     * Charge increment that the bond to kAtom adds to iAtom.
     */
    private double getOmega(int kAtom, int iAtom){
        // The lookup and the fallback are both antisymmetric in the two atom types, so for a bond
        // whose type does not depend on atom order, the two ends receive opposite increments.
        int[] atomIndeces = {kAtom, iAtom};
        int kType = Tools.getAtomType(kAtom, mol);
        int iType = Tools.getAtomType(iAtom, mol);        
        int bondType = Tools.getBondType(atomIndeces, mol);
        
        // A record stored as (k, i) is used as is; one stored as (i, k) is used with its sign
        // flipped.
        if(getBondCharge(bondType, kType, iType) != null){
            return getBondCharge(bondType, kType, iType).getCharge();
        }
        if(getBondCharge(bondType, iType, kType) != null){
            return -getBondCharge(bondType, iType, kType).getCharge();
        }
        // Fallback example: pbc 0.1 for the atom and 0.3 for its neighbour give an increment of
        // -0.2.
        return partBondCharges[iType]-partBondCharges[kType];
    }
    
    public double getE(int i, int j){
        calcIJ(i, j);
        return e;
    }
    
    public double getdE(int i, int j){
        calcIJ(i, j);
        return de;
    }
    
    /**
     * Computes one pair's energy and derivative factor; close pairs leave both at 0. Coordinates
     * are re-read on each call.
     */
    private void calcIJ(int i, int j){
        e = 0;
        de = 0;
        crd = mol.getIntCoordSystem().getCartesianCoordinates();
        BitSet[] closeAtoms = mol.getIntCoordSystem().getCloseAtoms();
        BitSet[] close14Atoms = mol.getIntCoordSystem().getClose14Atoms();
        if(!closeAtoms[i].get(j)){
            // A 1-4 pair gets the same forms as any other pair, each multiplied by 0.75.
            if(close14Atoms[i].get(j)){
                r = getDist(i, j);
                if(r < l){
                    e = 0.75 * function.scaledElectr(r, l, 
                            partAtomCharges[i], partAtomCharges[j]);
                    // electrDer takes no distance or charges, so it is kept right after the electr
                    // or scaledElectr call for the same pair.
                    de = 0.75* function.scaledElectrDer(r);
                } else{
                    e = 0.75* function.electr(r, partAtomCharges[i], partAtomCharges[j]);
                    de =  0.75* function.electrDer();
                }
            }
            else{
                r = getDist(i, j);
                if(r < l){
                    e = function.scaledElectr(r, l, partAtomCharges[i], partAtomCharges[j]);
                    de = function.scaledElectrDer(r);
                }
                else{
                    e = function.electr(r, partAtomCharges[i], partAtomCharges[j]);
                    de = function.electrDer();
                }
            }
        }
    }
    
    /**
     * Visits each unordered pair once, with i < j, and skips pairs flagged as close. Example:
     * active atoms {0}; non-close pair (1, 2) becomes frozen, while (0, 2) goes to an active list.
     */
    @Override
    protected void initAtomArray(List<Integer> activeAtoms){
        
        BitSet[] closeAtoms = mol.getIntCoordSystem().getCloseAtoms();
        BitSet[] close14AtomsBit = mol.getIntCoordSystem().getClose14Atoms();
        int max = mol.getMolecule().getAtomCount();
        Vector<int[]> atoms = new Vector<>();
        Vector<int[]> atoms14 = new Vector<>();
        Vector<int[]> frozen = new Vector<>();        
        
        for(int i = 0; i < max; i++){
            for(int j = i+1; j < max; j++){
                if(!closeAtoms[i].get(j)){
                    int[] pair = {i,j};
                    if(!activeAtoms.contains(i) && !activeAtoms.contains(j)){
                        frozen.add(pair);
                    }                    
                    else{
                        if(close14AtomsBit[i].get(j))
                            atoms14.add(pair);
                        else
                            atoms.add(pair);
                    }
                }
            }
        }

        // The arrays are sized to match each Vector exactly, so toArray fills them in place.
        this.coulomb14Atoms = new int[atoms14.size()][];
        this.coulombAtoms = new int[atoms.size()][];
        this.frozenAtoms = new int[frozen.size()][];
        
        atoms14.toArray(coulomb14Atoms);
        atoms.toArray(coulombAtoms);
        frozen.toArray(frozenAtoms);
    }
    
    /**
     * Sums energy only, with no gradient, over pairs in which neither atom is active, applying the
     * same distance switch and 1-4 factor as calc.
     */
    @Override
    protected double calcFrozenEnergy(){
        crd = mol.getIntCoordSystem().getCartesianCoordinates(); 
        double frozenEnergy = 0;
        BitSet[] close14AtomsBit = mol.getIntCoordSystem().getClose14Atoms();
        double E;
        for(int k = 0; k < frozenAtoms.length; k++){
            int i = frozenAtoms[k][0];
            int j = frozenAtoms[k][1];
            r = getDist(i, j);
            if(r < l){
                E = function.scaledElectr(r, l, partAtomCharges[i], partAtomCharges[j]);
                if(close14AtomsBit[i].get(j))
                    E *= 0.75;
                frozenEnergy += E;
            }
            else{
                E = function.electr(r, partAtomCharges[i], partAtomCharges[j]);
                if(close14AtomsBit[i].get(j))
                    E *= 0.75;
                frozenEnergy += E;
            }
        }

        return frozenEnergy;
    }
    
    @Override
    protected void calc(){
        int maxIndex = mol.getMolecule().getAtomCount();
        crd = mol.getIntCoordSystem().getCartesianCoordinates(); 
        energy = 0;
        // This local shadows the field de, so calc leaves getdE's cached value untouched.
        double de = 0;
        // The gradient array is reallocated only when the atom count changes; otherwise it is
        // cleared, because addDerivative accumulates into it.
        if(gradient == null || gradient.length != 3 * maxIndex) 
            gradient = new double[3 * maxIndex];
        for(int i = 0; i < gradient.length; i++)
            gradient[i] = 0.0;
        for(int k = 0; k < coulomb14Atoms.length; k++){
            int i = coulomb14Atoms[k][0];
            int j = coulomb14Atoms[k][1];
            r = getDist(i, j);
            if(r < l){
                energy += 0.75 * function.scaledElectr(r, l, partAtomCharges[i], partAtomCharges[j]);
                de = 0.75 * function.scaledElectrDer(r);
            }
            else{
                energy += 0.75 * function.electr(r, partAtomCharges[i], partAtomCharges[j]);
                de = 0.75 * function.electrDer();
            }
            addDerivative(de, i, j);

        }
            
        // Frozen pairs are not summed here; their energy comes only from calcFrozenEnergy.
        for(int k = 0; k < coulombAtoms.length; k++){
            int i = coulombAtoms[k][0];
            int j = coulombAtoms[k][1];
            r = getDist(i, j);
            if(r < l){
                energy += function.scaledElectr(r, l, partAtomCharges[i], partAtomCharges[j]);
                de = function.scaledElectrDer(r);
            }
            else{
                energy += function.electr(r, partAtomCharges[i], partAtomCharges[j]);
                de = function.electrDer();
            }
            addDerivative(de, i, j);
        }

    }

 
    @Override
    public int getType(){
        return 105;
    }

    
    /**
     * Calls getE for every pair, so partial charges must already exist. Pairs whose energy is
     * exactly 0, which includes all close pairs, are left out.
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        int maxIndex = mol.getMolecule().getAtomCount();
        double e=0;
        for(int i = 0; i < maxIndex; i++){
            for(int j = i+1; j < maxIndex; j++){
                e = getE(i, j);
                if(Math.abs(e) > 0){
                    sb.append("Coulomb: ");
                    sb.append(i+" "+j+" = E: "+df.format(e));
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }
}
