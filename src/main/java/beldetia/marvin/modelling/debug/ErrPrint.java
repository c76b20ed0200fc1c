/*
 * Provides static debug helpers that print molecules and numeric or string arrays. Molecule dumps
 * put a numbered header on standard error and the SDF text on standard output. The shared static
 * counter molID numbers each dump. Number formatting goes through int2Str, double2Str and nDigit,
 * which pad to a fixed width so columns line up.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Print debug information and molecule in either plain text or in SDF
 */
public class ErrPrint {
    /**
     * Shared by all molecule dumps and incremented before each header is printed, so the first
     * dump is [1].
     */
    static int molID = 0;
        
    public static void errPrint(Molecule m) {
        errPrint(null, m);
    }

    public static void errPrint(Molecule m, double[][] coordinates) {
        errPrint(null, m, coordinates);
    }
        
    public static void errPrint(String title, Molecule m) {
        errPrint(title, m, (double[][]) null);
    }

    /**
     * When coordinates are supplied, a cloned molecule receives them, leaving the caller's
     * molecule positions untouched.
     */
    public static void errPrint(String title, Molecule m, double[][] coordinates) {
        Molecule mol = null;
        molID++;
        if (title != null) {
            System.err.println(title + "[" + molID + "]");
        } else {
            System.err.println("[" + molID + "]");            
        }
        
        if (coordinates != null) {
            mol = m.cloneMolecule();
            setMolCoordinates(mol, coordinates);
        } else {
            mol = m;
        }
       
        // An export failure prints only the exception message, and nothing is written to standard
        // output.
        try {
                System.out.print(mol.exportToFormat("sdf"));
        } catch(Exception e) {
                System.err.println(e.getMessage());
        }
    }
        
        
    public static void setMolCoordinates(Molecule m, double[][] coord) {
        DPoint3 c = new DPoint3(); 
        // Row i sets the position of atom i, so coord needs no more rows than the molecule has
        // atoms, and each row needs at least three entries.
        for (int i = 0; i < coord.length; i++) {
            c.x = coord[i][0];
            c.y = coord[i][1];
            c.z = coord[i][2];
                
            m.getAtom(i).setLocation(c);
        }
    }
        
    /*****************************
     * Int
     * 
     */
    public static void errPrint(int[] list) {
       errPrint(null, list);
    }
        
    public static void errPrint(String title, int[] list) {
       if (title != null) {
           System.err.println(title);
       }
       // Values are padded to width 4 with no separator, so a wider value runs into its neighbour:
       // 12345 followed by 6 prints "12345   6".
       for (int i = 0; i < list.length; i++) {
           System.err.print(int2Str(4, list[i]));
       }
       System.err.println();
    }        
        
    /********************************
     * Double
     */
    public static void errPrint(double[] list) {
       errPrint(null, list);
    }
        
    public static void errPrint(String title, double[] list) {
       if (title != null) {
           System.err.println(title);
       }
       for (int i = 0; i < list.length; i++) {
           System.err.print(" " + double2Str(9, list[i]));
       }
       System.err.println();
    }

    /*********************************
     * Atom No. List
     * 
     */
        
    public static void errPrintAtomList(int[] list) {
       errPrintAtomList(null, list);
    }
        

    public static void errPrintAtomList(String title, int[] list) {
       if (title != null) {
           System.err.println(title);
       }
       for (int i = 0; i < list.length; i++) {
           // Adds 1 to each entry, turning zero-based atom indices into one-based atom numbers.
           System.err.print(int2Str(4, list[i]+1));
       }
       System.err.println();
    }        
        
    /*******************************
     * Convert number to string,
     * left-padded with spaces to at least
     * nChr characters
     */
    public static String int2Str(int nChr, int intVal) {
        // Left-pads with spaces to at least nChr characters; int2Str(4, 7) gives "   7", and
        // longer strings come back unchanged.
        String resStr = String.valueOf(intVal);
        while (resStr.length() < nChr) {
            resStr = " " + resStr;
        }
        return resStr;
    }

    public static String double2Str(int nChr, double doubleVal) {
        String resStr = String.valueOf(doubleVal);
        while (resStr.length() < nChr) {
            resStr = " " + resStr;
        }

        // The returned string comes from nDigit with nChr-4 decimals. For example, double2Str(9,
        // 3.14159265) rounds to 3.14159 and pads to "  3.14159".
        resStr = nDigit(doubleVal, nChr, nChr - 4);
        
        return resStr;        
    }

    
    public static void errPrint(String[] stringArray) {
        for (String s : stringArray) {
            System.err.print(s + " ");
        }
        System.err.println();
    }

    public static void errPrint(String title, String[] stringArray) {
        if (title != null) {
            System.err.println(title);
        }
        for (String s : stringArray) {
            System.err.print(s + " ");
        }
        System.err.println();
    }
    
    public static void errPrintAtomList(String title, BitSet bSet) {
        String bSetOut = StringConversionUtility.bitSetToString(bSet);
        System.err.println(title + ": " + bSetOut);
    }



   /**
    * Rounds to the given number of decimals by scaling with 10^digits (digits 0 gives a scale of
    * 1), rounding, and scaling back. It then left-pads to len. Double.toString does not add
    * trailing zeros, so 2.5 with digits 3 prints as "2.5" before padding.
    */
   public static String nDigit(double value, int len, int digits){
       int nDig = 1;
       for (int i = 0; i < digits; i++) {
          nDig *= 10;
       }
       double invnDig = 1 / (double) nDig;
       String nD = "";
       if (nDig > 0) {
           double d = Math.round(value * nDig);
           d /= (double) nDig;
           nD  = Double.toString(d);
       } else {
           int v = (int) Math.round(value);
           nD  = Integer.toString(v);
       }

       while (nD.length() < len) {
            nD = " " + nD;
       }
   
        
    return nD;
   }

}
