/*
 * Tests 3D cleaning through Cleaner.clean and through three command-line mains: CleanerCli,
 * ConformationOverlay and Div2. The tests write input files into a JUnit temporary directory and
 * run main. They then read back SD files, or the captured standard error in the case of Div2. The
 * checks cover added hydrogens, bond lengths, real 3D depth, preserved tetrahedral and double-bond
 * stereo, planarity, and stereo marks in exported SMILES. They also cover superposing rigidly
 * moved copies and the deviation printed for conformer pairs. cleanerCli reuses the same in.smi
 * and out.sdf names, so each call overwrites the previous files.
 */
package beldetia.marvin.modelling.cli;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.struc.ConformationOverlay;
import beldetia.marvin.modelling.struc.Div2;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class Clean3DProgramsTest {

    @TempDir
    Path dir;

    private List<Molecule> cleanerCli(String smiles, String err) throws Exception {
        Path in = Files.writeString(dir.resolve("in.smi"), smiles), out = dir.resolve("out.sdf");
        // Lines that fail to parse go to the file named by -err; the rest are cleaned into the SD
        // output.
        CleanerCli.main(new String[] {"-in", in.toString(), "-out", out.toString(), "-err", err});
        return read(out);
    }

    private static List<Molecule> read(Path sdf) throws Exception {
        List<Molecule> r = new ArrayList<>();
        try (MolImporter mi = new MolImporter(sdf.toString(), "sdf")) {
            // Reads records until MolImporter.read returns null, i.e. the end of the file.
            for (Molecule m; (m = mi.read()) != null; ) {
                r.add(m);
            }
        }
        return r;
    }

    @Test
    void cleanerCliWritesEachStructureIn3DWithHydrogens() throws Exception {
        List<Molecule> mols = cleanerCli("CCO\nc1ccccc1\n", dir.resolve("err.smi").toString());
        assertEquals(2, mols.size());
        // Hydrogens are added: ethanol has 3 heavy atoms plus 6 H, giving 9, and benzene has 6 + 6
        // = 12.
        assertEquals(9, mols.get(0).getAtomCount());
        assertEquals(12, mols.get(1).getAtomCount());
        for (Molecule m : mols) {
            assertEquals(3, m.getDim());
            for (MolBond b : m.getBondArray()) {
                double d = b.getAtom1().getLocation().distance(b.getAtom2().getLocation());
                // Every bond must lie below 1.55; bonds to hydrogen must be above 0.9 and all
                // others above 1.35, so benzene's aromatic bonds near 1.39 pass.
                assertTrue(d > (b.getAtom1().getAtno() == 1 || b.getAtom2().getAtno() == 1 ? 0.9 : 1.35) && d < 1.55, "" + d);
            }
        }
        double zSpread = 0;
        for (MolAtom a : mols.get(0).getAtomArray()) {
            zSpread = Math.max(zSpread, Math.abs(a.getZ() - mols.get(0).getAtom(0).getZ()));
        }
        // A flat result would keep every z equal to atom 0's z; a spread over 0.5 proves real
        // depth.
        assertTrue(zSpread > 0.5);
        assertEquals("", Files.readString(dir.resolve("err.smi")));
    }

    @Test
    void unparsableSmilesGoesToErrorOutputAndTheNextIsCleaned() throws Exception {
        Path err = dir.resolve("err.smi");
        // "C1CC(" leaves a ring and a branch open, so it is copied verbatim, newline included, to
        // the error file; CN is still cleaned, giving 2 heavy atoms + 5 H = 7.
        List<Molecule> mols = cleanerCli("C1CC(\nCN\n", err.toString());
        assertEquals("C1CC(\n", Files.readString(err));
        assertEquals(1, mols.size());
        assertEquals(7, mols.get(0).getAtomCount());
    }

    @Test
    void clean3DKeepsTheGivenStereoCentres() throws Exception {
        for (String smiles : new String[] {"C[C@H](N)C(=O)O", "C[C@@H](N)C(=O)O", "C[C@H]1CC[C@@H](O)CC1",
                "C[C@@]12CC[C@H](O)C[C@@H]1CC[C@@H]1[C@@H]2CC[C@]2(C)[C@@H](O)CC[C@@H]12"}) {
            Molecule m = MolImporter.importMol(smiles, "smiles");
            int[] parity = new int[m.getAtomCount()];
            for (int i = 0; i < parity.length; i++) {
                // Parities are taken before cleaning, and atoms with parity 0 carry no stereo and
                // are skipped below.
                parity[i] = m.getLocalParity(i);
            }
            Cleaner.clean(m, 3, null);
            assertEquals(3, m.getDim());
            for (int i = 0; i < parity.length; i++) {
                if (parity[i] != 0) {
                    assertEquals(parity[i], m.getLocalParity(i), smiles + " atom " + i);
                }
            }
        }
    }

    @Test
    void cleanerCliGivesAPlanarEthylene() throws Exception {
        Molecule m = cleanerCli("C=C\n", dir.resolve("err.smi").toString()).get(0);
        assertEquals(6, m.getAtomCount());
        // The test relies on atoms 2 and 3 being hydrogens bonded to carbon 0.
        MolAtom c = m.getAtom(0), h1 = m.getAtom(2), h2 = m.getAtom(3);
        double[] u = {h1.getX() - c.getX(), h1.getY() - c.getY(), h1.getZ() - c.getZ()};
        double[] v = {h2.getX() - c.getX(), h2.getY() - c.getY(), h2.getZ() - c.getZ()};
        double[] n = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
        double nn = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // The H-C-H angle is atan2(|u × v|, u · v), which stays accurate near 0 and 180 degrees;
        // it is expected at 117 ± 2 degrees.
        assertEquals(117, Math.toDegrees(Math.atan2(nn, u[0] * v[0] + u[1] * v[1] + u[2] * v[2])), 2);
        for (MolAtom a : m.getAtomArray()) {
            // Dot product with the normal n divided by |n| gives each atom's distance from the
            // plane through carbon 0, and it must stay within 0.02.
            double off = (a.getX() - c.getX()) * n[0] + (a.getY() - c.getY()) * n[1] + (a.getZ() - c.getZ()) * n[2];
            assertEquals(0, off / nn, 0.02);
        }
    }

    @Test
    void cleanerCliResultWritesStereoMarksOnlyWhereLigandsDiffer() throws Exception {
        List<Molecule> mols = cleanerCli("C=C\nC/C=C\\C\nN[C@@H](C)C(O)=O\nC[C@H]1CC[C@@H](C)CC1\nC[C@H]1CCCCC1\n",
                dir.resolve("err.smi").toString());
        // Per input: ethylene and methylcyclohexane get no marks, Z-2-butene gets two slashes,
        // alanine one centre, and the 1,4-dimethylcyclohexane two centres.
        int[] marks = {0, 2, 0, 0, 0}, centres = {0, 0, 1, 2, 0};
        for (int i = 0; i < marks.length; i++) {
            String smiles = MolExporter.exportToFormat(mols.get(i), "smiles");
            // Removing every character except / and \ and taking the length counts the bond marks.
            assertEquals(marks[i], smiles.replaceAll("[^/\\\\]", "").length(), smiles);
            // Splitting on runs of @ with limit -1 keeps trailing empty pieces, so "@@" counts
            // once and a centre at the end still counts.
            assertEquals(centres[i], smiles.split("@+", -1).length - 1, smiles);
        }
    }

    @Test
    void clean3DKeepsAZDoubleBond() throws Exception {
        Molecule m = MolImporter.importMol("C/C=C\\C", "smiles");
        Cleaner.clean(m, 3, null);
        // In the Z form the two methyl carbons sit about 3.0 apart; an E arrangement would put
        // them farther apart and fail the 0.2 tolerance.
        assertEquals(3.0, m.getAtom(0).getLocation().distance(m.getAtom(3).getLocation()), 0.2);
    }

    @Test
    void conformationOverlayMovesARotatedCopyOntoItsReference() throws Exception {
        Molecule ref = MolImporter.importMol("OCC(N)C(=O)O", "smiles");
        Cleaner.clean(ref, 3, null);
        Molecule rot = ref.clone();
        for (MolAtom a : rot.getAtomArray()) {
            // Rotation by 1.1 rad about the y axis plus a shift of (4, -2, 1) is rigid, so a
            // correct overlay can undo it exactly.
            double c = Math.cos(1.1), s = Math.sin(1.1);
            a.setXYZ(c * a.getX() - s * a.getZ() + 4, a.getY() - 2, s * a.getX() + c * a.getZ() + 1);
        }
        Path r = dir.resolve("ref.sdf"), t = dir.resolve("rot.sdf"), o = dir.resolve("out.sdf");
        Files.writeString(r, MolExporter.exportToFormat(ref, "sdf"));
        Files.writeString(t, MolExporter.exportToFormat(rot, "sdf"));
        ConformationOverlay.main(new String[] {"-r", r.toString(), "-o", o.toString(), t.toString()});
        Molecule out = read(o).get(0);
        for (int i = 0; i < ref.getAtomCount(); i++) {
            // Atom order is kept, so each output atom must land within 1e-3 of the reference atom
            // with the same index.
            assertEquals(0, ref.getAtom(i).getLocation().distance(out.getAtom(i).getLocation()), 1e-3);
        }
    }

    @Test
    void conformationOverlayKeepsTheBestOfSeveralSelfMatches() throws Exception {
        // The three equivalent methyls of tert-butanol let the molecule match itself in several
        // ways; only the best fit puts every atom back on its own reference position.
        Molecule ref = MolImporter.importMol("CC(C)(C)O", "smiles");
        Cleaner.clean(ref, 3, null);
        Molecule rot = ref.clone();
        for (MolAtom a : rot.getAtomArray()) {
            double c = Math.cos(1.1), s = Math.sin(1.1);
            a.setXYZ(c * a.getX() - s * a.getZ() + 4, a.getY() - 2, s * a.getX() + c * a.getZ() + 1);
        }
        Path r = dir.resolve("ref.sdf"), t = dir.resolve("rot.sdf"), o = dir.resolve("out.sdf");
        Files.writeString(r, MolExporter.exportToFormat(ref, "sdf"));
        Files.writeString(t, MolExporter.exportToFormat(rot, "sdf"));
        ConformationOverlay.main(new String[] {"-r", r.toString(), "-o", o.toString(), t.toString()});
        Molecule out = read(o).get(0);
        for (int i = 0; i < ref.getAtomCount(); i++) {
            assertEquals(0, ref.getAtom(i).getLocation().distance(out.getAtom(i).getLocation()), 1e-3);
        }
    }

    @Test
    void div2PrintsTheDeviationOfEachPairOfConformers() throws Exception {
        Molecule ref = MolImporter.importMol("CCO", "smiles");
        Cleaner.clean(ref, 3, null);
        Molecule moved = ref.clone(), turned = ref.clone();
        for (MolAtom a : moved.getAtomArray()) {
            double c = Math.cos(0.7), s = Math.sin(0.7);
            // moved is ref rotated 0.7 rad about z and shifted, a rigid motion, so its deviation
            // from ref should be 0.
            a.setXYZ(c * a.getX() - s * a.getY() - 3, s * a.getX() + c * a.getY() + 2, a.getZ() + 5);
        }
        // The test takes the oxygen's ligand 1 as the hydroxy hydrogen.
        int o = 2, hydroxyH = ref.indexOf(ref.getAtom(o).getLigand(1));
        MolAtom c = turned.getAtom(1), hO = turned.getAtom(hydroxyH);
        double[] p = {c.getX(), c.getY(), c.getZ()}, h = {hO.getX() - p[0], hO.getY() - p[1], hO.getZ() - p[2]};
        double[] u = {turned.getAtom(o).getX() - p[0], turned.getAtom(o).getY() - p[1], turned.getAtom(o).getZ() - p[2]};
        // along is the projection coefficient of h onto the C-O vector u.
        double along = (u[0] * h[0] + u[1] * h[1] + u[2] * h[2]) / (u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
        // the hydroxy H turned by 180 degrees about the C-O bond: another conformer
        hO.setXYZ(p[0] + 2 * along * u[0] - h[0], p[1] + 2 * along * u[1] - h[1], p[2] + 2 * along * u[2] - h[2]);
        Path f = dir.resolve("pairs.sdf");
        Files.writeString(f, MolExporter.exportToFormat(ref, "sdf") + MolExporter.exportToFormat(moved, "sdf")
                + MolExporter.exportToFormat(ref, "sdf") + MolExporter.exportToFormat(turned, "sdf"));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Div2 prints to standard error, so the stream is swapped for a buffer and restored in
        // finally even if main throws.
        System.setErr(new PrintStream(log, true));
        try {
            Div2.main(new String[] {f.toString()});
        } finally {
            System.setErr(err);
        }
        List<Double> deviations = new ArrayList<>();
        for (String line : log.toString().split("\n")) {
            if (line.startsWith("The deviation is: ")) {
                // 18 is the length of the "The deviation is: " prefix.
                deviations.add(Double.parseDouble(line.substring(18)));
            }
        }
        assertEquals(2, deviations.size(), log.toString());
        assertEquals(0, deviations.get(0), 1e-3);
        // The pair with the turned hydrogen must show a real deviation of more than 0.2.
        assertTrue(deviations.get(1) > 0.2, log.toString());
    }
}
