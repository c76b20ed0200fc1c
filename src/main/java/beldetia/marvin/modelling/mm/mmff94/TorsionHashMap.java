package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Container for torsion parameters. The parameters are sought by a hash key
 * containing the torsionType and the four atom types of the atoms. If no
 * parameter value is found for the key, it is tried to find desired values for
 * a keys comprising wildcard atom types.
 */
public class TorsionHashMap extends FFProviderHM {

    public FFComponentProvider getParams(int torsionType, int[] ai,
            MMFFMolecule mol) {

			// Linear angle check: if either angle (i,j,k) or (j,k,l) of the
			// torsion is a linear angle, no parameters are given for it
			MMFFComponent[] angleArray = mol.getMMFFCompArray(101);
			int angleCount = angleArray.length;
			int[][] anglesIdx = mol.getMMFFCompIndeces(101); // atom indices
																// of the angles
			
			for (int i = 0; i < 2; i++) { 
				for (int iAngle = 0; iAngle < angleCount; iAngle++) {
					int[] idx = anglesIdx[iAngle];
					// With i = 0 this checks angle (ai0, ai1, ai2), and with i = 1 it checks (ai1,
					// ai2, ai3). The centre atom must match, and the ends may appear in either
					// order.
					if (	ai[i + 1] == idx[1] && (
							((ai[i + 0] == idx[0]) && (ai[i + 2] == idx[2]))
							|| ((ai[i + 0] == idx[2]) && (ai[i + 2] == idx[0]))
						)) {
						// A linear angle yields no torsion term at all. Null is returned directly,
						// without trying the empirical fallback.
						if (angleArray[iAngle] instanceof LinearAngleComponent)
							return null;
					}
				}
			}
			
			// atom types of the torsion atoms
            int[] types = new int[ai.length];
            // The types go into a separate array, so the wildcarding below never alters ai.
            for (int i = 0; i < ai.length; i++) {
                types[i] = Tools.getAtomType(ai[i], mol);
            }
            // if we are lucky
            String key = "" + torsionType + " " + getKeyForTypes(types);
            if (getParams(key) != null)
                return getParams(key);

            // And we are not so lucky:
            // try half-wildcard:
            int tmp = types[0];
            // Type 0 acts as the wildcard. The lookup order is exact, then the first atom
            // wildcarded, then the last, then both.
            types[0] = 0;
            key = "" + torsionType + " " + getKeyForTypes(types);
            if (getParams(key) != null)
                return getParams(key);

            // it doesn't work... try the other half:
            types[0] = tmp;
            // types[0] was restored just above, so only the last atom is a wildcard in this key.
            types[3] = 0;
            key = "" + torsionType + " " + getKeyForTypes(types);
            if (getParams(key) != null)
                return getParams(key);
            else {
                // try a wholly wildcarded key:
                types[0] = 0;
                // types[3] is still 0, so both end atoms are wildcards here.
                key = "" + torsionType + " " + getKeyForTypes(types);
                if (getParams(key) != null)
                    return getParams(key);
            }
            // if there's still no luck, search for empirical parameters
            return extraComponentProviderHM.getParams(ai, mol);
    }

    /**
	 * Import from XML. Each torsion parameter set is stored with the hash key
	 * built from its torsion type and the four atom types.
	 */
		@Override
		public void xmlImport(XMLParser xml) {
			NodeList nl = xml.readParameters("torsion");
			int length = nl.getLength();
			for (int i = 0; i < length; i++) {
				TorsionParameters tp = new TorsionParameters();
				// getAttribute gives an empty string for a missing attribute, which makes parseInt
				// throw and stops the import.
				tp.setTt(Integer.parseInt(((Element) nl.item(i)).getAttribute("TT")));
				tp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
				tp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
				tp.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
				tp.setL(Integer.parseInt(((Element) nl.item(i)).getAttribute("l")));
				tp.setV1(Double.parseDouble(((Element) nl.item(i)).getAttribute("V1")));
				tp.setV2(Double.parseDouble(((Element) nl.item(i)).getAttribute("V2")));
				tp.setV3(Double.parseDouble(((Element) nl.item(i)).getAttribute("V3")));
				tp.setSource(((Element) nl.item(i)).getAttribute("source"));
				// The key is the torsion type followed by the four atom types, separated by
				// spaces. getParams prefixes the torsion type the same way, so both formats must
				// stay in step.
				String key = "" + tp.tt + " " + tp.getI() + " " + tp.getJ()
						+ " " + tp.getK() + " " + tp.getL();
				addParams(key, tp);
			}
		}
}
