package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/** A structural repeating unit of a polymer (subscript "n" by default). */
public class RepeatingUnitSgroup extends Sgroup {
    public RepeatingUnitSgroup(Molecule parent) {
        super(parent, ST_SRU);
        // Default subscript; setSubscript can replace it later.
        setSubscript("n");
    }

    @Override
    protected Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> map) {
        RepeatingUnitSgroup s = new RepeatingUnitSgroup(null);
        copyTo(s, m, map);
        return s;
    }
}
