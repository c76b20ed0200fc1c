/*
 * Models a molecule fragment as a node in a tree. Each segment holds its atoms, bonds, Sgroups,
 * MolBondInfo wrappers, SgroupInfo entries and child segments, plus an id. Ids come from a
 * class-wide counter shared by all instances unless one is given explicitly. A segment can be
 * filled from a MoleculeGraph, which drops atoms with atomic number 138 and their bonds, or built
 * up through the add methods. getObjects gathers atoms, bonds, children and Sgroups into one mixed
 * list whenever it finds that list empty.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 片段模拟类：含有三个属性：一、分子图，二、子片段集合，三、id号
 */
public class Segment {

	/** 用于生成唯一的id号 **/
	private static int		globalUniqueId	= 0;

	/** 当前节点的id号 **/
	private int				segmentId		= 0;

	/** 子片段集合 **/
	private List<Segment>	parents			= null;
	/**
	 * addChildSegment, addMolBondx, addMolAtom and addSgroupInfo skip entries already present by
	 * equals. addAtom, addBond, addSgroup and addSegment append without that check.
	 */
	private List<Segment>	children		= new ArrayList<Segment>();
	private List<MolAtom>	molAtoms		= new ArrayList<MolAtom>();
	private List<MolBond>	molBonds		= new ArrayList<MolBond>();
	private List<Sgroup>	sgroups			= new ArrayList<Sgroup>();
	private List<MolBondInfo>	molBondxes		= new ArrayList<MolBondInfo>();
	private List<Object>	objects			= new ArrayList<Object>();
	private List<SgroupInfo>	sgroupInfoList	= new ArrayList<SgroupInfo>();

	/**
	 * 默认构造函数 给节点赋值一个获取自增id号
	 */
	public Segment() {
		// Ids start at 1 and rise by one per segment built this way. Segment(int) does not advance
		// the counter, so an explicit id can equal a generated one.
		segmentId = getNextUniqueId();
	}

	/**
	 * 重载构造函数 指定id号
	 * @param segmentId
	 */
	public Segment(int segmentId) {
		this.segmentId = segmentId;
	}

	/**
	 * 重载构造函数 指定分子图，跳过R基团连接点原子及其化学键
	 * @param mg 分子图
	 */
	public Segment(MoleculeGraph mg) {
		// 由于Atom row的标识的原子
		if (mg instanceof RgMolecule) {
			// For an RgMolecule only the root structure is taken, and its atoms with number 138
			// are not filtered.
			molAtoms.addAll(Arrays.asList(((RgMolecule) mg).getRoot().getAtomArray()));
			molBonds.addAll(Arrays.asList(((RgMolecule) mg).getRoot().getBondArray()));
		} else {
			MolAtom[] atoms = mg.getAtomArray();
			for (MolAtom atom : atoms) {
				if (!isRgroupAttachmentPoint(atom)) {
					molAtoms.add(atom);
				}
			}
			MolBond[] bonds = mg.getBondArray();
			for (MolBond bond : bonds) {
				// A bond is kept only when neither end has atomic number 138, matching the atoms
				// dropped above.
				if (!isRgroupAttachmentPoint(bond.getAtom1()) && !isRgroupAttachmentPoint(bond.getAtom2())) {
					molBonds.add(bond);
				}
			}
		}
	}

	/**
	 * 是否是虚拟原子
	 * @param atom
	 * @return
	 */
	private boolean isRgroupAttachmentPoint(MolAtom atom) {
		return atom.getAtno() == 138;
	}

	/**
	 * 向当前节点添加一个子节点
	 * @param child
	 */
	public void addChildSegment(Segment child) {
		// Children can be null after setChildren(null); this restores a list before adding.
		if (this.children == null) this.children = new ArrayList<Segment>();
		if (child != null && !this.children.contains(child)) this.children.add(child);
	}

	/*
	 * ==============================================================================================================
	 * getter和setter方法
	 * ==============================================================================================================
	 */
	public int getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}

	public List<Segment> getParents() {
		return parents;
	}

	public void setParents(List<Segment> parents) {
		this.parents = parents;
	}

	public List<Segment> getChildren() {
		return children;
	}

	public void setChildren(List<Segment> children) {
		this.children = children;
	}

	public List<MolAtom> getMolAtoms() {
		// Returns a copy, so adding to the result leaves the segment unchanged; use addMolAtom or
		// addAtom instead.
		return new ArrayList<MolAtom>(this.molAtoms);
	}

	public void setMolAtoms(List<MolAtom> molAtoms) {
		this.molAtoms = new ArrayList<MolAtom>(molAtoms);
	}

	public List<MolBondInfo> getMolBondxes() {
		return molBondxes;
	}

	public void setMolBondxes(List<MolBondInfo> molBondxes) {
		this.molBondxes = molBondxes;
	}

	public void addMolBondx(MolBondInfo molBondInfo) {
		if (molBondInfo != null && !this.molBondxes.contains(molBondInfo)) {
			this.molBondxes.add(molBondInfo);
		}
	}

	public void addMolAtom(MolAtom molAtom) {
		if (molAtom != null && !this.molAtoms.contains(molAtom)) {
			this.molAtoms.add(molAtom);
		}
	}

	/**
	 * 多线程并发
	 * 
	 * @return
	 */
	private int getNextUniqueId() {
		synchronized (Segment.class) {
			// Locked on the class because the counter is static and shared across instances. The
			// increment happens before the read, so the first id is 1.
			int newId = ++globalUniqueId;
			return newId;
		}
	}

	public List<SgroupInfo> getSgroupInfoList() {
		return sgroupInfoList;
	}

	public void addSgroupInfo(SgroupInfo sgroupInfo) {
		if (sgroupInfo != null && !this.sgroupInfoList.contains(sgroupInfo)) {
			this.sgroupInfoList.add(sgroupInfo);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(" ");
		sb.append("Segment ID( " + this.segmentId + " )");
		sb.append(", MolAtom  List ::" + this.getMolAtoms());
		sb.append(", MolBondx List ::" + this.getMolBondxes());
		sb.append(", Sgroup   List ::" + this.getSgroupInfoList());
		return sb.toString();
	}

	/**
	 * @return the molBonds
	 */
	public List<MolBond> getMolBonds() {
		return new ArrayList<MolBond>(molBonds);
	}

	/**
	 * @param molBonds
	 *            the molBonds to set
	 */
	public void setMolBonds(List<MolBond> molBonds) {
		this.molBonds = new ArrayList<MolBond>(molBonds);
	}

	public List<Object> getObjects() {
		// Filled only while empty. After the first fill, later additions of atoms, bonds, children
		// or Sgroups do not appear, and a list set through setObjects or grown by addChild is
		// returned as it is.
		if (objects == null || objects.isEmpty()) {
			objects.addAll(molAtoms);
			objects.addAll(molBonds);
			objects.addAll(children);
			objects.addAll(sgroups);
		}
		return objects;
	}

	public void setObjects(List<Object> objects) {
		this.objects = objects;
	}

	/**
	 * Adds to the mixed object list, not to the children list, so getChildren does not see it.
	 */
	public void addChild(Object o) {
		if (objects == null) objects = new ArrayList<Object>();
		objects.add(o);
	}

	public void addAtom(MolAtom molAtom) {
		molAtoms.add(molAtom);
	}

	public void addBond(MolBond molBond) {
		molBonds.add(molBond);
	}

	public List<Sgroup> getSgoups() {
		return sgroups;
	}

	public void setSgoups(List<Sgroup> sgoups) {
		this.sgroups = sgoups;
	}

	public void addSgroup(Sgroup sgroup) {
		sgroups.add(sgroup);
	}

	public void addSegment(Segment segment) {
		children.add(segment);
	}

}
