/*
 * Reads MRV XML into molecules and reactions, one record at a time. initMolImport parses the whole
 * stream and lists the records. createMol peeks at the next record to choose between a reaction
 * and a plain molecule, and readMol fills that object and advances the shared cursor next. Atoms,
 * bonds, atom stereo and S-group membership are read here; properties, S-group details, the
 * reaction arrow and graphics go through MrvModel. After each readMol, getDocument returns a new
 * document wrapping the structure just read.
 */
package beldetia.marvin.io.formats.mrv;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * MRV reader: each {@code <MDocument>} (or top-level {@code <molecule>}/{@code <reaction>})
 * of the {@code <cml>} root is one record, read with its graphics into a document.
 */
public class MrvImport extends MolImportModule {

    /**
     * Filled once per initMolImport; next indexes the record that createMol and readMol handle
     * next.
     */
    private final List<Element> records = new ArrayList<>();
    private int next;
    /**
     * Replaced by each successful readMol and null before the first one.
     */
    private MDocument document;

    /**
     * The whole stream is parsed into a DOM up front, so every record of a stream is split out
     * before the first one is read.
     */
    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE declaration fails to parse here and is reported below as a
            // MolFormatException.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(is).getDocumentElement();
        } catch (Exception e) {
            // Any parser or configuration error, including malformed XML, surfaces as a
            // MolFormatException carrying the parser's message.
            throw new MolFormatException("Invalid MRV: " + e.getMessage(), e);
        }
        // Resetting the list and cursor lets a second initMolImport on the same object start over
        // instead of appending to earlier records.
        records.clear();
        next = 0;
        // A root other than cml, such as a bare molecule element, is the single record of the
        // stream.
        if (!root.getTagName().equals("cml")) {
            records.add(root);
            return;
        }
        // Every child element of cml becomes a record, even one holding no structure; readMol
        // throws for such a record when it is reached.
        for (Element e : children(root, null)) {
            records.add(e);
        }
    }

    @Override
    public boolean hasMoreRecords(MolInputStream is) {
        return next < records.size();
    }

    @Override
    public Molecule createMol() {
        // Looks at the next record without advancing the cursor, so createMol must be called
        // before the readMol that fills its result; past the end it returns a plain Molecule.
        Element r = next < records.size() ? struct(records.get(next)) : null;
        return r != null && r.getTagName().equals("reaction") ? new RxnMolecule() : new Molecule();
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        if (next >= records.size()) {
            return false;
        }
        // The cursor advances before parsing, so a record that fails is not retried by the next
        // call.
        Element rec = records.get(next++);
        Element s = struct(rec);
        if (s == null) {
            throw new MolFormatException("No molecule in MRV record <" + rec.getTagName() + ">");
        }
        try {
            // A reaction record needs the RxnMolecule that createMol returns for it; a plain
            // Molecule passed in is rejected.
            if (s.getTagName().equals("reaction")) {
                if (!(m instanceof RxnMolecule)) {
                    throw new MolFormatException("A reaction cannot be read into a molecule");
                }
                // Index k pairs each list tag with the component type at the same position of
                // MrvModel.COMPONENTS, e.g. a molecule inside productList is added as a product;
                // several lists with one tag are all read in document order.
                String[] lists = {"reactantList", "agentList", "productList"};
                for (int k = 0; k < lists.length; k++) {
                    for (Element l : children(s, lists[k])) {
                        for (Element c : children(l, "molecule")) {
                            Molecule comp = new Molecule();
                            molecule(c, comp);
                            ((RxnMolecule) m).addComponent(comp, MrvModel.COMPONENTS[k]);
                        }
                    }
                }
                MrvModel.readArrow(s, (RxnMolecule) m);
            } else {
                molecule(s, m);
            }
            document = new MDocument(m);
            // Graphics are read only from an MDocument record; a bare molecule or reaction record
            // yields a document without them.
            if (rec.getTagName().equals("MDocument")) {
                MrvModel.readGraphics(rec, document);
            }
        } catch (RuntimeException e) {
            // Runtime failures such as a NumberFormatException from a bad number attribute or an
            // index error from too few points become MolFormatException.
            throw new MolFormatException("Invalid MRV: " + e, e);
        }
        return true;
    }

    @Override
    public MDocument getDocument() {
        return document;
    }

    /** The molecule or reaction element of a record. */
    private static Element struct(Element rec) {
        if (rec.getTagName().equals("molecule") || rec.getTagName().equals("reaction")) {
            return rec;
        }
        // Only direct MChemicalStruct children are searched, and the first molecule or reaction
        // element found is used.
        for (Element cs : children(rec, "MChemicalStruct")) {
            for (Element e : children(cs, null)) {
                if (e.getTagName().equals("molecule") || e.getTagName().equals("reaction")) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Collects only direct child elements, in document order, skipping text and comment nodes; a
     * null tag matches every element.
     */
    static List<Element> children(Element e, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static void molecule(Element e, Molecule m) throws MolFormatException {
        if (e.hasAttribute("title")) {
            m.setName(e.getAttribute("title"));
        }
        // An absent absStereo attribute reads as an empty string, so the flag becomes false.
        m.setAbsStereo("true".equals(e.getAttribute("absStereo")));
        Map<String, MolAtom> ids = new HashMap<>();
        // Ends as 3 if any atom has x3, otherwise 2 if any atom has x2, otherwise 0; e.g. one x3
        // atom followed by an x2 atom still gives 3.
        int dim = 0;
        List<int[]> atomStereo = new ArrayList<>(); // {atom index, parity, fixed H count or -1}
        for (Element arr : children(e, "atomArray")) {
            for (Element ae : children(arr, "atom")) {
                MolAtom a = new MolAtom(MrvModel.atomicNumber(ae.getAttribute("elementType")));
                if (ae.hasAttribute("x3")) {
                    a.setXYZ(d(ae, "x3"), d(ae, "y3"), d(ae, "z3"));
                    dim = 3;
                } else if (ae.hasAttribute("x2")) {
                    a.setXYZ(d(ae, "x2"), d(ae, "y2"), 0);
                    dim = Math.max(dim, 2);
                }
                a.setCharge(i(ae, "formalCharge"));
                a.setMassno(i(ae, "isotope"));
                a.setAtomMap(i(ae, "mrvMap"));
                a.setRadical(i(ae, "radical"));
                if (ae.hasAttribute("mrvAlias")) {
                    a.setAliasstr(ae.getAttribute("mrvAlias"));
                }
                m.add(a);
                // A repeated id maps to the later atom, so bonds referencing that id attach to it.
                ids.put(ae.getAttribute("id"), a);
                atomStereo.add(new int[] {m.getAtomCount() - 1, i(ae, "mrvParity"),
                        ae.hasAttribute("hydrogenCount") ? i(ae, "hydrogenCount") : -1});
            }
        }
        for (Element arr : children(e, "bondArray")) {
            for (Element be : children(arr, "bond")) {
                // Only the first two references are used; a missing or unknown one fails in
                // atom().
                String[] refs = be.getAttribute("atomRefs2").trim().split("\\s+");
                String order = be.getAttribute("order");
                MolBond b = new MolBond(atom(ids, refs[0]), atom(ids, refs[1]),
                        order.equals("A") ? 4 : Integer.parseInt(order));
                for (Element st : children(be, "bondStereo")) {
                    String s = st.getTextContent().trim();
                    String[] r4 = st.getAttribute("atomRefs4").trim().split("\\s+");
                    if (r4.length == 4 && (s.equals("C") || s.equals("T"))) { // 0D cis/trans to the reference atoms
                        // The reference atoms are ordered so that the first belongs to the bond's
                        // atom1: for bond a2-a3 with atomRefs4 a1 a2 a3 a4 they become a1, a4,
                        // while the same bond stored as a3-a2 gives a4, a1.
                        boolean fwd = atom(ids, r4[1]) == b.getAtom1();
                        b.setCTAtoms(atom(ids, fwd ? r4[0] : r4[3]), atom(ids, fwd ? r4[3] : r4[0]));
                        b.setFlags(s.equals("C") ? MolBond.CIS : MolBond.TRANS, MolBond.CTUMASK);
                        continue;
                    }
                    // W maps to UP and H to DOWN; any other text, including C or T without four
                    // references, becomes WAVY.
                    b.setFlags(s.equals("W") ? MolBond.UP : s.equals("H") ? MolBond.DOWN : MolBond.WAVY,
                            MolBond.STEREO1_MASK);
                }
                m.add(b);
            }
        }
        m.setDim(dim);
        // Parities and hydrogen counts are applied only after all bonds are added and the
        // dimension is set, so each is set on the finished graph.
        for (int[] p : atomStereo) {
            m.setParity(p[0], p[1]);
            m.getAtom(p[0]).setImplicitHcount(p[2]);
        }
        MrvModel.readProperties(e, m);
        List<SuperatomSgroup> contracted = new ArrayList<>();
        // Nested molecule elements are S-groups; an empty atomRefs splits into one empty string,
        // which is skipped.
        for (Element sg : children(e, "molecule")) {
            List<MolAtom> atoms = new ArrayList<>();
            for (String r : sg.getAttribute("atomRefs").trim().split("\\s+")) {
                if (!r.isEmpty()) {
                    atoms.add(atom(ids, r));
                }
            }
            Sgroup s = MrvModel.readSgroup(sg, m, atoms, ids);
            if ("true".equals(sg.getAttribute("contracted"))) {
                contracted.add((SuperatomSgroup) s);
            }
        }
        // Contraction waits until all S-groups exist, so each contracted group is collapsed on a
        // molecule that already holds every group.
        for (SuperatomSgroup s : contracted) {
            s.contract(0);
        }
    }

    /**
     * Turns an unknown reference into a MolFormatException rather than adding a null atom.
     */
    private static MolAtom atom(Map<String, MolAtom> ids, String id) throws MolFormatException {
        MolAtom a = ids.get(id);
        if (a == null) {
            throw new MolFormatException("Unknown atom reference " + id);
        }
        return a;
    }

    /**
     * A missing attribute reads as an empty string, which makes parseDouble throw
     * NumberFormatException.
     */
    private static double d(Element e, String name) {
        return Double.parseDouble(e.getAttribute(name));
    }

    /**
     * A missing or empty attribute yields 0, so absent charge, isotope, map, radical or parity
     * values read as zero.
     */
    private static int i(Element e, String name) {
        String s = e.getAttribute(name);
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }
}
