/*
 * Converts a structure into CDK's model in two passes, then adds its stereo. toCdk first adds one
 * CDK atom per structure atom and then one bond per structure bond, so structure index i and
 * container index i name the same atom or bond. addStereo depends on that match, since it finds
 * CDK atoms and bonds by the structure's indices, so it must run after both passes. Every CDK
 * object comes from the one shared silent builder.
 */
package beldetia.calculations.clean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;

import beldetia.struc.BondPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

/**
 * A structure as a CDK atom container, atom for atom and bond for bond in the same order, with its tetrahedral
 * and double bond stereo. The calculations that hand their work to CDK (2D layout, CIP labels) go through it.
 */
public final class CdkConverter {

    /**
     * Each container, atom and bond in the conversion is made by this one builder.
     */
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CdkConverter() {
    }

    /** The structure's graph, charges, isotopes, hydrogens, coordinates and stereo in CDK's model. */
    public static IAtomContainer toCdk(MoleculeGraph mol) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        for (MolAtom a : mol.getAtomArray()) {
            int z = a.getAtno();
            // An atomic number outside 1 to the element count, such as 0, or any query atom
            // becomes a pseudo atom carrying the structure's own symbol.
            IAtom c = z >= 1 && z <= PeriodicSystem.getElementCount() && !a.isQuery()
                    ? BUILDER.newInstance(IAtom.class, PeriodicSystem.getSymbol(z))
                    : BUILDER.newInstance(org.openscience.cdk.interfaces.IPseudoAtom.class, a.getSymbol());
            c.setFormalCharge(a.getCharge());
            c.setImplicitHydrogenCount(a.getImplicitHcount());
            // A mass number of 0 or less means none was given, so CDK's mass number stays unset.
            if (a.getMassno() > 0) {
                c.setMassNumber(a.getMassno());
            }
            // A structure whose dimension is neither 2 nor 3 gets atoms without any coordinates.
            if (mol.getDim() == 3) {
                c.setPoint3d(new javax.vecmath.Point3d(a.getX(), a.getY(), a.getZ()));
            } else if (mol.getDim() == 2) {
                c.setPoint2d(new javax.vecmath.Point2d(a.getX(), a.getY()));
            }
            ac.addAtom(c);
        }
        for (MolBond b : mol.getBondArray()) {
            // The ends are found through indexOf, which works because the atoms were added in
            // getAtomArray order.
            IBond c = BUILDER.newInstance(IBond.class, ac.getAtom(mol.indexOf(b.getAtom1())),
                    ac.getAtom(mol.indexOf(b.getAtom2())));
            int t = b.getType();
            // An aromatic bond gets an unset order plus the aromatic flag. Any type other than
            // double, triple or aromatic becomes single.
            c.setOrder(t == MolBond.DOUBLE ? IBond.Order.DOUBLE : t == MolBond.TRIPLE ? IBond.Order.TRIPLE
                    : t == MolBond.AROM ? IBond.Order.UNSET : IBond.Order.SINGLE);
            c.setIsAromatic(t == MolBond.AROM);
            ac.addBond(c);
        }
        addStereo(mol, ac);
        return ac;
    }

    private static void addStereo(MoleculeGraph mol, IAtomContainer ac) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Only odd and even parities carry a handedness; every other value adds no tetrahedral
            // element.
            int p = mol.getLocalParity(i);
            if (p != StereoConstants.PARITY_ODD && p != StereoConstants.PARITY_EVEN) {
                continue;
            }
            MolAtom a = mol.getAtom(i);
            List<MolAtom> ligands = new ArrayList<>(List.of(a.getLigands()));
            // Sorting the ligands by index gives the neighbour order that the parity refers to.
            ligands.sort(Comparator.comparingInt(mol::indexOf));
            IAtom focus = ac.getAtom(i);
            IAtom[] l = new IAtom[4];
            // Slots left after the ligands are filled with the focus atom, which stands for the
            // implicit hydrogen. For example, ligands 2, 5 and 9 give {a2, a5, a9, focus}.
            for (int k = 0; k < 4; k++) {
                l[k] = k < ligands.size() ? ac.getAtom(mol.indexOf(ligands.get(k))) : focus;
            }
            // A tetrahedral element is added only for three or four ligands.
            if (ligands.size() >= 3 && ligands.size() <= 4) {
                // ligands in index order, an implicit hydrogen last: odd parity is clockwise seen from the first
                ac.addStereoElement(new TetrahedralChirality(focus, l, p == StereoConstants.PARITY_ODD
                        ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            }
        }
        for (MolBond b : mol.getBondArray()) {
            // Only cis and trans bonds get a double bond element; any other value is skipped.
            BondPropertyType.DoubleBondStereo s = mol.getEZStereo(b);
            if (s != BondPropertyType.DoubleBondStereo.CIS && s != BondPropertyType.DoubleBondStereo.TRANS) {
                continue;
            }
            // The double bond sits at the same index in the container as in the structure.
            IBond db = ac.getBond(mol.indexOf(b));
            // Each reference bond joins one end of the double bond to its cis/trans atom (CT atom
            // 1 at the first end, CT atom 4 at the second). TOGETHER means those two ligands lie
            // on one side.
            IBond b1 = ac.getBond(ac.getAtom(mol.indexOf(b.getAtom1())), ac.getAtom(mol.indexOf(b.getCTAtom1())));
            IBond b2 = ac.getBond(ac.getAtom(mol.indexOf(b.getAtom2())), ac.getAtom(mol.indexOf(b.getCTAtom4())));
            ac.addStereoElement(new DoubleBondStereochemistry(db, new IBond[] {b1, b2},
                    s == BondPropertyType.DoubleBondStereo.CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                            : IDoubleBondStereochemistry.Conformation.OPPOSITE));
        }
    }
}
