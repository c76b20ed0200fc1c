package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Decides which atoms get a label and what it says: the element symbol with its implicit
 * hydrogens (on the side free of bonds), an alias, or a superatom's abbreviation. Carbon atoms
 * with bonds and R-group attachment points (drawn as wavy lines) stay unlabelled. Labels are
 * SimpleTeX sources ({@code NH_{2}}).
 */
public class AtomLabeller {

    /** Label visibility flag: the symbol label. */
    static final int SYMBOL_VISIBLE = 1;
    /** Label visibility flag: extra labels. */
    static final int EXTRA_VISIBLE = 2;

    private final MolPainterCommon common;
    private MoleculeGraph mol;

    public AtomLabeller(MolPainterCommon common) {
        this.common = common;
    }

    public void reset() {
        mol = null;
    }

    public void setMol(MoleculeGraph mol) {
        this.mol = mol;
    }

    /** {@link #SYMBOL_VISIBLE} and {@link #EXTRA_VISIBLE} flags of the atom. */
    public int getLabelVisibility(MolAtom atom) {
        int flags = 0;
        // R-group attachment points get no label at all, not even an extra one.
        if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
            return flags;
        }
        // A carbon is labelled only as a superatom, with an alias, or without bonds.
        if (atom instanceof SgroupAtom || hasAlias(atom) || atom.getAtno() != 6 || atom.getBondCount() == 0) {
            flags |= SYMBOL_VISIBLE;
        }
        String extra = atom.getExtraLabel();
        if (extra != null && !extra.isEmpty()) {
            flags |= EXTRA_VISIBLE;
        }
        return flags;
    }

    /** The label painted on the atom: empty for a hidden carbon. */
    public String getTheActuallyPaintedLabel(MolAtom atom, CTransform3D viewTransform) {
        if ((getLabelVisibility(atom) & SYMBOL_VISIBLE) == 0) {
            return "";
        }
        if (atom instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) atom;
            String name = calculateLabelPosition(atom, viewTransform) == LabelPosition.LEFT ? sa.getLeftName()
                    : sa.getRightName();
            // Falls back to the symbol when the name for that side is empty.
            return name != null && !name.isEmpty() ? name : sa.getSymbol();
        }
        if (hasAlias(atom)) {
            return atom.getAliasstr();
        }
        String h = getHydrogens(atom);
        if (h.isEmpty()) {
            return atom.getSymbol();
        }
        // Hydrogens go on the side free of bonds: an N with two hydrogens and bonds only to the
        // right gives "H_{2}N".
        return calculateLabelPosition(atom, viewTransform) == LabelPosition.LEFT ? h + atom.getSymbol()
                : atom.getSymbol() + h;
    }

    /** LEFT when the atom's bonds all go right (the label then grows to the left), else RIGHT; CENTER for aliases. */
    public LabelPosition calculateLabelPosition(MolAtom atom, CTransform3D viewTransform) {
        if (hasAlias(atom) && !(atom instanceof SgroupAtom)) {
            return LabelPosition.CENTER;
        }
        DPoint3 p = atom.getLocation();
        viewTransform.transform(p);
        boolean anyLeft = false;
        boolean anyRight = false;
        for (MolAtom l : atom.getLigands()) {
            DPoint3 q = l.getLocation();
            viewTransform.transform(q);
            // Ligands within 1e-3 in x count neither way; an atom with no ligands, or only ones
            // straight above or below, gets RIGHT.
            if (q.x < p.x - 1e-3) {
                anyLeft = true;
            } else if (q.x > p.x + 1e-3) {
                anyRight = true;
            }
        }
        return anyRight && !anyLeft ? LabelPosition.LEFT : LabelPosition.RIGHT;
    }

    /** The extra label of the atom, as a SimpleTeX source, or empty. */
    public String getExtraLabels(MolAtom atom, int atomIndex) {
        String extra = atom.getExtraLabel();
        // An extra label "a" gives "\{a}".
        return extra == null || extra.isEmpty() ? "" : "\\{" + extra + "}";
    }

    /** The atom's symbol, or its alias or abbreviation, without hydrogens. */
    public static String getAtomSymbol(MolAtom atom, boolean withAlias, CTransform3D viewTransform) {
        if (withAlias && hasAlias(atom)) {
            return atom.getAliasstr();
        }
        return atom.getSymbol();
    }

    private String getHydrogens(MolAtom atom) {
        int n = atom.getImplicitHcount();
        String mode = common.getImplicitH();
        boolean hetero = atom.getAtno() != 6 && atom.getAtno() != 1;
        // "all" shows hydrogens on any atom; "hetero" on atoms other than C and H; "heteroterm"
        // also on atoms with at most one bond. In every mode atoms without bonds show them. No
        // hydrogens means nothing is shown.
        boolean show = n > 0 && ("all".equals(mode) || (("hetero".equals(mode) || "heteroterm".equals(mode)) && hetero)
                || ("heteroterm".equals(mode) && atom.getBondCount() <= 1) || atom.getBondCount() == 0);
        if (!show) {
            return "";
        }
        // One hydrogen gives "H", three give "H_{3}".
        return n == 1 ? "H" : "H_{" + n + "}";
    }

    private static boolean hasAlias(MolAtom atom) {
        String alias = atom.getAliasstr();
        return alias != null && !alias.isEmpty();
    }

    /**
     * The subscript of an amino acid superatom's brackets: its one-letter code in amino acid
     * (sequence) mode, where the atom shows it, else the name itself.
     */
    public static String fixPeptideSymbol(String subscript, MolAtom superAtom, MolPainterCommon common) {
        // An empty or missing alias keeps the given subscript.
        return common.isAminoAcidModeOn() && superAtom != null && superAtom.getAliasstr() != null
                && !superAtom.getAliasstr().isEmpty() ? superAtom.getAliasstr() : subscript;
    }
}
