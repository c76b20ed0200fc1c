/*
 * Converts between the structure model and MRV XML for everything other than atoms and bonds:
 * property lists, S-groups, the reaction arrow and free graphics objects. The write methods append
 * to a caller's StringBuilder, using ind and nl as indentation and line break and escaping text
 * through MrvExport. The read methods take DOM elements found by MrvImport.children and fill a
 * Molecule, RxnMolecule or MDocument. Writer and reader share conventions: atom references as a
 * plus the 1-based atom index, point attributes x1 y1 z1 x2 and so on, and graphics tags equal to
 * the object's simple class name.
 */
package beldetia.marvin.io.formats.mrv;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The MRV parts beside atoms and bonds: properties, S-groups, reaction arrow and graphics objects.
 */
final class MrvModel {

    /** Reaction component types in the order reactantList, agentList, productList. */
    static final int[] COMPONENTS = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};

    private MrvModel() {
    }

    /**
     * Writes nothing when there are no keys, and skips any key whose value converts to null; each
     * entry becomes one line such as <property title="k"><scalar>v</scalar></property>.
     */
    static void writeProperties(StringBuilder sb, Molecule m, String ind, String nl) {
        List<String> keys = m.properties().getKeys();
        if (keys.isEmpty()) {
            return;
        }
        sb.append(ind).append("<propertyList>").append(nl);
        for (String k : keys) {
            String v = MPropHandler.convertToString(m.properties(), k);
            if (v != null) {
                sb.append(ind).append("  <property title=\"").append(MrvExport.escape(k)).append("\"><scalar>")
                        .append(MrvExport.escape(v)).append("</scalar></property>").append(nl);
            }
        }
        sb.append(ind).append("</propertyList>").append(nl);
    }

    /**
     * Each value is the whole text content of its property element, so every property comes back
     * as a string whatever type it had when written.
     */
    static void readProperties(Element e, Molecule m) {
        for (Element l : MrvImport.children(e, "propertyList")) {
            for (Element p : MrvImport.children(l, "property")) {
                m.setProperty(p.getAttribute("title"), p.getTextContent());
            }
        }
    }

    /**
     * Appends only attributes, so the caller writes the element name and closing; ids are 1-based,
     * the first group getting sg1.
     */
    static void writeSgroup(StringBuilder sb, Molecule m, Sgroup sg, int i) {
        sb.append(" id=\"sg").append(i + 1).append("\" role=\"").append(sg.getClass().getSimpleName()).append('"');
        MrvExport.attr(sb, "sgroupType", String.valueOf(sg.getType()));
        MrvExport.attr(sb, "title", sg.getSubscript());
        if (sg instanceof DataSgroup) {
            MrvExport.attr(sb, "fieldName", ((DataSgroup) sg).getFieldName());
            MrvExport.attr(sb, "fieldData", ((DataSgroup) sg).getData());
        }
        StringBuilder refs = new StringBuilder();
        for (MolAtom a : sg.getAtomArray()) {
            // References are built from 1-based atom indexes, e.g. atoms at indexes 0 and 2 give
            // a1 a3.
            refs.append(refs.length() > 0 ? " a" : "a").append(m.indexOf(a) + 1);
        }
        MrvExport.attr(sb, "atomRefs", refs.toString());
        if (sg instanceof SuperatomSgroup) {
            StringBuilder aps = new StringBuilder();
            for (AttachmentPoint ap : ((SuperatomSgroup) sg).getAttachmentPoints()) {
                // Each attachment point is written as atom reference, colon, order, e.g. a5:1.
                aps.append(aps.length() > 0 ? " a" : "a").append(m.indexOf(ap.getAtom()) + 1).append(':').append(ap.getOrder());
            }
            MrvExport.attr(sb, "attachmentPoints", aps.toString());
        }
    }

    static Sgroup readSgroup(Element e, Molecule m, List<MolAtom> atoms, Map<String, MolAtom> ids) {
        // An absent sgroupType is read as 0 and passes through the same switch as any other
        // number.
        int type = e.getAttribute("sgroupType").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("sgroupType"));
        Sgroup sg;
        switch (type) {
            case Sgroup.ST_SUPERATOM:
                SuperatomSgroup sup = new SuperatomSgroup(m);
                // Parses entries like a5:1 into the atom mapped from a5 and order 1; an empty
                // attribute splits into one empty string, which is skipped.
                for (String ap : e.getAttribute("attachmentPoints").trim().split("\\s+")) {
                    if (!ap.isEmpty()) {
                        String[] f = ap.split(":");
                        sup.addAttachmentPoint(ids.get(f[0]), Integer.parseInt(f[1]));
                    }
                }
                sg = sup;
                break;
            case Sgroup.ST_DATA:
                DataSgroup d = new DataSgroup(m);
                d.setFieldName(e.getAttribute("fieldName"));
                d.setData(e.getAttribute("fieldData"));
                sg = d;
                break;
            case Sgroup.ST_SRU:
                sg = new RepeatingUnitSgroup(m);
                break;
            case Sgroup.ST_MULTICENTER:
                sg = new MulticenterSgroup(m);
                break;
            default:
                sg = new Sgroup(m, type);
        }
        // Member atoms are added after the type-specific setup, in the order given by atomRefs.
        for (MolAtom a : atoms) {
            sg.addAtom(a);
        }
        if (e.hasAttribute("title")) {
            sg.setSubscript(e.getAttribute("title"));
        }
        return sg;
    }

    /**
     * Writes no element when the reaction has no arrow.
     */
    static void writeArrow(StringBuilder sb, RxnMolecule r, String ind, String nl) {
        MRArrow a = r.getReactionArrow();
        if (a != null) {
            sb.append(ind).append("<arrow type=\"").append(a.getType()).append('"');
            points(sb, a);
            sb.append("/>").append(nl);
        }
    }

    /**
     * Each arrow element needs at least two points; every arrow element found is set on the
     * reaction in turn.
     */
    static void readArrow(Element reaction, RxnMolecule r) {
        for (Element e : MrvImport.children(reaction, "arrow")) {
            DPoint3[] p = points(e);
            MRArrow a = new MRArrow(p[0], p[1]);
            a.setType(Integer.parseInt(e.getAttribute("type")));
            r.setReactionArrow(a);
        }
    }

    /** The graphics objects of the molecule's document (polylines, rectangles, text boxes, arrows). */
    static void writeGraphics(StringBuilder sb, Molecule m, String ind, String nl) {
        // A molecule without a document writes no graphics.
        MDocument d = m.getDocument();
        MRArrow rxnArrow = m instanceof RxnMolecule ? ((RxnMolecule) m).getReactionArrow() : null;
        for (MObject o : d == null ? List.<MObject>of() : d.getAllObjects()) {
            // Non-polyline objects are skipped, and so is the reaction arrow, which writeArrow
            // writes inside the reaction instead.
            if (!(o instanceof MPolyline) || o == rxnArrow) {
                continue;
            }
            MPolyline p = (MPolyline) o;
            // The simple class name is the tag, which is what readGraphics matches against.
            String tag = o.getClass().getSimpleName();
            sb.append(ind).append('<').append(tag);
            MrvExport.attr(sb, "arrowFlags", p.getArrowFlags(0) + " " + p.getArrowFlags(1));
            if (o instanceof MTextBox) {
                MrvExport.attr(sb, "text", ((MTextBox) o).getText());
            }
            points(sb, p);
            sb.append("/>").append(nl);
        }
    }

    /**
     * Only children carrying an x1 attribute are treated as graphics, so structure elements such
     * as MChemicalStruct are passed over.
     */
    static void readGraphics(Element doc, MDocument d) {
        for (Element e : MrvImport.children(doc, null)) {
            String tag = e.getTagName();
            if (!e.hasAttribute("x1")) {
                continue;
            }
            DPoint3[] p = points(e);
            MPolyline o;
            // A rectangle is built from its first and third points and needs at least three,
            // otherwise the index error becomes a MolFormatException in readMol.
            if (tag.equals("MRectangle")) {
                o = new MRectangle(p[0], p[2]);
            } else if (tag.equals("MRArrow")) {
                o = new MRArrow(p[0], p[1]);
            } else {
                // Any other tag, including an unknown one, becomes a plain polyline holding all
                // its points.
                o = tag.equals("MTextBox") ? new MTextBox() : new MPolyline();
                MPoint[] mp = new MPoint[p.length];
                for (int i = 0; i < p.length; i++) {
                    mp[i] = new MPoint(p[i]);
                }
                o.setPoints(mp);
                if (o instanceof MTextBox) {
                    ((MTextBox) o).setText(e.getAttribute("text"));
                }
            }
            // An absent attribute splits into one empty string, so the length check leaves the
            // arrow flags unchanged.
            String[] f = e.getAttribute("arrowFlags").trim().split("\\s+");
            if (f.length == 2) {
                o.setArrowFlags(0, Integer.parseInt(f[0]));
                o.setArrowFlags(1, Integer.parseInt(f[1]));
            }
            d.addObject(o);
        }
    }

    /** Points as attributes x1 y1 z1 x2 ... */
    private static void points(StringBuilder sb, MPolyline p) {
        // Point i is written with suffix i + 1, so the first point becomes x1 y1 z1.
        for (int i = 0; i < p.getPointCount(); i++) {
            DPoint3 q = p.getPoint(i).getLocation();
            MrvExport.attr(sb, "x" + (i + 1), MrvExport.num(q.x));
            MrvExport.attr(sb, "y" + (i + 1), MrvExport.num(q.y));
            MrvExport.attr(sb, "z" + (i + 1), MrvExport.num(q.z));
        }
    }

    private static DPoint3[] points(Element e) {
        int n = 0;
        // Counts consecutive x attributes only; with x1, x2 and x4 present just two points are
        // read.
        while (e.hasAttribute("x" + (n + 1))) {
            n++;
        }
        DPoint3[] p = new DPoint3[n];
        for (int i = 0; i < n; i++) {
            // A missing z reads as 0; a missing y fails to parse.
            String z = e.getAttribute("z" + (i + 1));
            p[i] = new DPoint3(Double.parseDouble(e.getAttribute("x" + (i + 1))),
                    Double.parseDouble(e.getAttribute("y" + (i + 1))), z.isEmpty() ? 0 : Double.parseDouble(z));
        }
        return p;
    }

    /** Atomic number of an MRV/MDL atom symbol, including the query symbols. */
    static int atomicNumber(String sym) {
        // Delegates to the MDL exporter's symbol table, so both formats map symbols alike.
        return beldetia.marvin.io.formats.mdl.MdlExport.atomicNumber(sym);
    }
}
