package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolAtom;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads atom type properties from the XML file.
 */
public class AtomTypeProperties {
   
   private String[] label;

   private int[] aspec;

   private int[] crd;

   private int[] val;

   private int[] pilp;

   private int[] mltb;

   private int[] arom;

   private int[] lin;

   private int[] sbmb;
   
   /**
    * Two values per element, in the order C, N, O, Si, P, S, read in pairs by getEmpTorsPar.
    */
   private static final double[] EMP_RULE_TORSION = {2.00, 2.12, 2.00, 1.50, 2.00, 0.20, 1.25, 1.22, 1.25, 2.40, 1.25, 0.49};

   /**
    * Indexed by atomic number minus one, 18 entries per row for elements 1 to 54. -1 marks
    * elements without an MMFF radius. For example, z=6 reads index 5, which is 0.77.
    */
   private static final double[] MMFF_COVALENT_RADIUS = {0.33, -1,   1.34, 0.90, 0.81, 0.77, 0.73, 0.72, 0.74, -1,   1.54, 1.30, 1.22, 1.15, 1.09, 1.03, 1.01, -1,
                                                         1.96, 1.74, 1.44, 1.36, -1,   -1,   -1,   -1,   -1,   -1,   1.38, 1.31, 1.19, 1.20, 1.20, 1.16, 1.15, -1,
                                                         2.11, 1.92, 1.62, 1.48, -1,   -1,   -1,   -1,   -1,   -1,   1.53, 1.48, 1.46, 1.40, 1.41, 1.35, 1.33, -1};

   /**
    * Indexed by periodic table row for both atoms. Only the upper triangle holds values and the
    * lower cells are -1.
    */
   private static final double[][] BADGERS_RULE_PAR = {{0.025, 0.30, 0.38, 0.49, 0.51, 0.25},
                                                         {-1,  0.68, 0.74, 0.85, 0.68, 0.97},
                                                         {-1,  -1,   1.18, 1.02, 1.28, 0.84},
                                                         {-1,  -1,     -1, 1.41, 0.86, 1.14},
                                                         {-1,  -1,     -1,   -1, 1.62, 1.25},
                                                         {-1,  -1,     -1,   -1,   -1, 1.25}};
   
   /**
    * Type label.
    */
   public String getLabel(int atomType) {
      // Types that never appeared in the file return null here and 0 from the other getters. Types
      // outside 0..99 throw ArrayIndexOutOfBoundsException.
      return label[atomType];
   }
   
   /**
    * Atomic specification.
    */
   public int getAspec(int atomType) {
      return aspec[atomType];
   }
   
   /**
    * Coordination number.
    */
   public int getCrd(int atomType) {
      return crd[atomType];
   }
   
   /**
    * Valence.
    */
   public int getVal(int atomType) {
      return val[atomType];
   }
   
   /**
    * The "pilp" property of the atom type.
    */
   public int getPilp(int atomType) {
      return pilp[atomType];
   }
   
   /**
    * Multiple bond type.
    */
   public int getMltb(int atomType) {
      return mltb[atomType];
   }
   
   /**
    * Atom aromatic flag.
    */
   public int getArom(int atomType) {
      return arom[atomType];
   }
   
   /**
    * Linear flag.
    */
   public int getLin(int atomType) {
      return lin[atomType];
   }
   
   /**
    * The "sbmb" property of the atom type.
    */
   public int getSbmb(int atomType) {
      return sbmb[atomType];
   }

   /**
    * Returns the covalent radius of the specified atom.
    * @param z   atomic number
    * @return   atom covalent radius
    */
   public static double getCovalentRadius(int z) throws MMFF94Exception {
      double covRad = 0.0;

      try {
         // z below 1 or above 54 falls outside the table and is handled by the catch below.
         covRad = AtomTypeProperties.MMFF_COVALENT_RADIUS[z-1];
         
         // The -1 sentinel is stored exactly, so == comparison on the double is reliable.
         if( covRad == -1 ) {
            // use the generic covalent radius value if the element is not supported by MMFF
            return MolAtom.covalentRadiusOf(z, 1);
         } else {
            return covRad;
         }
      } catch(ArrayIndexOutOfBoundsException e) {
         return  MolAtom.covalentRadiusOf(z, 1);
      }
   }
   
   /**
    * Empirical rule torsional parameter
    */
   public static double[] getEmpTorsPar(int z) {
      // Returns a new two-element array each call, or null for any element other than C, N, O, Si,
      // P, S.
      switch(z) {
         case 6:
            return new double[]{AtomTypeProperties.EMP_RULE_TORSION[0], AtomTypeProperties.EMP_RULE_TORSION[1]};
         case 7:
            return new double[]{AtomTypeProperties.EMP_RULE_TORSION[2], AtomTypeProperties.EMP_RULE_TORSION[3]};
         case 8:
            return new double[]{AtomTypeProperties.EMP_RULE_TORSION[4], AtomTypeProperties.EMP_RULE_TORSION[5]};
         case 14:
            return new double[]{AtomTypeProperties.EMP_RULE_TORSION[6], AtomTypeProperties.EMP_RULE_TORSION[7]};
         case 15:
            return new double[]{AtomTypeProperties.EMP_RULE_TORSION[8], AtomTypeProperties.EMP_RULE_TORSION[9]};
         case 16:
            return new double[]{AtomTypeProperties.EMP_RULE_TORSION[10], AtomTypeProperties.EMP_RULE_TORSION[11]};
      }
      
      return null;
   }
   
   /**
    * Returns empirically determined parameter of the Badger's rule for the specified atom pair. 
    * @param z1   atomic number of the first atom 
    * @param z2   atomic number of the second atom
    * @return   the empirically determined parameter
    */
   public static double getBadgersRulePar(int z1, int z2) {
      // Swapping by atomic number keeps the row index not above the column index, as long as the
      // row number does not decrease with z. This avoids the -1 cells.
      if(z2 < z1) {  // only the upper triangle of the matrix is filled
         int temp = z1;
         z1 = z2;
         z2 = temp;
      }

      return AtomTypeProperties.BADGERS_RULE_PAR[Tools.getRowInPeriodicTable(z1)][Tools.getRowInPeriodicTable(z2)];
   }
   
   /**
    * Reads atom type properties from the XML file.
    * @param xml   the XML file parser
    */
   public AtomTypeProperties(XMLParser xml) {
      // Requires an "MMFF-atom-type-properties" category. Every listed attribute must be present,
      // because parseInt throws on the empty string returned for a missing one.
      NodeList nl = xml.readParameters("MMFF-atom-type-properties");
      
      int type;
      // Arrays hold types 0..99. A type attribute outside that range throws
      // ArrayIndexOutOfBoundsException, and a repeated type overwrites the earlier entry.
      label = new String[100];
      aspec = new int[100];
      crd = new int[100];
      val = new int[100];
      pilp = new int[100];
      mltb = new int[100];
      arom = new int[100];
      lin = new int[100];
      sbmb = new int[100];
      
      for(int i=0; i<nl.getLength(); i++){
         type = Integer.parseInt(((Element)nl.item(i)).getAttribute("type"));
         label[type] = ((Element)nl.item(i)).getAttribute("label");
         aspec[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("aspec"));
         crd[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("crd"));
         val[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("val"));
         pilp[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("pilp"));
         mltb[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("mltb"));
         arom[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("arom"));
         lin[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("lin"));
         sbmb[type] = Integer.parseInt(((Element) nl.item(i)).getAttribute("sbmb"));
         
      }
   }
}
