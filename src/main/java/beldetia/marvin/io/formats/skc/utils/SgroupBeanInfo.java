/*
 * Holds the working state for one Sgroup while it is converted: the Sgroup, a Segment, numbered
 * atom paths, a processed flag and the info objects of child Sgroups. Callers mark infos processed
 * and use isChildrenProcessed to tell when every child is done, while connectPathes merges paths
 * in place.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SgroupBeanInfo implements Serializable {

	private static final long serialVersionUID = 5776994285220996828L;
	
	
	/**
	 * setPathes stores this map without copying it, so connectPathes edits the caller's map; it
	 * stays null until setPathes is called.
	 */
	private Map<Integer, List<MolAtom>> pathes;
	private Sgroup sgroup;
	private Segment fragment;
	private boolean processed = false;
	/**
	 * Keyed by each child's Sgroup, so a second child with the same Sgroup replaces the first.
	 */
	private Map<Sgroup, SgroupBeanInfo> childrenSGroupInfos = new HashMap();

	
	public Map<Integer, List<MolAtom>> getPathes() {
		return pathes;
	}

	
	public void setPathes(Map<Integer, List<MolAtom>> pathes) {
		this.pathes = pathes;
	}

    
	public Sgroup getSgroup() {
		return sgroup;
	}

	
	public void setSgroup(Sgroup sgroup) {
		this.sgroup = sgroup;
	}

	
	public Segment getFragment() {
		return fragment;
	}

	
	public void setFragment(Segment fragment) {
		this.fragment = fragment;
	}


	
	public boolean isProcessed() {
		return processed;
	}


	
	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	/**
	 * True when there are no children, or when every child info is marked processed; the loop
	 * stops at the first unprocessed one.
	 */
	public boolean isChildrenProcessed() {
		boolean flag = true;
		if (!this.childrenSGroupInfos.isEmpty()) {
			for (Iterator iterator = this.childrenSGroupInfos.values().iterator(); iterator
					.hasNext();) {
				SgroupBeanInfo si = (SgroupBeanInfo) iterator.next();
				if (!si.isProcessed()) {
					flag = false;
					break;
				}
			}
		}
		return flag;
	}
	
	/**
	 * The child's Sgroup must be set before this call, since it becomes the map key.
	 */
	public void addChildSgroupInfo(SgroupBeanInfo sgroupInfo) {
		childrenSGroupInfos.put(sgroupInfo.getSgroup(), sgroupInfo);
	}
	
	public boolean hasChildSgroups() {
		return (childrenSGroupInfos.size() > 0 ? true : false);
	}
	
	/*
	 * Merges the atoms of the given pathes into a single path stored under newPathId
	 * and removes the merged pathes. Nothing is stored if none of the ids is present.
	 */
	public void connectPathes(Set<Integer> pathIdes, Integer newPathId) {
		// Example: pathes {1:[a],2:[b],3:[c]} with ids {1,3} and newPathId 5 gives
		// {2:[b],5:[a,c]}, with a and c in the set's iteration order. An existing path under
		// newPathId that is not among the ids is replaced.
		if (this.pathes!= null && !this.pathes.isEmpty()) {
		  List<MolAtom>newPath = new ArrayList<MolAtom>();
		  boolean flag = false;
		  for (Integer i : pathIdes) {
			if (this.pathes.keySet().contains(i)) {
				flag = true;
				newPath.addAll(pathes.get(i));
				pathes.remove(i);
			}
		}
	   if (flag) pathes.put(newPathId, newPath);
	  }
	}

}
