/*
 * Wraps a MolBond while SKC bond data is read, keeping the two atom indices and the SKC stereo,
 * topology, reaction-centre, type and colour values beside it. Instances come only from
 * createMolBond, whose placeholder bond joins two fresh atoms at the origin. Once all atoms are
 * known, getMolBondByMolAtoms looks up the two atoms by index, writes the collected SKC values
 * into the wrapped bond's flags and type, and clones it onto the real atoms; the result is cached.
 * The static helpers convert the other way, splitting a bond flag word into SKC stereo, topology
 * and reaction codes and mapping bond orders 0 and 8 onto each other.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * MolBond Info
 * 
 */
public class MolBondInfo extends MolBond {

	private static final long	serialVersionUID					= -2639220247814554297L;

	private static final int	DOUBLE_CIS_OR_TRANS_MASK			= 0xc0;
	private static final int	SINGLE_UP							= 0x01;
	private static final int	DOUBLE_CIS_OR_TRANS					= 0x03;
	private static final int	SINGLE_UP_OR_DOWN					= 0x04;
	private static final int	SINGLE_DOWN							= 0x06;
	private static final int	ORDER_8								= 0x08;

	private static final int	TOPOLOGY_RING						= 0x01;									// 是环
	private static final int	TOPOLOGY_CHAIN						= 0x02;									// 是链

	private static final int	REACTION_CHANGE						= 0x08;									// 改变
	/**
	 * 0xFFFF_FFFF is the int -1, so a reaction-centre value of -1 selects this case.
	 */
	private static final int	REACTION_NOT_CENTER					= 0xFFFF_FFFF;
	private static final int	REACTION_CENTER						= 0x01;									// 是反应中心
	private static final int	REACTION_MAKE_OR_BREAK				= 0x04;									// 生成或断裂
	private static final int	REACTION_MAKE_AND_CHANGE			= 12;									// 生成和改变

	private int					atom1Number							= -1;
	private int					atom2Number							= -1;
	private MolBond				molBond								= null;
	private double				thicknuess							= 0.00;
	private boolean				isBondCrossed						= false;
	private int					rxnCenter							= 0;
	private int					qtopo								= 0;
	private int					stereoType							= 0;
	/**
	 * Integer.MAX_VALUE marks a type that was never set; in that case populateBondPropertesData
	 * leaves the wrapped bond's type alone.
	 */
	private int					type								= Integer.MAX_VALUE;
	private boolean				stereoCare							= false;
	private Color				color								= null;
	private MolBond				molBondInMolecule					= null;
	/**
	 * Base thickness used by MPolylineInfo; a scaled thickness must exceed it to be applied.
	 */
	public static final double	MRV_BASE_THICKNESS					= 0.064;
	private boolean				stereoBoldBondFlag					= false;

	public void setStereoBoldBondFlag(boolean stereoBondFlag) {
		this.stereoBoldBondFlag = stereoBondFlag;
	}

	private MolBondInfo(MolBond molBond) {
		super(molBond);
		this.molBond = molBond;
	}

	/**
	 * Overrides MolBond.setType to record the value here only; it reaches the wrapped bond later,
	 * in populateBondPropertesData.
	 */
	@Override
	public void setType(int type) {
		this.type = type;
	}

	public void setRxnCenter(int rxnCenter) {
		this.rxnCenter = rxnCenter;
	}

	public void setQtopo(int qtopo) {
		this.qtopo = qtopo;
	}

	public void setStereoType(int stereoType) {
		this.stereoType = stereoType;
	}

	public void setStereoCare(boolean stereoCare) {
		this.stereoCare = stereoCare;
	}

	/**
	 * @return the atom1Number
	 */
	public int getAtom1Number() {
		return atom1Number;
	}

	/**
	 * @param atom1Number
	 *            the atom1Number to set
	 */
	public void setAtom1Number(int atom1Number) {
		this.atom1Number = atom1Number;
	}

	/**
	 * @return the atom2Number
	 */
	public int getAtom2Number() {
		return atom2Number;
	}

	/**
	 * @param atom2Number
	 *            the atom2Number to set
	 */
	public void setAtom2Number(int atom2Number) {
		this.atom2Number = atom2Number;
	}

	/**
	 * @return the molBond
	 */
	public MolBond getMolBond() {
		return molBond;
	}

	/**
	 * @param molBond
	 *            the molBond to set
	 */
	public void setMolBond(MolBond molBond) {
		this.molBond = molBond;
	}

	/**
	 * @return the color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * @return the thicknuess
	 */
	public double getThicknuess() {
		return thicknuess;
	}

	/**
	 * @param thicknuess
	 *            the thicknuess to set
	 */
	public void setThicknuess(double thicknuess) {
		this.thicknuess = thicknuess;
	}

	/**
	 * @return the isBondCrossed
	 */
	public boolean isBondCrossed() {
		return isBondCrossed;
	}

	/**
	 * @param isBondCrossed
	 *            the isBondCrossed to set
	 */
	public void setBondCrossed(boolean isBondCrossed) {
		this.isBondCrossed = isBondCrossed;
	}

	public MolBond getMolBondInMolecule() {
		return molBondInMolecule;
	}

	/**
	 * 根据原子容器和所储存的两个原子索引，获取当前化学键实体
	 * @param molAtoms
	 * @return
	 */
	public MolBond getMolBondByMolAtoms(List<MolAtom> molAtoms) {
		// The bond is built once and cached, so later calls return the same object even for a
		// different atom list. Atom numbers left at -1 make List.get throw.
		if (molBondInMolecule == null) {
			MolAtom ma1 = molAtoms.get(atom1Number);
			MolAtom ma2 = molAtoms.get(atom2Number);
			if (ma1 != null && ma2 != null) {
				// An unset type with single-up stereo and the bold flag set yields a new bond of
				// type (1 << 30) + 1 instead of a clone, and the SKC flags are not applied.
				boolean isBoldBond = (type == Integer.MAX_VALUE && stereoType == SINGLE_UP && stereoBoldBondFlag) ? true
						: false;
				if (isBoldBond) {
					molBondInMolecule = new MolBond(ma1, ma2, (1 << 30) + 1);
				} else {
					// Mutates the wrapped bond before cloning, so its updated flags and type carry
					// into the clone.
					populateBondPropertesData(molBond);//把SKC的化学键属性转化为Marvin的化学键属性
					molBondInMolecule = molBond.cloneBond(ma1, ma2);
				}
			}
		}
		return molBondInMolecule;
	}

	/**
	 * 把SKC的化学键属性转化为MOL的化学键属性
	 * @param molBond
	 */
	private void populateBondPropertesData(MolBond molBond) {
		// Flags
		if (stereoCare) {
			// With stereo care the flags are replaced by 512 outright. This discards the original
			// flags and the stereo, topology and reaction values.
			molBond.setFlags(512);
		} else {
			molBond.setFlags(getMolBondFlag(molBond.getFlags()));
		}

		// 键的类型
		if (type != Integer.MAX_VALUE) {
			molBond.setType(type == 8 ? 0 : type);
		}
	}

	/**
	 * 通过原来的flag和当前skc化学键类有关的属性（stereoType、qtopo、rxnCenter）获取flag
	 * @param orgFlag
	 * @return
	 */
	private int getMolBondFlag(int orgFlag) {
		// Bits are only ORed onto the original flags, never cleared. Example: SINGLE_DOWN,
		// TOPOLOGY_RING and REACTION_CENTER on flags 0 give 0x20 | 0x400 | 0x1000 = 0x1420.
		int flag = orgFlag;
		int stereo = stereoType;
		int topology = qtopo;
		int reactioncenter = rxnCenter;

		if (stereo == SINGLE_UP) {
			flag = flag | 0x10;
		}
		if (stereo == SINGLE_DOWN) {
			flag = flag | 0x20;
		}
		if (stereo == DOUBLE_CIS_OR_TRANS) {
			flag = flag | DOUBLE_CIS_OR_TRANS_MASK;
		}
		if (stereo == SINGLE_UP_OR_DOWN) {
			flag = flag | 0x20 | 0x10;
		}

		if (topology == TOPOLOGY_RING) {
			flag = flag | 0x0400;
		}
		if (topology == TOPOLOGY_CHAIN) {
			flag = flag | 0x0800;
		}

		if (reactioncenter == REACTION_CENTER) {
			flag = flag | 0x1000;
		}
		if (reactioncenter == REACTION_CHANGE) {
			flag = flag | 0x3000;
		}
		if (reactioncenter == REACTION_MAKE_AND_CHANGE) {
			flag = flag | 0x4000;
		}
		if (reactioncenter == REACTION_MAKE_OR_BREAK) {
			flag = flag | 0x2000;
		}
		if (reactioncenter == REACTION_NOT_CENTER) {
			flag = flag | 0x5000;
		}

		// An original flag word equal to 8 discards everything above and returns 0.
		if (orgFlag == ORDER_8) {
			flag = 0;
		}
		return flag;
	}

	public final static MolBondInfo createMolBond() {
		MolBond bond = new MolBond(new MolAtom(0.0D, 0.0D), new MolAtom(0.0D, 0.0D));
		MolBondInfo bondInfo = new MolBondInfo(bond);
		return bondInfo;
	}

	/** 转换成正确的保留几位位数字 */
	public static double round(double num, int digit) {
		// The US locale keeps '.' as the decimal mark so Double.valueOf can parse the text.
		// Grouping is off so no ',' appears. NumberFormat rounds half-even by default, so
		// round(0.0914, 2) gives 0.09.
		NumberFormat formate = NumberFormat.getNumberInstance(Locale.US);
		formate.setMaximumFractionDigits(digit);
		formate.setGroupingUsed(false);
		return Double.valueOf(formate.format(num));
	}

	/** 0是默认值，需要写到特殊处理 */
	/** 8是反应式中的默认值，单位 */
	public static int getMolBondType(int order) {
		// Inverse of getBondOrder: 8 becomes 0, and every other order passes through.
		return order == ORDER_8 ? 0 : order;
	}

	/**
	 * 把SKC的bond的flag转换为mol的键的stereo属性
	 * 
	 * @param flag
	 * @return
	 */
	public static int getBondStereo(int flag) {
		// Only the bits in 0xF0 matter. Example: 0x35 masks to 0x30 and gives SINGLE_UP_OR_DOWN
		// (4), the reverse of the 0x10 | 0x20 set by getMolBondFlag. An unmatched pattern such as
		// 0x40 gives 0.
		int stereoType = flag & 0xF0;
		int stereo = 0;
		if (stereoType == 0x30) {
			stereo = SINGLE_UP_OR_DOWN;
		}
		if (stereoType == 0x10) {
			stereo = SINGLE_UP;
		}
		if (stereoType == 0x20) {
			stereo = SINGLE_DOWN;
		}
		if (stereoType == DOUBLE_CIS_OR_TRANS_MASK) {
			stereo = DOUBLE_CIS_OR_TRANS;
		}
		return stereo;
	}

	/**
	 * 把SKC的bond.type转换为mol的键的bond.type的属性
	 * 
	 * @param type
	 * @return
	 */
	public static int getBondOrder(int type) {
		return type == 0 ? ORDER_8 : type;
	}

	/**
	 * 把SKC的bond.flag转换为mol的键的拓扑属性
	 * @param flag
	 * @return
	 */
	public static int getTopology(int flag) {
		int topology = 0;
		// When both bits are set, the chain test runs last and wins.
		if (0x0400 == (flag & 0x0400)) {
			topology = TOPOLOGY_RING;
		}
		if (0x0800 == (flag & 0x0800)) {
			topology = TOPOLOGY_CHAIN;
		}
		return topology;
	}

	/**
	 * 把SKC的bond.flag转换为mol的键的反应属性
	 * @param flag
	 * @return
	 */
	public static int getSkcBondReactionStatus(int flag) {
		// Example: 0x3045 masks to 0x3000 and gives REACTION_CHANGE (8). A pattern outside the
		// five listed, such as 0x6000, gives 0.
		int reactionStatus = flag & 0xF000;
		int reaction = 0;

		if (reactionStatus == 0x3000) {
			reaction = REACTION_CHANGE;
		}
		if (reactionStatus == 0x4000) {
			reaction = REACTION_MAKE_AND_CHANGE;
		}
		if (reactionStatus == 0x2000) {
			reaction = REACTION_MAKE_OR_BREAK;
		}
		if (reactionStatus == 0x5000) {
			reaction = REACTION_NOT_CENTER;
		}
		if (reactionStatus == 0x1000) {
			reaction = REACTION_CENTER;
		}
		return reaction;
	}

}
