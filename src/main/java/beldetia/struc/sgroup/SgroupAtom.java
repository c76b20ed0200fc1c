package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/** The atom that stands for a contracted superatom S-group; its symbol is the group's name. */
public class SgroupAtom extends MolAtom {
    /**
     * Package-private so SuperatomSgroup.copyTo can point a copied superatom at the copied group.
     */
    SuperatomSgroup sgroup;

    public SgroupAtom(SuperatomSgroup sgroup) {
        super(SGROUP);
        this.sgroup = sgroup;
    }

    /**
     * The copy still points at the same group until copyTo re-points it.
     */
    private SgroupAtom(SgroupAtom a) {
        super(a);
        sgroup = a.sgroup;
    }

    @Override
    public MolAtom cloneAtom() { return new SgroupAtom(this); }

    public SuperatomSgroup getSgroup() { return sgroup; }

    @Override
    public String getSymbol() { return sgroup.getSubscript() == null ? "" : sgroup.getSubscript(); }

    /** Name shown when the group is drawn leftwards (the name itself, or its reversed form for "CO2Et"-like names). */
    public String getLeftName() { return getSymbol(); }

    public String getRightName() { return getSymbol(); }

    @Override
    public int getImplicitHcount() { return 0; }
}
