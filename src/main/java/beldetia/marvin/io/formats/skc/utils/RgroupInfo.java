package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Rgroup Info
 */
public class RgroupInfo {

	private int				rgroupId	= 0;
	private Molecule		rmol		= null;
	private List<MolBondInfo>	molBondxes	= null;
	private String			thenRstr	= null;
	private String			restHstr	= null;
	private String			range		= null;

	/**
	 * Both containers are created here so the add methods work without a setter call first.
	 */
	public RgroupInfo() {
		rmol = new Molecule();
		molBondxes = new ArrayList<MolBondInfo>();
	}

	/**
	 * @return the rgroupId
	 */
	public int getRgroupId() {
		return rgroupId;
	}

	/**
	 * @param rgroupId
	 *            the rgroupId to set
	 */
	public void setRgroupId(int rgroupId) {
		this.rgroupId = rgroupId;
	}

	/**
	 * @return the rmol
	 */
	public Molecule getRmol() {
		return rmol;
	}

	/**
	 * @param rmol
	 *            the rmol to set
	 */
	public void setRmol(Molecule rmol) {
		// Later addMolAtom and addMolBond calls go into the given molecule. Passing null makes
		// them throw.
		this.rmol = rmol;
	}

	/**
	 * @return the molBondxes
	 */
	public List<MolBondInfo> getMolBondxes() {
		return molBondxes;
	}

	/**
	 * @param molBondxes
	 *            the molBondxes to set
	 */
	public void setMolBondxes(List<MolBondInfo> molBondxes) {
		// Later addMolBondx calls append to this list itself. A null list makes them throw.
		this.molBondxes = molBondxes;
	}

	/**
	 * @return the thenRstr
	 */
	public String getThenRstr() {
		return thenRstr;
	}

	/**
	 * @param thenRstr
	 *            the thenRstr to set
	 */
	public void setThenRstr(String thenRstr) {
		this.thenRstr = thenRstr;
	}

	/**
	 * @return the restHstr
	 */
	public String getRestHstr() {
		return restHstr;
	}

	/**
	 * @param restHstr
	 *            the restHstr to set
	 */
	public void setRestHstr(String restHstr) {
		this.restHstr = restHstr;
	}

	/**
	 * @return the range
	 */
	public String getRange() {
		return range;
	}

	/**
	 * @param range
	 *            the range to set
	 */
	public void setRange(String range) {
		this.range = range;
	}

	public void addMolAtom(MolAtom molAtom) {
		rmol.add(molAtom);
	}

	public void addMolBond(MolBond molBond) {
		rmol.add(molBond);
	}

	public void addMolBondx(MolBondInfo molBondInfo) {
		// No duplicate check is made here, unlike Segment.addMolBondx.
		molBondxes.add(molBondInfo);
	}

}
