/*
 * Reads molecules from the file named by the first argument in consecutive pairs and, for each
 * pair, computes the diversity of the second molecule against the first, printing the value with
 * start and end timestamps to standard error.
 */
package beldetia.marvin.modelling.struc;

import beldetia.common.util.DoubleVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Date;

public class Div2 {
    public Div2() {
    }

    public static void main(String[] args) {
        
    // With no argument the program exits without output.
    if(args.length<1) return;
    String input=args[0]; 
    
    MolImporter mi=null;
    try {
        mi=new MolImporter(input);
        Molecule mol=null;
        DoubleVector divV=new DoubleVector();
        int count=0;
        // molecules are read in pairs; each pair is compared
        while ((mol=mi.read())!=null) {
          count++;
          Molecule m1=mol;
          Molecule m2=mi.read();
          Molecule[] mols=new Molecule[]{m2};
          Date d=new Date();
          System.err.println("Date before start diversity: "+d.toLocaleString()+
          " for #"+count);
          // Only the first entry is used because the comparison set holds just one molecule.
          double[] div=Diversity.getDiversity(m1,mols);
          divV.add(div[0]);
          System.err.println("The deviation is: "+div[0]);
          System.err.println("Date after calculating diversity: "+
          (new Date()).toLocaleString()+" for #"+count);
        }

    } catch (MolFormatException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
    }
}
