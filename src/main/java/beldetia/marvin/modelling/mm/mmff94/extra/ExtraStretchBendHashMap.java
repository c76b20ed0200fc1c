/*
 * Holds stretch-bend parameters read from XML, looked up by the periodic-table rows of an angle's
 * three atoms, with a fixed default when no entry exists.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.StretchBendParameters;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.Molecule;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraStretchBendHashMap extends FFProviderHM {

    /**
     * Each stretch-bend-extension element becomes a parameter set keyed by its i, j and k
     * attributes joined with spaces; a non-numeric attribute makes parsing throw.
     */
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("stretch-bend-extension");
        for (int i = 0; i < nl.getLength(); i++) {
            StretchBendParameters extrasbp = new StretchBendParameters();
            extrasbp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            extrasbp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            extrasbp.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
            extrasbp.setKbaIJK(Double.parseDouble(((Element) nl.item(i)).getAttribute("kbaIJK")));
            extrasbp.setKbaKJI(Double.parseDouble(((Element) nl.item(i)).getAttribute("kbaKJI")));
            String key = extrasbp.getI() + " " + extrasbp.getJ() + " " + extrasbp.getK();
            addParams(key, extrasbp);
        }
    }


    /**
     * The lookup key is built from rows, so imported entries only match when their i, j and k
     * attributes hold row numbers.
     */
    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        Molecule m = mol.getMolecule();
        int[] rows = new int[3];
        for (int i = 0; i < atomIndeces.length; i++) {
            rows[i] = Tools.getRowInPeriodicTable(m.getAtom(atomIndeces[i]).getAtno());
        }
        // Puts the lower row first so both directions of an angle share one key, e.g. rows 3 2 1
        // become key "1 2 3". The caller's atomIndeces array is swapped in place to match.
        if (rows[0] > rows[2]) {
            int ii = rows[0];
            rows[0] = rows[2];
            rows[2] = ii;
            ii = atomIndeces[0];
            atomIndeces[0] = atomIndeces[2];
            atomIndeces[2] = ii;
        }
        String key = rows[0] + " " + rows[1] + " " + rows[2];
        FFComponentProvider extrasbp = getParams(key);
        // A missing entry flags the molecule as using dummy parameters and returns 0.25 for both
        // constants.
        if (extrasbp == null) {
            mol.setDummy();
            StretchBendParameters dummy = new StretchBendParameters();
            dummy.setKbaIJK(0.25);
            dummy.setKbaKJI(0.25);
            return dummy;
        }
        return extrasbp;
    }

}
