/*
 * Stores bond-stretching parameter sets read from "bond" XML elements, keyed by the two atom types
 * as "i j". The bond type is read and kept in each record but is not part of the key. Entries that
 * differ only in BT therefore share a key.
 */
package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BondHashMap
    extends FFProviderHM{

    @Deprecated
    public FFComponentProvider getParams(int iType, int jType){
        // Each pair is stored in one order only, so the reversed "j i" key is tried as a second
        // attempt.
        if(getParams(iType+" "+jType) != null)
            return getParams(iType+" "+jType);
        if(getParams(jType+" "+iType) != null)
            return getParams(jType+" "+iType);
            
        return null;
    }
    
    @Override
    public void xmlImport(XMLParser xml){
        NodeList nl = xml.readParameters("bond");
                    
        for(int i = 0; i < nl.getLength(); i++){

            BondParameters bp = new BondParameters();

            bp.setBt(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("BT")
                ));
            bp.setI(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("i")
                ));
            bp.setJ(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("j")
                ));
            bp.setKb(Double.parseDouble(
                    ((Element)nl.item(i)).getAttribute("kb")
                    ));
            bp.setR0(Double.parseDouble(
                    ((Element)nl.item(i)).getAttribute("r0")
                    ));
            bp.setSource(((Element)nl.item(i)).getAttribute("source"));
            bp.setSmiles(((Element)nl.item(i)).getAttribute("smiles"));

            // Example: atom types 1 and 6 give the key "1 6", whatever the BT value.
            String key = bp.getI() + " " + bp.getJ();
            this.addParams(key, bp);
        }
    }
    
    public double getOptimalValues(int[] atomIndeces, MMFFMolecule mol){
        throw new UnsupportedOperationException();
    }
}
