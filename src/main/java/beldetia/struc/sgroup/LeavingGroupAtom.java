package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/** The atom that leaves a residue when its attachment point is bonded (H, OH, ...). */
public class LeavingGroupAtom extends MolAtom {
    private String alternativeName;

    /**
     * alternativeName may be null; AttachmentPoint passes it through unchanged.
     */
    public LeavingGroupAtom(int atno, String alternativeName) {
        super(atno);
        this.alternativeName = alternativeName;
    }

    public String getAlternativeName() { return alternativeName; }

    public void setAlternativeName(String n) { alternativeName = n; }
}
