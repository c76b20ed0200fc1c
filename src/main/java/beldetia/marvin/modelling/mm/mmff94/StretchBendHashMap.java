/*
 * Holds the stretch-bend parameter records read from the "stretch-bend" XML elements, keyed by
 * "SBT i j k", and picks a provider for an atom triple. getParams first turns the three atom
 * indices into atom types. A central type of 0 or an outer type of 0 each yields a fresh default
 * record. Otherwise the table is searched, and a missed key falls back to the extra map given
 * through setExtraComponentProviderHM, as Parameters does once all imports are done.
 */
package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StretchBendHashMap extends FFProviderHM{

    
    public FFComponentProvider getParams(int stretchBendType, int[] atomIndeces, MMFFMolecule mol) {
        int[] atomTypes = new int[atomIndeces.length];
        for(int i=0;i<atomIndeces.length;i++)
            atomTypes[i] = Tools.getAtomType(atomIndeces[i], mol);

        // A central atom type of 0 yields both constants at 0.0. The record's sbt, i, j and k stay
        // at the int default of 0.
        if(atomTypes[1] == 0){
            //set all stretch-parameters to 0.0
            StretchBendParameters dummy = new StretchBendParameters();
            dummy.setKbaIJK(0.0);
            dummy.setKbaKJI(0.0);
            return dummy;
        }
        else if (atomTypes[0] == 0 || atomTypes[2] == 0){
            //use default 0.25 kBaijk and kBaIkj
            StretchBendParameters dummy = new StretchBendParameters();
            // This branch runs only when the central type is non-zero and an outer type is 0. Both
            // constants then take the default of 0.25.
            dummy.setKbaIJK(0.25);
            dummy.setKbaKJI(0.25);
            return dummy;
        } else {
            // The key is prefixed with the stretch-bend type, so the same atom triple can hold a
            // separate entry for each type.
            String key = stretchBendType+" "+getKeyForIndeces(atomIndeces,mol);
            if(getParams(key) != null){
                return getParams(key);
            } else {
                //try extra stretch-bend list
                return extraComponentProviderHM.getParams(atomIndeces,mol);
            }
        }
    }

    /* (non-Javadoc)
         * @see beldetia.marvin.modelling.mm.mmff94.FFProviderHM#xmlImport(beldetia.marvin.modelling.mm.mmff94.XMLParser)
         */
        @Override
        public void xmlImport(XMLParser xml){
            // getAttribute returns an empty string for a missing attribute, so the parseInt and
            // parseDouble calls below throw NumberFormatException on an incomplete element.
            NodeList nl = xml.readParameters("stretch-bend");
            for(int i=0;i<nl.getLength();i++){
                StretchBendParameters sbp = new StretchBendParameters();
                sbp.setSbt(Integer.parseInt(
                        ((Element)nl.item(i)).getAttribute("SBT")));
                sbp.setI(Integer.parseInt(
                        ((Element)nl.item(i)).getAttribute("i")));
                sbp.setJ(Integer.parseInt(
                        ((Element)nl.item(i)).getAttribute("j")));
                sbp.setK(Integer.parseInt(
                        ((Element)nl.item(i)).getAttribute("k")));
                sbp.setKbaIJK(Double.parseDouble(
                        ((Element)nl.item(i)).getAttribute("kbaIJK")));
                sbp.setKbaKJI(Double.parseDouble(
                        ((Element)nl.item(i)).getAttribute("kbaKJI")));
                sbp.setSource(((Element)nl.item(i)).getAttribute("source"));
                //Add parameters to hashMap
                String key = sbp.sbt+" "+sbp.getI()+" "+
                        sbp.getJ() + " " + sbp.getK();
                // For example, SBT 1 with types 1, 1 and 2 is stored under "1 1 1 2".
                addParams(key,sbp);
            }
        }
}
