/*
 * Converts molecule objects to and from text: CXSMILES strings are parsed into a simplified
 * molecule, molecules are exported to any named format through export modules cached per thread,
 * and a display string is built that still succeeds when raw atom or bond property values stop the
 * export. Both the importer and the export-module map are thread-local, so each thread reuses its
 * own instances and no two threads share them. The display path writes to a clone only, so the
 * caller's molecule keeps its original property values.
 */
package beldetia.naming.n2s.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Formats {

    // Create a new molecule from a CXSMILES string. Wrapped as a MolFormatException.
    public static Molecule importCxSmiles(String cxsmiles) throws MolFormatException {
        // The importer is created once per thread on first use and then reused by every later call
        // on that thread.
        CxsmilesImport imp = cxsmilesImporter.get();
        Molecule res = imp.createMol();
        try {
            // Any IOException from parsing is rethrown as MolFormatException, so callers handle
            // only that one checked type.
            imp.readMol(cxsmiles, res);
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
        // The caller gets the molecule returned by getSimplifiedMolecule, not the instance the
        // importer filled.
        res = res.getSimplifiedMolecule();
        return res;
    }

    private static final ThreadLocal<CxsmilesImport> cxsmilesImporter =
                        new ThreadLocal<CxsmilesImport>() {
        protected CxsmilesImport initialValue() {
            return new CxsmilesImport();
        }
    };


    // Convert molecule to string of the given format. Trailing new-line removed.
    public static String export(Molecule m, String format) throws MolExportException {
        MolExportModule mod = getExportModule(format);
        Object converted = mod.convert(m);
        // The cast requires the module to produce a String, otherwise a ClassCastException is
        // thrown.
        String res = (String) converted;
        int len = res.length();
        // Only a single newline that is also the last character is stripped: "CCO\n" (length 4,
        // first newline at 3) becomes "CCO", while "a\nb\n" (first newline at 1) is returned
        // unchanged.
        if (len > 0 && res.indexOf('\n') == len - 1)
            res = res.substring(0, len - 1);
        return res;
    }

    private static MolExportModule getExportModule(String format) throws MolExportException {
        Map<String, MolExportModule> localExportModules = exportModules.get();
        MolExportModule res = localExportModules.get(format);
        // A format is created and opened once per thread, and later calls on the same thread reuse
        // the opened module from the map.
        if (res == null) {
            res = MFileFormatUtil.createExportModule(format);
            res.open(format);
            localExportModules.put(format, res);
        }
        return res;
    }

    private static final ThreadLocal<Map<String, MolExportModule>> exportModules =
                        new ThreadLocal<Map<String, MolExportModule>>() {
        protected Map<String, MolExportModule> initialValue() {
            return new HashMap<>();
        }
    };


    // convert molecule to CXSMILES ignoring formatting errors.
    public static String display(Molecule m) {
        try {
            // try exporting the molecule as it is
            return MolExporter.exportToFormat(m, "cxsmiles:r1");
        } catch (Exception e) {
            // if that fails, try again on a clone with every atom and bond property turned into a display string
            Molecule cloned = m.cloneMolecule();
            // Properties are rewritten on the clone so the molecule passed in is not modified.
            formatPropertiesForDisplay(cloned);
            try {
                return MolExporter.exportToFormat(cloned, "cxsmiles:r1");
            } catch (IOException e2) {
                // Only an IOException is turned into the "<failed>" marker here; any other
                // exception from the second export propagates.
                return "<failed> (" + e2.getMessage() + ")";
            }
        }
    }

    private static void formatPropertiesForDisplay(Molecule cloned) {
        for (MolAtom a : cloned.getAtomArray()) {
            formatPropertiesForDisplay(a);
        }
        for (MolBond b : cloned.getBondArray()) {
            formatPropertiesForDisplay(b);
        }
    }

    private static void formatPropertiesForDisplay(MolAtom a) {
        // Each entry's value is replaced in place through setValue while the property set is
        // iterated.
        for (Map.Entry<String, Object> prop : a.propertySet()) {
            formatPropertyForDisplay(prop);
        }
    }

    private static void formatPropertiesForDisplay(MolBond b) {
        for (Map.Entry<String, Object> prop : b.propertySet()) {
            formatPropertyForDisplay(prop);
        }
    }

    // store the property value as a human readable string
    private static void formatPropertyForDisplay(Map.Entry<String, Object> prop) {
        String key = prop.getKey();
        switch (key) {
            // display the geometry state of bonds as "b=E", "b=Z" etc
            case "stereo_bond":
                // The value is cast to int, so it must be an Integer; for example 64 is shown as
                // "b=E".
                prop.setValue(displayStereo("b=", (int) prop.getValue()));
                break;
            case "stereo_bond_candidate":
                prop.setValue(displayStereo("b?=", (int) prop.getValue()));
                break;

            // for other properties, display them as "key=value"
            default:
                // For example, key "charge" with value 1 becomes the string "charge=1".
                prop.setValue(key + "=" + prop.getValue().toString());
        }
    }

    private static Object displayStereo(String prefix, int stereo) {
        return prefix + displayStereo(stereo);
    }

    /**
     * Only 64 and 128 are mapped to letters, and any other value is shown as its decimal number,
     * e.g. 3 gives "3".
     */
    private static String displayStereo(int stereo) {
        switch (stereo) {
            case 64:
                return "E";
            case 128:
                return "Z";
            default:
                return Integer.toString(stereo);
        }
    }
}
