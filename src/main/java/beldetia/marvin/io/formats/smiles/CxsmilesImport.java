/*
 * Reads the CXSMILES block that may follow a SMILES. SmilesImport.readMol passes the text after
 * the SMILES to readExtension before it builds the Graph. This class parses the |...| block into
 * the Graph's coords, labels, wedges, cisTrans and atom props, so they are present when the
 * molecule is filled. The text after the block is returned and becomes the name.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;

/**
 * CXSMILES reader: SMILES followed by an extension {@code |...|} holding
 * coordinates {@code (x,y,z;...)}, atom labels {@code $l1;l2;...$},
 * wedges {@code wU:atom.bond,...} / {@code wD:...}, cis/trans marks {@code c:}/{@code t:}
 * and atom properties {@code atomProp:atom.name.value:...}.
 * Other fields are skipped.
 */
public class CxsmilesImport extends SmilesImport {

    @Override
    protected String readExtension(Graph g, String rest) throws MolFormatException {
        // Text that does not start with '|' holds no extension and is returned whole as the name.
        if (!rest.startsWith("|")) {
            return rest;
        }
        // The extension runs to the next '|'; the trimmed text after it is what this method
        // returns.
        int end = rest.indexOf('|', 1);
        if (end < 0) {
            throw new MolFormatException("Unclosed CXSMILES extension: " + rest);
        }
        String ext = rest.substring(1, end);
        try {
            String field = "";
            int i = 0;
            // Each pass consumes one field or one separating comma. Any RuntimeException, from a
            // missing ')' or '$', a bad number, or an atom or bond index out of range, becomes a
            // MolFormatException.
            while (i < ext.length()) {
                char c = ext.charAt(i);
                if (c == ',') {
                    i++;
                } else if (c == '(') {
                    int e = ext.indexOf(')', i);
                    // Atoms are split by ';' with limit -1, so empty entries stay and keep their
                    // positions; missing or empty components become 0, e.g. "1.5,2," gives {1.5,
                    // 2, 0}.
                    String[] xyz = ext.substring(i + 1, e).split(";", -1);
                    for (String p : xyz) {
                        String[] v = p.split(",", -1);
                        g.coords.add(new double[] {num(v, 0), num(v, 1), num(v, 2)});
                    }
                    i = e + 1;
                } else if (c == '$') {
                    int e = ext.indexOf('$', i + 1);
                    String[] labels = ext.substring(i + 1, e).split(";", -1);
                    // Label k belongs to atom k; empty labels are skipped, so "$;R1$" labels only
                    // atom 1.
                    for (int k = 0; k < labels.length; k++) {
                        if (!labels[k].isEmpty()) {
                            g.labels.put(k, labels[k]);
                        }
                    }
                    i = e + 1;
                } else if (ext.startsWith("atomProp:", i)) {
                    int e = ext.indexOf(',', i);
                    e = e < 0 ? ext.length() : e;
                    // Entries of the form atom.name.value are separated by ':' and end at the next
                    // comma. The split limit of 3 keeps dots inside the value, so "0.mass.12.5"
                    // sets mass to "12.5" on atom 0.
                    for (String p : ext.substring(i + 9, e).split(":")) {
                        String[] f = p.split("\\.", 3);
                        g.atoms.get(Integer.parseInt(f[0])).props.put(f[1], f[2]);
                    }
                    i = e;
                } else {
                    int e = i;
                    while (e < ext.length() && ext.charAt(e) != ',') {
                        e++;
                    }
                    String tok = ext.substring(i, e);
                    int colon = tok.indexOf(':');
                    // A token starting with a letter names a new field. Any other token continues
                    // the last field, so "wU:0.1,2.3" yields the items 0.1 and 2.3, both under wU.
                    if (Character.isLetter(c)) {
                        field = colon < 0 ? tok : tok.substring(0, colon);
                        tok = colon < 0 ? "" : tok.substring(colon + 1);
                    }
                    if (!tok.isEmpty()) {
                        item(g, field, tok);
                    }
                    i = e;
                }
            }
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid CXSMILES extension: " + ext, e);
        }
        return rest.substring(end + 1).trim();
    }

    /**
     * Applies one field item; fields other than wU, wD, c and t are ignored.
     */
    private static void item(Graph g, String field, String tok) {
        if (field.equals("wU") || field.equals("wD")) {
            int dot = tok.indexOf('.');
            int atom = Integer.parseInt(tok.substring(0, dot));
            int bond = Integer.parseInt(tok.substring(dot + 1));
            int[] b = g.bonds.get(bond);
            // The bond is reordered so the named atom is its first end, the narrow end of the
            // wedge; wU stores 1 and wD stores 2.
            if (b[0] != atom) {
                b[1] = b[0];
                b[0] = atom;
            }
            g.wedges.put(bond, field.equals("wU") ? 1 : 2);
        } else if (field.equals("c") || field.equals("t")) {
            // c and t items name a double bond by index; c stores true and t stores false.
            g.cisTrans.put(Integer.parseInt(tok), field.equals("c"));
        }
    }

    /**
     * Returns component k of a split coordinate, or 0 when it is missing or empty.
     */
    private static double num(String[] v, int k) {
        return k < v.length && !v[k].isEmpty() ? Double.parseDouble(v[k]) : 0;
    }
}
