/*
 * One SKC record in a tree: its bytes as unsigned ints, a type code, links to parent, first child
 * and both siblings, and property records keyed by their type. dumpObject prints a node, its
 * properties one tab deeper, its child subtree and then its following siblings. dumpProperty
 * labels each property from a table picked by the owner's first byte, and decodes some of them
 * into numbers, coordinates or text.
 */
package beldetia.marvin.io.formats.skc.utils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SkcObject {
	private int[] dump;
	private int type;
	private SkcObject parent;
	private SkcObject next;
	private SkcObject prev;
	private SkcObject child;
	/**
	 * Set only by addNewChild; setChild alone leaves it false, and dumpObject then does not print
	 * the child.
	 */
	private boolean haschild;	
	/**
	 * A later property with the same type replaces the earlier one; HashMap iteration means
	 * properties need not print in file order.
	 */
	private Map<Integer,SkcObject> propertyMap = new HashMap();
		
	public int[] getDump() {
		return dump;
	}
	public void setDump(int[] dump) {
		this.dump = dump;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public SkcObject getParent() {
		return parent;
	}
	public void setParent(SkcObject parent) {
		this.parent = parent;
	}
	public SkcObject getChild() {
		return child;
	}
	public void setChild(SkcObject child) {
		this.child = child;
	}
	public SkcObject getNext() {
		return next;
	}
	public void setNext(SkcObject next) {
		this.next = next;
	}
	public SkcObject getPrev() {
		return prev;
	}
	public void setPrev(SkcObject prev) {
		this.prev = prev;
	}

	public Map<Integer,SkcObject> getProps(){
		return this.propertyMap;
	}
	
	public boolean hasChild(){
		return haschild;
	}
	
	public void addNewChild(SkcObject child){
		this.haschild=true;
		this.child = child;
	}
	
	public void addProperty(SkcObject prop){
		propertyMap.put(prop.getType(), prop);
	}
	
	public SkcObject getProperty(int propType){
		return propertyMap.get(propType);
	}

	
	/**
	 * Descends into the child at level+1 with index 0, then walks next at the same level with
	 * index+1, so siblings under one parent print as 0, 1, 2 and so on.
	 */
	public void dumpObject(PrintStream pStream, int level, int index) {
		for (int i=0;i<level;i++){
			pStream.print("\t");
		}
		// The header's first byte is printed as the file version; other records show their type
		// and the name looked up from their first byte, so their dump must not be empty.
		if (type == 0x01)
			pStream.println("SKC file version: "+dump[0]);
		else
			pStream.println(type+" = "+ SkcConstants.skcObjects.get(new Integer(dump[0]))+"\tindex: "+index);
		for (int p:propertyMap.keySet()){
			for (int i=0;i<level+1;i++)
				pStream.print("\t");
			
			pStream.println(dumpProperty(propertyMap.get(p)));
		}
		
		if (haschild){
			child.dumpObject(pStream, level+1,0);
		}
		if (next!=null){
			next.dumpObject(pStream, level, index+1);
		}
		
	}
	
	/**
	 * 19 and 20 are the start and stop markers that SkcDump uses to change nesting; 0x03 records
	 * hold an object whose kind is in their first byte.
	 */
	public boolean isObject(){
		return (type==0x03 || type == 19 
				|| type == 20);
	}
	
	public String dumpProperty(SkcObject prop)
	{
		String typeStr;
		String dumpStr = Arrays.toString(prop.dump);
		
		// On the header, property 0x41 is a length-prefixed string.
		if (type == 0x01 && 0x41 == prop.type){
			return intArrayToString(prop.dump);
		}
		
		// Two bytes, little-endian: dump [5,1] gives 1<<8|5 = 261.
		if (prop.type==2){
			int[]b=prop.dump;
			int n = b[1] << 8 | b[0];
			return "Number of objects in this segment: "+n;
		}
		
		// The label table is picked by this object's first byte, not by its type field.
		switch (dump[0]){
			case 0x02:
			case 0x03:
				typeStr=SkcConstants.rectProps.get(prop.type);
				break;
			case 0x04:
				typeStr=SkcConstants.lineProps.get(prop.type);
				break;
			case 0x06:
				typeStr=SkcConstants.ellipseProps.get(prop.type);
				break;
			case 0x18:
				typeStr=SkcConstants.circleProps.get(prop.type);
				break;
			case 0x08:
				typeStr=SkcConstants.splineProps.get(prop.type);
				break;
			case 0x09:
				typeStr=SkcConstants.textProps.get(prop.type);
				break;
			case 0x0e:
				typeStr=SkcConstants.arrowProps.get(prop.type);
				break;
			case 0x11:
				typeStr=SkcConstants.rgroupProps.get(prop.type);
				break;
			case 0x13:
				typeStr=SkcConstants.chiralProps.get(prop.type);
				break;
			case 20:
				typeStr=SkcConstants.rlogicProps.get(prop.type);
				break;
			case 32:
				typeStr=SkcConstants.bondProps.get(prop.type);
				dumpStr = dumpBondProperty(prop);
				break;
			case 33:
				typeStr=SkcConstants.atomProps.get(prop.type);
				dumpStr = dumpAtomProperty(prop);
				break;
			case 34:
				typeStr=SkcConstants.sgroupProps.get(prop.type);
				dumpStr = dumpSgroupProperty(prop);
				break;
			case 35:
				typeStr=SkcConstants.dataSgroupProps.get(prop.type);
				dumpStr = dumpDataSgroupProperty(prop);
				break;
			default:
				typeStr=SkcConstants.commonProps.get(prop.type);
				break;
		} 
		// With no label the numeric property type is printed instead.
		if (typeStr == null)  //not found type
			return new Integer(prop.type).toString()+": "+dumpStr;
		else
			return typeStr+": "+ dumpStr;
	}
	
	public String dumpBondProperty(SkcObject prop){
		switch (prop.type){
			case 39:
				int[]buff = prop.dump;
				// Two 16-bit little-endian atom numbers: [3,0,7,0] prints "3 - 7 bond".
				int a1 = buff[1] << 8 | buff[0];
				int a2 = buff[3] << 8 | buff[2];
				return a1+" - "+a2+" bond";
			default:
					return Arrays.toString(prop.dump);
		}
		
	}
	
	public String dumpAtomProperty(SkcObject prop){
		switch (prop.type){
			case 22:
						return parseAtomCoordinate(prop.dump);
			case 23:
				int[]b=prop.dump;
				// Same 16-bit little-endian layout; 272 is printed as "superatom", other values as
				// numbers.
				int t = b[1] << 8 | b[0];
				if (t==272)
					return "superatom";
				else return new Integer(t).toString();
			case 60:
				return parseAbbrevAttach(prop.dump);
			case 25:
			case 232:
					return intArrayToString(prop.dump);
			default: 
					return Arrays.toString(prop.dump);
		}
		
	}
	public String dumpSgroupProperty(SkcObject prop){
		switch (prop.type){
			case 54: 
				return SkcConstants.sgroupTypes.get(prop.dump[0]);
			case 52:
			case 202:
				return intArrayToString(prop.dump);
			case 164:
				return parseAttachData(prop.dump);
			default: 
				return Arrays.toString(prop.dump);
		}
		
	}
	
	public String dumpDataSgroupProperty(SkcObject prop){
		switch (prop.type){
			case 252:
				return intArrayToString(prop.dump);
			default: 
				return Arrays.toString(prop.dump);
		}
	}
	
	/*
	 * returns string from the int array; the first element is the length
	 */
	public String intArrayToString(int[] b)
	{
		if (b.length == 0) {
			return "";
		}
		// The length is clamped to the values actually present: [5,65,66] gives size min(5,2)=2
		// and so "AB"; a negative length gives an empty string. Each value becomes one char.
		int size = Math.max(0, Math.min(b[0], b.length - 1));
		char b2[]=new char[size];
		for (int i=1;i<=size;i++){
			b2[i-1] = (char)b[i];
		}
		return new String(b2);
		
	}
	
	
	/*
	 * parses the array of divided by 2 bytes
	 */
	public String parseAbbrevAttach(int[] b)
	{
		// The count is clamped to the pairs present, and each pair is little-endian, so
		// [2,4,0,9,1] prints "Abbrev. attach bonds: 4 265 ".
		int size = b.length > 0 ? Math.min(b[0], (b.length - 1) / 2) : 0;
		StringBuffer sb = new StringBuffer("Abbrev. attach bonds: ");
		for (int i=0; i<size*2;i+=2){
			int a = b[i+2] << 8 | b[i+1]; 
			sb.append(a);
			sb.append(" ");
		}
		return sb.toString();
	}
	
	
	/*
	 * parses X,Y floats from the 2x4 single coordinate 
	 */
	public String parseAtomCoordinate(int[] b)
	{
		// Two little-endian 32-bit IEEE floats, x in values 0-3 and y in 4-7, so at least eight
		// values are needed.
		int x = b[3]<<24 | b[2]<<16 | b[1]<<8 | b[0];
		int y = b[7]<<24 | b[6]<<16 | b[5]<<8 | b[4];
		double xd = Float.intBitsToFloat(x);
		double yd = Float.intBitsToFloat(y);
		return "X = "+xd+"; Y = "+yd;
	}
	
	public String parseAttachData(int[] b)
	{
		if (b.length < 2) {
			return Arrays.toString(b);
		}
		// Layout: count, one more value, then seven values per entry: bond (2 bytes), atom (2), a
		// char, a number and a flag.
		int count = b[0];
		int pos = 2;
		StringBuffer sb = new StringBuffer();
		sb.append(count+":"+b[1]+" ");
		
		for (int i=0; i<count; i++){
			// An entry reads pos through pos+6, so the loop stops once that last index would be
			// past the end.
			if (pos + 6 >= b.length) {
				break;
			}
			int bond = b[pos+1] << 8 | b[pos];
			pos+=2;
			int atom = b[pos+1] << 8 | b[pos];
			sb.append(" "+(char)b[pos+2]+":"+b[pos+3]+" ");
			pos+=4;
			int child = b[pos];
			// Example: [1,0,3,0,5,0,65,2,0] prints "1:0  A:2 (atom=5,bond=3)"; a flag of 1 would
			// print "(mol=5)" instead.
			if (child == 1) {
				sb.append("(mol="+atom+")");
			} else {
				sb.append("(atom="+atom+",bond="+bond+")");
			}
			pos++;
		}
		return sb.toString();
	}
}
