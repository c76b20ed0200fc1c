/*
 * Writes a Gaussian input file and reads Gaussian output logs built from fixed text blocks. One
 * helper builds an input-orientation table for water-like O and H with a chosen H x-coordinate. A
 * fixed block gives the forces, and read() parses a log with the gout:g format and closes the
 * importer. The output tests check that the last geometry and last energy win, and that a log
 * without forces or without an SCF energy is refused.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class GaussianFormatsTest {

    /**
     * Separator line that opens and closes each table.
     */
    private static final String DASHES = " ---------------------------------------------------------------------\n";

    /**
     * An orientation table with oxygen at the origin and hydrogen on the x axis at hx.
     */
    private static String orientation(double hx) {
        return "                          Input orientation:\n" + DASHES
                + " Center     Atomic      Atomic             Coordinates (Angstroms)\n"
                + " Number     Number       Type             X           Y           Z\n" + DASHES
                + "      1          8           0        0.000000    0.000000    0.000000\n"
                + "      2          1           0        " + hx + "    0.000000    0.000000\n" + DASHES;
    }

    /**
     * Forces on both atoms, equal and opposite along x.
     */
    private static final String FORCES = " Center     Atomic                   Forces (Hartrees/Bohr)\n"
            + " Number     Number              X              Y              Z\n" + DASHES
            + "      1        8           -0.012345678    0.000000000    0.000000000\n"
            + "      2        1            0.012345678    0.000000000    0.000000000\n" + DASHES;

    private static Molecule read(String log) throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8)), "gout:g");
        Molecule m = mi.read();
        mi.close();
        return m;
    }

    @Test
    void gjfHasRouteChargeMultiplicityAndCoordinates() throws Exception {
        Molecule m = new Molecule();
        MolAtom o = new MolAtom(8, 0, 0, 0);
        o.setCharge(-1);
        o.setRadical(MolAtom.RAD1);
        MolAtom h = new MolAtom(1, 0.97, 0, 0);
        m.add(o);
        m.add(h);
        m.add(new MolBond(o, h, 1));
        m.setProperty("Gaussian_commandline", "%chk=tmp\n#p UHF/STO-3G Force");
        // The -1 limit keeps trailing empty strings, so l[8] exists for the final blank line.
        String[] l = MolExporter.exportToFormat(m, "gjf").split("\n", -1);
        // The command-line property is written first, one line each for the checkpoint and the
        // route.
        assertEquals("%chk=tmp", l[0]);
        assertEquals("#p UHF/STO-3G Force", l[1]);
        assertEquals("", l[2]);
        assertFalse(l[3].trim().isEmpty(), "title");
        assertEquals("", l[4]);
        // Charge -1, and multiplicity 2 from the single radical electron on oxygen.
        assertEquals("-1 2", l[5]);
        assertArrayEquals(new String[] {"O", "0.00000000", "0.00000000", "0.00000000"}, l[6].trim().split("\\s+"));
        assertArrayEquals(new String[] {"H", "0.97000000", "0.00000000", "0.00000000"}, l[7].trim().split("\\s+"));
        assertEquals("", l[8], "blank line ends the molecule");
    }

    @Test
    void goutGivesLastGeometryEnergyAndForces() throws Exception {
        // Two geometries with an energy after each; the second set, with H at 0.98, is the last
        // one, and the forces come after it.
        Molecule m = read(" Entering Gaussian System\n" + orientation(1.1)
                + " SCF Done:  E(RHF) =  -74.9000000000     A.U. after    8 cycles\n"
                + orientation(0.98) + " SCF Done:  E(RHF) =  -74.9659011152     A.U. after    6 cycles\n"
                + " -------------------------------------------------------------------\n" + FORCES
                + " Normal termination of Gaussian 09\n");
        assertEquals(2, m.getAtomCount());
        assertEquals(8, m.getAtom(0).getAtno());
        assertEquals(0.98, m.getAtom(1).getX(), 1e-9);
        assertEquals("-74.9659011152", m.getPropertyObject("Energy"));
        // One row per atom, x, y and z; row 1 is the hydrogen.
        double[][] f = (double[][]) m.getPropertyObject("Gaussian gradient");
        assertArrayEquals(new double[] {0.012345678, 0, 0}, f[1], 1e-12);
    }

    @Test
    void goutWithoutForcesOrEnergyIsRefused() {
        String scf = " SCF Done:  E(RHF) =  -74.9659011152     A.U. after    6 cycles\n";
        // Geometry and energy but no forces.
        assertThrows(MolFormatException.class, () -> read(orientation(0.98) + scf));
        // Geometry and forces but no SCF energy line.
        assertThrows(MolFormatException.class, () -> read(orientation(0.98) + FORCES));
    }
}
