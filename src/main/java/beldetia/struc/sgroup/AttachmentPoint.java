package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/** A numbered point where a superatom S-group bonds to the rest of the molecule, with an optional leaving group. */
public class AttachmentPoint {
    private final SuperatomSgroup sgroup;
    private final MolAtom atom;
    private final int order;
    private LeavingGroupAtom leavingGroupAtom;
    /**
     * Single until a leaving group is set with another bond type.
     */
    private int crossingBondType = BondType.SINGLE.getIntValue();

    /**
     * Package-private so that points are made within the sgroup package, where SuperatomSgroup
     * keeps their orders unique.
     */
    AttachmentPoint(SuperatomSgroup sgroup, MolAtom atom, int order) {
        this.sgroup = sgroup;
        this.atom = atom;
        this.order = order;
    }

    public MolAtom getAtom() { return atom; }

    public int getOrder() { return order; }

    /** The crossing bond using this attachment point, or null. */
    public MolBond getBond() { return sgroup.getCrossingBond(this); }

    /** Whether no bond uses the attachment point. */
    public boolean isEmpty() { return getBond() == null; }

    public boolean hasLeavingGroup() { return leavingGroupAtom != null; }

    public LeavingGroupAtom getLeavingGroupAtom() { return leavingGroupAtom; }

    public String getLeavingGroupAlternativeName() { return leavingGroupAtom == null ? null : leavingGroupAtom.getAlternativeName(); }

    /** Type code of the bond a leaving group is bonded with. */
    public int getCrossingBondType() { return crossingBondType; }

    void setLeavingGroup(int atno, String altName, BondType type) {
        // An atno of 0 or less removes the leaving group, and a null type resets the bond type to
        // single.
        leavingGroupAtom = atno <= 0 ? null : new LeavingGroupAtom(atno, altName);
        crossingBondType = type == null ? BondType.SINGLE.getIntValue() : type.getIntValue();
    }
}
