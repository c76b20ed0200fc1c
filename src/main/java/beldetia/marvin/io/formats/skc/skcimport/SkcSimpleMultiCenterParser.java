package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.SgroupType;
import beldetia.util.ConversionUtil;

import java.util.Map;

/**
 * The class is used to parse multicenter attachments making a connection
 * between each Skc atom of the formal multicenter and the multicenter object.
 */
public class SkcSimpleMultiCenterParser<A, B> {

	/** SGroup builder used to create the multicenter. */
	private final transient SgroupBuilder<A, B> builder;
	/** Multicenter index. */
	private final transient int number;
	/** Map of the Skc atoms and their corresponding A objects. */
	private final transient Map<Integer, A> atoms;
	/** Map of the Skc abbrevatoms and their corresponding A objects. */
	private final transient Map<Integer, A> abbrevs;
	/** SkcTreeNode with the multicenter informations. */
	private final transient SkcTreeNode node;
	/** Central atom of the invisible multicenter sgroup. */
	private transient A centralAtom;
	/** Molecule builder. */
	private final transient MoleculeBuilder<A, B> creator;

	/**
	 * Constructor of the SkcSimpleMultiCenterParser.
	 * 
	 * @param node
	 *            SkcTreeNode with the multicenter informations.
	 * @param creator
	 *            Molecule builder.
	 * @param number
	 *            Index of the multiCenter object.
	 * @param atoms
	 *            Map of the Skc atoms and their corresponding A objects.
	 * @param abbrevs
	 *            Map of the Skc abbrevatoms and their corresponding A objects.
	 */
	public SkcSimpleMultiCenterParser(SkcTreeNode node,
			MoleculeBuilder<A, B> creator, int number, Map<Integer, A> atoms,
			Map<Integer, A> abbrevs) {
		// The sgroup builder is created here even when parse later finds no members and never adds
		// it.
		this.builder = creator.createSgroupBuilder(SgroupType.MULTICENTER);
		this.number = number;
		this.atoms = atoms;
		this.abbrevs = abbrevs;
		this.node = node;
		this.creator = creator;
	}

	/**
	 * Parsing the multicenter object.
	 */
	public void parse() {
		// Nothing is built unless some child lists this index in 9013 and some child carries it in
		// 9012. An attachment point alone yields no sgroup and no bonds.
		if (this.checkExistingMulticenters()) {
			this.findMemberAtoms();
			// Members are added before the central atom is set. The central atom must exist before
			// findRelatedAtoms, which uses it as the first end of every bond.
			centralAtom = builder.setCentralAtom(null);
			this.findRelatedAtoms();
			builder.add();
		}
	}

	/**
	 * Checks if the multicenter actually has members which makes it a real
	 * multicenter and not just a multicenter attachment point.
	 * 
	 * @return If the multicenter has members.
	 */
	private boolean checkExistingMulticenters() {
		boolean related = false;
		boolean member = false;

		// checking the related atoms (property 9013: count byte, then indices)
		for (int i = 0; i < node.getChildCount(); i++) {
			if (node.getChild(i).hasProperty(9013)) {
				byte[] values = node.getChild(i).getProperty(9013);
				// The first byte is the count, followed by one byte per multicenter index, so one
				// atom may refer to several multicenters.
				int count = ConversionUtil.joinToInt(values, 0, 1);
				int def;
				for (int j = 1; j <= count; j++) {
					def = ConversionUtil.joinToInt(values, j, j + 1);
					if (def == this.number) {
						related = true;
						// This leaves only the inner loop. The outer loop keeps scanning, which
						// does not change the result.
						break;
					}
				}
			}
		}
		// checking the members (property 9012)
		for (int i = 0; i < node.getChildCount() && related; i++) {
			if (node.getChild(i).hasProperty(9012)) {
				byte[] values = node.getChild(i).getProperty(9012);
				// The whole 9012 value is a single index, so a child is a member of at most one
				// multicenter.
				int def = ConversionUtil.joinToInt(values);
				if (def == this.number) {
					member = true;
					break;
				}
			} else {
				member = false;
			}
		}
		return member & related;
	}

	/**
	 * There are atoms in the molecule which are connected with coordinate bonds
	 * to the central atom of the multicenter.
	 */
	private void findRelatedAtoms() {
		// Child position i is the key into atoms and abbrevs. A child missing from atoms is looked
		// up in abbrevs.
		for (int i = 0; i < node.getChildCount(); i++) {
			if (node.getChild(i).hasProperty(9013)) {
				byte[] values = node.getChild(i).getProperty(9013);
				int count = ConversionUtil.joinToInt(values, 0, 1);
				int def;
				// Each occurrence of this index in the list creates its own coordinate bond, so a
				// repeated index gives repeated bonds.
				for (int j = 1; j <= count; j++) {
					def = ConversionUtil.joinToInt(values, j, j + 1);
					BondBuilder<B> bondBuilder;
					if (def == this.number && atoms.get(i) == null) {
						bondBuilder = creator.createBondBuilder(centralAtom,
								abbrevs.get(i));
						bondBuilder.setType(BondType.COORDINATE);
						bondBuilder.add();
					} else if (def == this.number) {
						bondBuilder = creator.createBondBuilder(centralAtom,
								atoms.get(i));
						bondBuilder.setType(BondType.COORDINATE);
						bondBuilder.add();
					}
				}
			}
		}
	}

	/**
	 * Atoms connected to the multicenter using coordinate bonds are added to
	 * the sgroup.
	 */
	private void findMemberAtoms() {
		for (int i = 0; i < node.getChildCount(); i++) {
			if (node.getChild(i).hasProperty(9012)) {
				byte[] values = node.getChild(i).getProperty(9012);
				int def = ConversionUtil.joinToInt(values);
				if (def == this.number && atoms.get(i) == null) {
					builder.addAtom(abbrevs.get(i));
				} else if (def == this.number) {
					builder.addAtom(atoms.get(i));
				}
			}
		}

	}
}
