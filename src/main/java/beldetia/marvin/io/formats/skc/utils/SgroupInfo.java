/*
 * Extends Sgroup with fields gathered while reading an SKC Sgroup: type and subtype codes,
 * multiplier, repetition limit, connectivity, subscript, superatom text and a key-value carrier.
 * Atoms and bond infos are collected into lists whose add methods skip null and repeated entries,
 * and toSgroupInfoString prints the Sgroup followed by both lists.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SgroupInfo extends Sgroup {

	private static final long serialVersionUID = 1L;
	private boolean expandedFlag;
	private int sgroupType;
	private int subType;
	private int multiplier;
	private int maxRepetition;
	private String connectivity;
	private String subscript;
	/**
	 * Free-form properties keyed by name; putting an existing key replaces the old value, and a
	 * missing key reads as null.
	 */
	private Map<String,Object> carrierMap = new HashMap();
	/**
	 * Kept in insertion order, with no null and no entry twice as long as items go through the add
	 * methods; contains uses equals, so each add scans the whole list.
	 */
	private List<MolAtom> molAtoms = new ArrayList();
	private List<MolBondInfo>molBondInfoes = new ArrayList();
	private String superAtomSgroupText;
	
	private String sgroupTypeStr;
	
	/**
	 * The index is passed to the Sgroup constructor unchanged.
	 */
	public SgroupInfo(Molecule molecule, int index) {
		super(molecule, index);
	}

	public void addMolAtomToSgroup(MolAtom molAtom) {
		if ((molAtom != null ) && (!molAtoms.contains(molAtom))) {
			molAtoms.add(molAtom);
		}		
	}
	
	/**
	 * A null or empty list adds nothing; an atom repeated inside the given list is added once.
	 */
	public void addMolAtomsToSgroup(List<MolAtom> molAtomList) {
		if ( (molAtomList != null ) && (!molAtomList.isEmpty())) {
			for (MolAtom ma : molAtomList) {	
				if ((ma != null) && (!molAtoms.contains(ma))) {
					molAtoms.add(ma);
				}
			}
		}
	}

	public void addMolBondInfoToSgroupInfo(MolBondInfo molBondInfo) {
		if ((molBondInfo != null) && (!molBondInfoes.contains(molBondInfo))) {
		  molBondInfoes.add(molBondInfo);
		}		
	}

	/**
	 * Same rules as addMolAtomsToSgroup: null entries and bond infos already present are skipped.
	 */
	public void addMolBondInfoesToSgroupInfo(List<MolBondInfo> molBondInfoList) {
		if ((molBondInfoList != null) && (!molBondInfoList.isEmpty())) {
			
			for (MolBondInfo mb:molBondInfoList) {
				if ((mb != null) && !molBondInfoes.contains(mb)) {
					molBondInfoes.add(mb);
				}
			}
		}
	}

	
	public boolean isExpandedFlag() {
		return expandedFlag;
	}

	
	public void setExpandedFlag(boolean expandedFlag) {
		this.expandedFlag = expandedFlag;
	}


	
	public int getSubType() {
		return subType;
	}


	
	public void setSubType(int subType) {
		this.subType = subType;
	}


	
	public int getMultiplier() {
		return multiplier;
	}


	
	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}


	
	public int getMaxRepetition() {
		return maxRepetition;
	}


	
	public void setMaxRepetition(int maxRepetition) {
		this.maxRepetition = maxRepetition;
	}


	
	public String getSgroupConnectivity() {
		return connectivity;
	}


	
	public void setSgroupConnectivity(String connectivity) {
		this.connectivity = connectivity;
	}


	
	public String getSubscript() {
		return subscript;
	}


	
	public void setSubscript(String subscript) {
		this.subscript = subscript;
	}
	
    public Object getPropertyFromCarrier(String key) {
        return carrierMap.get(key);
    }
    
    public void addPropertyToCarrier(String key, Object value) {
    	carrierMap.put(key, value);
    }
    
    public void removePropertyFromCarrier(String key) {
    	carrierMap.remove(key);    	
    }

	
	/**
	 * Returns the live list, so additions made through it skip the null and duplicate checks.
	 */
	public List<MolAtom> getMolAtoms() {
		return molAtoms;
	}

	
	public List<MolBondInfo> getMolBondInfoes() {
		return molBondInfoes;
	}

	
	public void setSgroupType(int sgroupType) {
		this.sgroupType = sgroupType;		
	}


	
	public String getSuperAtomSgroupText() {
		return superAtomSgroupText;
	}


	
	public void setSuperAtomSgroupText(String superAtomSgroupText) {
		this.superAtomSgroupText = superAtomSgroupText;
	}

	
	public String getSgroupTypeStr() {
		return sgroupTypeStr;
	}

	
	public void setSgroupTypeStr(String sgroupTypeStr) {
		this.sgroupTypeStr = sgroupTypeStr;
	}

	public String toSgroupInfoString () {
		
		// Starts from the Sgroup's own text; each list is printed in its toString form.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\nMolAtom ::"+ molAtoms);
		sb.append("\n MolBondx ::" + molBondInfoes);		
		return sb.toString();
	}
	
}
