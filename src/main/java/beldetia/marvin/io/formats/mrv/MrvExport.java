/*
 * Writes molecules and reactions in the MRV XML format. open returns the XML declaration and
 * <cml>, each convert returns one <MDocument>, and close returns </cml>. A reaction writes its
 * reactant, agent and product lists, each component as a molecule element; a plain molecule writes
 * one. Contracted superatom Sgroups are written expanded from a clone and marked with
 * contracted="true". Option P adds newlines and indentation.
 */
package beldetia.marvin.io.formats.mrv;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Locale;

/**
 * MRV writer: the toolkit's XML document format. A file holds one {@code <cml>}
 * with an {@code <MDocument>} per molecule or reaction. Option {@code P}: indented output.
 */
public class MrvExport extends MolExportModule {

    /**
     * Set only by option P; without it nl and ind return "", so the output has no line breaks.
     */
    private boolean pretty;

    @Override
    public Object open(String fmt) throws MolExportException {
        super.open(fmt);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl() + "<cml>" + nl();
    }

    @Override
    protected int parseOption(String opts, int i) {
        if (opts.charAt(i) == 'P') {
            pretty = true;
            return i + 1;
        }
        return i;
    }

    @Override
    public Object close() {
        return "</cml>" + nl();
    }

    private String nl() {
        return pretty ? "\n" : "";
    }

    /**
     * Two spaces per level: depth 3 gives six spaces.
     */
    private String ind(int depth) {
        return pretty ? "  ".repeat(depth) : "";
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        StringBuilder sb = new StringBuilder();
        sb.append(ind(1)).append("<MDocument>").append(nl());
        sb.append(ind(2)).append("<MChemicalStruct>").append(nl());
        // List names are matched by position to MrvModel.COMPONENTS. Ids take the form
        // m<list>.<index>, so the second product is "m3.2".
        if (mol instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) mol;
            sb.append(ind(3)).append("<reaction>").append(nl());
            String[] lists = {"reactantList", "agentList", "productList"};
            for (int k = 0; k < lists.length; k++) {
                sb.append(ind(4)).append('<').append(lists[k]).append('>').append(nl());
                for (int i = 0; i < r.getComponentCount(MrvModel.COMPONENTS[k]); i++) {
                    molecule(sb, r.getComponent(MrvModel.COMPONENTS[k], i), 5, "m" + (k + 1) + "." + (i + 1));
                }
                sb.append(ind(4)).append("</").append(lists[k]).append('>').append(nl());
            }
            MrvModel.writeArrow(sb, r, ind(4), nl());
            sb.append(ind(3)).append("</reaction>").append(nl());
        } else {
            molecule(sb, mol, 3, "m1");
        }
        sb.append(ind(2)).append("</MChemicalStruct>").append(nl());
        // Graphics go inside MDocument, after the chemical structure.
        MrvModel.writeGraphics(sb, mol, ind(2), nl());
        sb.append(ind(1)).append("</MDocument>").append(nl());
        return sb.toString();
    }

    private void molecule(StringBuilder sb, Molecule m, int d, String id) {
        // The flags are taken from the original molecule and indexed again for the clone's Sgroups
        // below, which relies on the clone keeping the same Sgroup order.
        boolean[] contracted = new boolean[m.getSgroupCount()];
        boolean expand = false;
        for (int i = 0; i < contracted.length; i++) {
            contracted[i] = m.getSgroup(i) instanceof SuperatomSgroup && ((SuperatomSgroup) m.getSgroup(i)).isContracted();
            expand |= contracted[i];
        }
        if (expand) { // written expanded, with the state
            // Expands a clone, leaving the caller's molecule contracted.
            m = m.cloneMolecule();
            m.expandSgroups();
        }
        sb.append(ind(d)).append("<molecule molID=\"").append(id).append('"');
        attr(sb, "title", m.getName());
        if (m.isAbsStereo()) {
            attr(sb, "absStereo", "true");
        }
        sb.append('>').append(nl());
        MrvModel.writeProperties(sb, m, ind(d + 1), nl());
        int dim = m.getDim();
        sb.append(ind(d + 1)).append("<atomArray>").append(nl());
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Atoms get the ids a1…an by position, and bond atomRefs2 refer to these ids.
            sb.append(ind(d + 2)).append("<atom id=\"a").append(i + 1).append('"');
            attr(sb, "elementType", a.getSymbol());
            // Coordinates follow the dimension: x3/y3/z3 for 3D, x2/y2 for 2D, and none for 0D.
            if (dim == 3) {
                attr(sb, "x3", num(a.getX()));
                attr(sb, "y3", num(a.getY()));
                attr(sb, "z3", num(a.getZ()));
            } else if (dim == 2) {
                attr(sb, "x2", num(a.getX()));
                attr(sb, "y2", num(a.getY()));
            }
            // intAttr leaves out zero values.
            intAttr(sb, "formalCharge", a.getCharge());
            intAttr(sb, "isotope", a.getMassno());
            intAttr(sb, "mrvMap", a.getAtomMap());
            intAttr(sb, "radical", a.getRadical());
            if (dim == 0) {
                intAttr(sb, "mrvParity", m.getLocalParity(i));
            }
            // The same test as MolData: a count is written only when it is fixed.
            if (new MolAtom(a).getImplicitHcount() == a.getImplicitHcount()) { // a fixed count
                attr(sb, "hydrogenCount", String.valueOf(a.getImplicitHcount()));
            }
            attr(sb, "mrvAlias", a.getAliasstr());
            sb.append("/>").append(nl());
        }
        sb.append(ind(d + 1)).append("</atomArray>").append(nl());
        sb.append(ind(d + 1)).append("<bondArray>").append(nl());
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            sb.append(ind(d + 2)).append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a")
                    .append(m.indexOf(b.getAtom1()) + 1).append(" a").append(m.indexOf(b.getAtom2()) + 1).append('"');
            // Bond type 4 is written as "A"; other types are written as their number.
            attr(sb, "order", b.getType() == 4 ? "A" : String.valueOf(b.getType()));
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            String stereo = st == MolBond.UP ? "W" : st == MolBond.DOWN ? "H" : st == MolBond.WAVY ? "wavy" : null;
            int ct = b.getStereo2Flags() & MolBond.CTUNSPEC;
            // A 0D double bond that is cis or trans and has both reference atoms writes atomRefs4
            // in the order reference 1, atom 1, atom 2, reference 4, with the value C or T.
            if (dim == 0 && b.getType() == MolBond.DOUBLE && (ct == MolBond.CIS || ct == MolBond.TRANS)
                    && b.getCTAtom1() != null && b.getCTAtom4() != null) { // 0D cis/trans, with its reference atoms
                sb.append("><bondStereo atomRefs4=\"a").append(m.indexOf(b.getCTAtom1()) + 1).append(" a")
                        .append(m.indexOf(b.getAtom1()) + 1).append(" a").append(m.indexOf(b.getAtom2()) + 1).append(" a")
                        .append(m.indexOf(b.getCTAtom4()) + 1).append("\">").append(ct == MolBond.CIS ? "C" : "T")
                        .append("</bondStereo></bond>").append(nl());
            } else if (stereo != null) {
                sb.append("><bondStereo>").append(stereo).append("</bondStereo></bond>").append(nl());
            } else {
                sb.append("/>").append(nl());
            }
        }
        sb.append(ind(d + 1)).append("</bondArray>").append(nl());
        // Each Sgroup becomes a nested molecule element whose attributes come from
        // MrvModel.writeSgroup.
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            sb.append(ind(d + 1)).append("<molecule");
            MrvModel.writeSgroup(sb, m, sg, i);
            if (contracted[i]) {
                attr(sb, "contracted", "true");
            }
            sb.append("/>").append(nl());
        }
        sb.append(ind(d)).append("</molecule>").append(nl());
    }

    /**
     * Null or empty values are omitted; the rest are XML-escaped.
     */
    static void attr(StringBuilder sb, String name, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static void intAttr(StringBuilder sb, String name, int value) {
        if (value != 0) {
            attr(sb, name, String.valueOf(value));
        }
    }

    /**
     * Four decimals in the ROOT locale, so the separator is always '.': 1.5 gives "1.5000".
     */
    static String num(double d) {
        return String.format(Locale.ROOT, "%.4f", d);
    }

    /**
     * '&' is replaced first so that the entities added afterwards are not escaped again. A newline
     * becomes &#10;, so multi-line values fit in one attribute.
     */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;");
    }
}
