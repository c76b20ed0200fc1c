/*
 * Stores angle-bending parameter sets read from "angle" XML elements, keyed by angle type followed
 * by three atom types. The current lookup tries the exact key first. It then tries a wildcard key
 * that has 0 for both outer atom types. Last, it falls back to the separate extra-parameter
 * provider. When the wildcard key matches, the extra provider's parameters are kept, but their
 * equilibrium angle is replaced by the wildcard entry's.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AngleHashMap
    extends FFProviderHM{

    @Deprecated
    public FFComponentProvider getParams(int at, int iType, int jType, int kType){
        // Entries are stored in one atom order only, so the reversed order k-j-i is tried as well;
        // the angle is the same read from either end.
        if(getParams(at+" "+iType+" "+jType+" "+kType) != null)
            return getParams(at+" "+iType+" "+jType+" "+kType);
        if(getParams(at+" "+kType+" "+jType+" "+iType) != null)
            return getParams(at+" "+kType+" "+jType+" "+iType);
        
        return null;
    }

    public FFComponentProvider getParams(int angleType, int[] atomIndeces, MMFFMolecule mol){

        String key =  angleType + " " + getKeyForIndeces(atomIndeces, mol);
        if(getParams(key) != null)
            return getParams(key);
        // fall back to the wildcard entry for the central atom type
        key = angleType + " 0 " + Tools.getAtomType(atomIndeces[1], mol) + " 0";
        if(getParams(key) != null){
            ExtraAngleParameters ret = 
                    (ExtraAngleParameters)extraComponentProviderHM.getParams(atomIndeces, mol);
            // The extra provider's object is returned with only its equilibrium angle overwritten
            // by the wildcard value.
            ret.setTheta0(getParams(key).getOptimalValues()[0]);
            return ret;
        }

        return extraComponentProviderHM.getParams(atomIndeces, mol);
    }

    
    @Override
    public void xmlImport(XMLParser xml){
        
        NodeList nl = xml.readParameters("angle");
        
        int length = nl.getLength();
        for(int i = 0; i < length; i++){
            AngleParameters ap = new AngleParameters();
            
            ap.setAt(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("AT")
                    ));
            ap.setI(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("i")
                    ));
            ap.setJ(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("j")
                    ));
            ap.setK(Integer.parseInt(
                    ((Element)nl.item(i)).getAttribute("k")
                    ));
            ap.setKa(Double.parseDouble(
                    ((Element)nl.item(i)).getAttribute("ka")
                    ));
            // Converts degrees to radians, e.g. 120 becomes 2.0944, so every stored equilibrium
            // angle is in radians.
            ap.setTheta0(Double.parseDouble(
                    ((Element)nl.item(i)).getAttribute("theta0"))*Math.PI/180
                    );
            ap.setSource(((Element)nl.item(i)).getAttribute("source"));
            ap.setSmiles(((Element)nl.item(i)).getAttribute("smiles"));
                
            // Only the i-j-k order is stored, with no reversed twin, which is why lookups try both
            // orders.
            String key = ap.getAt()+" "+ap.getI()+" "+ap.getJ()+" "+ap.getK();
            this.addParams(key, ap);
        }
    }
}
