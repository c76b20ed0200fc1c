/*
 * Computes van der Waals energy and gradient over the atom pairs of a molecule that are not
 * flagged in the coordinate system's close-atom sets. readParameters must run first: it fills
 * static per-type tables that every instance shares. initAtomArray must then split the remaining
 * pairs into active and frozen lists before calc or calcFrozenEnergy use them. calc sums energy
 * and gradient over active pairs, calcFrozenEnergy sums energy over frozen pairs, and getE or
 * getdE evaluate a single pair on demand.
 */
package beldetia.marvin.modelling.mm.mmff94;

import java.util.BitSet;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Calculates van der Waals energy and gradient.
 */
public class VanDerWaals extends NonBondedComponent {
   
   /**
    * The static tables are indexed by atom type and sized 100 in readParameters, so a type of 100
    * or more throws ArrayIndexOutOfBoundsException.
    */
   private static double[] alpha;               // polarizability
   private static double[] N;                   // number of valence electrons -- effective
   private static double[] A;                   // vdW size parameters
   private static double[] G;                   // vdW charge transfer parameters
   private static char[]   DA;                  // vdW H-bond donor and acceptor parameters
  
   /**
    * Derived once per type at read time, so pair evaluation only looks values up; for example
    * alpha 16 and A 2 give R = 2*16^0.25 = 4.
    */
   private static double[]  R;     // auxilliary parameter = A*alpha^1/4
   private static double[] aN;     // auxilliary parameter = (alpha/N)^1/2
   
   private int iType, jType;
   
   /**
    * Pairs closer than this distance are evaluated with the scaled functions, with this limit
    * passed to initVanDerWaals in place of r.
    */
   private double vdwLimit = 0.7;
                  
   /**
    * Both fields are overwritten by every calcIJ call, so getE and getdE each recompute the pair.
    */
   private double e;   // VdW interaction energy
   private double der; // derivative of the interaction energy
   
   private int[][] vdwAtoms;       // atom index pairs described by the vdW energy term
   /**
    * These pairs are excluded from calc and summed only by calcFrozenEnergy.
    */
   private int[][] frozenAtoms;    // atom index pairs where neither atom is active
   
   /**
    * Reads force field parameters that concern vdW interactions from the XML
    * parameter file.
    * 
    * @param xml   the XML file parser
    */
   public static void readParameters(XMLParser xml) {
      NodeList nl = xml.readParameters("van-der-waals");
      
      int type;
      // The tables are reallocated on each call, so types absent from the file keep zero
      // parameters.
      alpha = new double[100];
      N = new double[100];
      A = new double[100];
      G = new double[100];
      R = new double[100];
      aN = new double[100];
      DA = new char[100];

      
      for(int i=0; i<nl.getLength(); i++){
         type = Integer.parseInt(((Element) nl.item(i)).getAttribute("atomtype"));
         alpha[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("alpha"));
         N[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("N"));
         A[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("A"));
         G[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("G"));
         // Throws StringIndexOutOfBoundsException when the DA attribute is empty or missing.
         DA[type] = ((Element) nl.item(i)).getAttribute("DA").charAt(0);
         
         // the vdW parameters
         R[type] = A[type] * Math.pow(alpha[type], 0.25);
         // An N of zero makes this Infinity, or NaN when alpha is also zero.
         aN[type] = (double) Math.sqrt(alpha[type] / N[type]); 
      }
   }
   
   /**
    * Returns the vdW potential energy of the interaction between the specified atoms.
    */
   public double getE(int i, int j) {
      calcIJ(i, j);
      return e;
   }
   
   /**
    * Returns the derivative of the vdW potential energy of the interaction between
    * the specified atoms.
    */
   public double getdE(int i, int j) {
      calcIJ(i, j);
      return der;
   }
   
   /**
    * Resets e and der to zero first, so a pair flagged in closeAtoms[i] yields zero energy and
    * derivative; only bit j of row i is checked.
    */
   private void calcIJ(int i, int j) {
      crd = mol.getIntCoordSystem().getCartesianCoordinates();
      BitSet[] closeAtoms = mol.getIntCoordSystem().getCloseAtoms();
         
      e = 0;
      der = 0;
      if( ! closeAtoms[i].get(j) ) {
         // Types come from Tools.getAtomType here, while calc and calcFrozenEnergy read
         // mol.getAtomTypes().
         iType = Tools.getAtomType(i, mol);
         jType = Tools.getAtomType(j, mol);
         
         r = getDist(i, j);
         
         // With r = 0.5, the function is set up at 0.7 and the scaled variants receive 0.5; with r
         // = 1.2, it is set up at 1.2 directly.
         if(r < vdwLimit) {
            function.initVanDerWaals(vdwLimit, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
            e = function.scaledVanDerWaals(r);
            der = function.scaledVanDerWaalsDer(r);
            
         } else {
            function.initVanDerWaals(r, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
            e = function.vanDerWaals();
            der = function.vanDerWaalsDer();
         }            
      }
   }
   
   /**
    * Each unordered pair i<j is visited once, and a pair goes to the active list when either atom
    * is in activeAtoms.
    */
   public void initAtomArray(List<Integer> activeAtoms) {
      BitSet[] closeAtoms = mol.getIntCoordSystem().getCloseAtoms();      // list of the close atom pairs
      int max = mol.getMolecule().getAtomCount();
      Vector<int[]> atoms = new Vector<int[]>();
      Vector<int[]> frozen = new Vector<int[]>();
      int[] pair;
      
      // inicialize the atom pair lists
      for(int i=0; i<max; i++) {
         for(int j=i+1; j<max; j++) {

            if( ! closeAtoms[i].get(j) ){  // not a close atom pair
               pair = new int[]{i, j};
               // List.contains is a linear search, run for every non-close pair.
               if( ! activeAtoms.contains(i) && ! activeAtoms.contains(j)) {
                  frozen.add(pair);
               } else {
                  atoms.add(pair);
               }
            }
         }
      }
      
      vdwAtoms = new int[atoms.size()][2];
      // The pre-sized array is filled with the same int[] pair objects held by the vector.
      atoms.toArray(vdwAtoms);
      
      frozenAtoms = new int[frozen.size()][2];
      frozen.toArray(frozenAtoms);
   }
   
   protected double calcFrozenEnergy() {
      crd = mol.getIntCoordSystem().getCartesianCoordinates();
      double frozenEnergy = 0;
      
      int[] atomTypes = mol.getAtomTypes();
      int i,j;
      
      for(int k=0; k<frozenAtoms.length; k++) {
         i = frozenAtoms[k][0];     j = frozenAtoms[k][1];
         
         iType = atomTypes[i];      jType = atomTypes[j];
            
         r = getDist(i, j);
         
         if(r < vdwLimit) {
            function.initVanDerWaals(vdwLimit, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
            frozenEnergy += function.scaledVanDerWaals(r);
            
         } else {
            function.initVanDerWaals(r, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
            frozenEnergy += function.vanDerWaals();
         } 
      }
      
      return frozenEnergy;
   }
   
   protected void calc() {
      int maxIndex = mol.getMolecule().getAtomCount();
      crd = mol.getIntCoordSystem().getCartesianCoordinates();
      int[] atomTypes = mol.getAtomTypes();
      
      energy = 0;
      
      // This local shadows the der field, so calc leaves getdE's state untouched.
      double der = 0;
      
      // The gradient array is reused when it already holds three entries per atom and is zeroed on
      // every call so earlier results do not remain.
      if (gradient == null || gradient.length != 3*maxIndex)
         gradient = new double[3*maxIndex];
      
      for(int i=0;i<gradient.length;i++)
         gradient[i] = 0;
      
      int i, j;
      for(int k=0; k<vdwAtoms.length; k++) {
         i = vdwAtoms[k][0];     j = vdwAtoms[k][1];
         
         iType = atomTypes[i];      jType = atomTypes[j];
            
         r = getDist(i, j);
         
         if(r < vdwLimit) {
            function.initVanDerWaals(vdwLimit, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
            energy += function.scaledVanDerWaals(r);
            der = function.scaledVanDerWaalsDer(r);
            
         } else {
            function.initVanDerWaals(r, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
            energy += function.vanDerWaals();
            der = function.vanDerWaalsDer();
         } 

         // Called once per active pair with that pair's derivative.
         addDerivative(der, i, j);
      }
   }

   public int getType() {
      return 106;
   }
   
   public String toString() {
      StringBuffer sb = new StringBuffer();
      int maxIndex = mol.getMolecule().getAtomCount();
      // Shadows the e field; every pair is recomputed through getE, ignoring the active and frozen
      // lists, and only non-zero energies are printed.
      double e = 0;
      
      for(int i=0;i<maxIndex;i++)
         for(int j=i+1;j<maxIndex;j++) {
            e = getE(i, j);
            
            if( Math.abs(e) > 0.0 ) {
               sb.append("vdW: ");
               sb.append(i + " " + j +" = E: "+ df.format(e));
               sb.append("\n");
            }
         }
      
      return sb.toString();
   }
}
