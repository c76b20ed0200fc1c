/*
 * Translates Sgroup settings between the structure model's integer codes and SKC codes: expanded
 * state, polymer subtype, connectivity and a one-byte group type. A static table, filled when the
 * class loads, maps model type numbers to three-letter names, and getSkcGroupType turns those
 * names into the SKC byte.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.Sgroup;

import java.util.HashMap;
import java.util.Map;

public class SgroupUtil {

	/**
	 * Model Sgroup type number to three-letter name; numbers not put here read as null.
	 */
	private static Map<Integer, String> sgroupTypeMap = new HashMap();

    static {
    	init();
    }
    
    private static void init() {
    	// The emptiness check keeps a repeated call from refilling the table.
    	if (sgroupTypeMap.isEmpty()) {
        	sgroupTypeMap.put(0, "SUP"); // standard abbreviation (replaces part of molecule)
        	sgroupTypeMap.put(1, "MUL"); // multiple group
        	sgroupTypeMap.put(10, "DAT");
        	sgroupTypeMap.put(11, "ANY");
        	sgroupTypeMap.put(5, "COP");
        	sgroupTypeMap.put(7, "MOD");
        	sgroupTypeMap.put(15, "GRA"); 
        	sgroupTypeMap.put(2, "SRU"); // repeating structural unit
        	sgroupTypeMap.put(6, "CRO"); // crossing point modification group for polymer modeling
        	sgroupTypeMap.put(9, "FOR"); // formula sgroup
        	sgroupTypeMap.put(13, "COM");
        	sgroupTypeMap.put(8, "MIX");
        	sgroupTypeMap.put(3, "MON");
        	sgroupTypeMap.put(4, "MER");
        	sgroupTypeMap.put(12, "GEN");
    	}
    }

   
	/**
	 * Expanded becomes 1 and collapsed 3; isSgroupExpanded reads both values back to the same
	 * flag.
	 */
	public static int getMrvExpandedState(boolean isExpanded) {
		int state = 0;
		if (isExpanded) {
			state = 1;
		} else {
			state = 3;
		}
		return state;
	}
	
	/**
	 * Only states 2 and 3 count as collapsed; any other state, including 0 and 1, counts as
	 * expanded.
	 */
	public static boolean isSgroupExpanded(Sgroup sgroup) {
		boolean expanded = true;
		if (sgroup.getXState() == 3) {
			expanded = false;
		} else if (sgroup.getXState() == 2){
			expanded = false;
		}
		
		return expanded;
	}
	
	/**
	 * Inverse of getSkcSgroupSubtype: "ALT" gives 1, "RAN" 2, "BLO" 3 and any other text 0. The
	 * three checks exclude each other, so at most one sets sType.
	 */
	public  static int getMrvSgroupSubType(String skcSgorupSubType) {
		int sType = 0;
		
		if (skcSgorupSubType.equals("ALT")) {
			sType= 1;
		}
		if (skcSgorupSubType.equals("BLO")) {
			sType = 3;
		}
		if (skcSgorupSubType.equals("RAN")) {
			sType = 2;
		}
		return sType;
	}
	
	/**
	 * 0 gives "EU", 1 "HH", 2 "HT"; any other value gives an empty string.
	 */
	public static String getSkcConnectivity(Sgroup sgroup) {
		String connectivity = "";
		
		if (sgroup.getConnectivity() == 0) {
			connectivity = "EU";
		} else if (sgroup.getConnectivity() == 1) {
			connectivity = "HH";
		} else if (sgroup.getConnectivity() == 2) {
			connectivity = "HT";
		}
		return connectivity;
	}
	
	public static String getSkcSgroupSubtype(Sgroup sgroup) {
	  String subtype = "";
	  int mrvSubtype = sgroup.getSubType();
	  if (mrvSubtype == 1) {
		  subtype = "ALT";
	  } else if (mrvSubtype == 2) {
		  subtype = "RAN";
	  } else if (mrvSubtype == 3) {
		  subtype = "BLO";
	  }
	  return subtype;
	}
	
	/**
	 * The type number is looked up in the table, then the name picks the byte. Only "COP" also
	 * uses the subtype: for example type 5 gives "COP" and subtype 2 gives "RAN", so the result is
	 * 8, and with no subtype it is 6. Names with no branch give 0.
	 */
	public static byte getSkcGroupType(Sgroup sgroup) {
		String type = sgroupTypeMap.get(sgroup.getType());
		
		String subtype = SgroupUtil.getSkcSgroupSubtype(sgroup);
		
		if (type.equals("LINKNODE") || type.equals("MUL")) {
			if (type.equals("LINKNODE")) {
				return 1;
			} else {
				return 16;
			}
		} else if (type.equals("SUP")) {
			return 2;
		} else if (type.equals("SRU")) {
			return 3;
		} else if (type.equals("MON")) {
			return 4;
		} else if (type.equals("MER")) {
			return 5;
		} else if (type.equals("COP")) {
			if (subtype.equals("ALT")) {
			  return 7;
			} else if (subtype.equals("RAN")) {
			  return 8;
			} else if (subtype.equals("BLO")) {
			  return 9;	
			} else {
			return 6;
			}
		} else if (type.equals("CRO")) {
			return 10;
		} else if (type.equals("GRA")) {
			return 11;
		} else if (type.equals("MOD")) {
			return 12;
		} else if (type.equals("COM")) {
			return 13;
		} else if (type.equals("MIX")) {
			return 14;
		} else if (type.equals("FOR")) {
			return 15;
		} else if (type.equals("GEN")) { 
			return 17;
		} else if (type.equals("ANY")) { 
			return 18;
		} else {
		  return 0;	
		}
	}
	
	
}
