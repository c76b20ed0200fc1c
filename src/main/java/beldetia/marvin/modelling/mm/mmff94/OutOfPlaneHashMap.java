/*
 * Parameter table for out-of-plane terms, keyed by four MMFF atom types joined with spaces;
 * entries come from the "out-of-plane" elements of the parameter XML.
 */
package beldetia.marvin.modelling.mm.mmff94;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OutOfPlaneHashMap extends FFProviderHM {


    /**
     * The central type j stays second and the three outer types are sorted ascending; e.g. i, j,
     * k, l = 37, 2, 1, 5 gives the key "1 2 5 37". Returns null when no entry matches. Stored keys
     * keep the file order, so an entry is found only if its i, k and l are in ascending order.
     */
    public FFComponentProvider getParams(int iType, int jType, int kType, int lType) {
        int[] types = {iType, kType, lType};
        Arrays.sort(types);

        if (getParams(types[0] + " " + jType + " " + types[1] + " " + types[2]) != null) {
            return getParams(types[0] + " " + jType + " " + types[1] + " " + types[2]);
        }

        return null;
    }

    /**
     * Atom index 1 is taken as the central atom.
     */
    @Override
    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        return getParams(Tools.getAtomType(atomIndeces[0], mol),
                Tools.getAtomType(atomIndeces[1], mol),
                Tools.getAtomType(atomIndeces[2], mol),
                Tools.getAtomType(atomIndeces[3], mol));
    }

    @Override
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("out-of-plane");

        for (int i = 0; i < nl.getLength(); ++i) {
            OutOfPlaneParameters oopp = new OutOfPlaneParameters();
            // A missing or non-numeric attribute makes parseInt or parseDouble throw
            // NumberFormatException.
            oopp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            oopp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            oopp.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
            oopp.setL(Integer.parseInt(((Element) nl.item(i)).getAttribute("l")));
            oopp.setKoop(Double.parseDouble(((Element) nl.item(i)).getAttribute("koop")));
            oopp.setSource(((Element) nl.item(i)).getAttribute("source"));

            String key = oopp.getI() + " " + oopp.getJ() + " " + oopp.getK() + " " + oopp.getL();
            addParams(key, oopp);
        }
    }
}
