package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.SkcParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SkcDump {
	private static int readSizeInfo(DataInputStream dis)
			throws IOException {
		int b1 = dis.readUnsignedByte();
		int b2 = dis.readUnsignedByte();
		
		// The little-endian size counts its own two bytes: 0x0A, 0x00 gives 10 - 2 = 8 payload
		// bytes. Stored values below 2 are rejected.
		int size = (b2 << 8 | b1) - 2;
		if (size < 0) {
			throw new IOException("Invalid record size: " + size);
		}
		return size;
	}
	
	private static int[] readBytes(DataInputStream dis, int length)
			throws IOException{
		byte[] buff = new byte[length];
		dis.readFully(buff,0,length);
		// Bytes are widened as unsigned values, 0 to 255.
		int[] ret = new int[length];
		for (int i=0;i<length;i++){
			ret[i]=(buff[i] &0xFF);
		}
		return ret;
	}
	
	public static SkcObject dump (DataInputStream dis)
	throws IOException{
		SkcObject root=null;
		SkcObject last=null;
		int level=0;
			/*
			 * Records are read one by one in file order, assuming a depth
			 * first layout. A record of type 0x01 is the file header and
			 * becomes the root. A start marker increases the level, so the
			 * next object becomes the first child of the last one; a stop
			 * marker decreases it, so the next object follows an ancestor.
			 * If the type byte is 0xFF, one more byte is skipped.
			 * Records that are not objects are added as properties of the
			 * last object.
			 */
			try
			{
				// Ends only when a read hits end of file; the EOFException is the normal exit.
				for(;;){
					int b = dis.readUnsignedByte();
					if (b==0x01){
						int size = readSizeInfo(dis);
						root = new SkcObject();
						root.setDump(readBytes(dis,size));
						root.setType(0x01);
						last = root;
						continue;
					}
					//read the header 
					if (b==0xFF){
						dis.skipBytes(1);
					}
					int size = readSizeInfo(dis);
					SkcObject current = new SkcObject();
					current.setType(b);
					current.setDump(readBytes(dis,size));
					
					if (current.isObject()){
						if (current.getType()==19){
							level++;
							continue;
						}
						if (current.getType()==20){
							level--;
							continue;
						}
						if (current.getDump().length == 0) {
							throw new IOException("Empty object record");
						}
						current.setType(current.getDump()[0]);
						if (level>0){
							
							current.setParent(last);
							last.addNewChild(current);
							// Several start markers in a row still nest only one level, because
							// level is reset to 0.
							level = 0;
						}else if (level<0){
							SkcObject tmp = last;
							// Level -n climbs n - 1 parents from last, and the new object then
							// follows that node's parent. At -1 it follows last's parent.
							for (int i=1;i<-level;i++){
								tmp= tmp.getParent();
							}
							current.setPrev(tmp.getParent());
							tmp.getParent().setNext(current);
							current.setParent(tmp.getParent().getParent());
							level = 0;
						}else{
							current.setPrev(last);
							last.setNext(current);
							current.setParent(last.getParent());
						}
						last = current;
					}else {
						last.addProperty(current);
					}
				}
			}catch(EOFException eofe){
				//ignore end of file
			}
			// Null if the stream held no 0x01 header record.
			return root;
	}
	
	/**
	 * Reads the file twice: once through SkcParser to print the tree, and once raw to dump every
	 * record.
	 */
	public static void main(String arg[]) throws IOException, Throwable, IllegalAccessException {
	  String file = arg.length > 0 ? arg[0] : "/Users/user/samples/NoStructure.skc";
	  SkcTreeNode root = SkcParser.read( new DataInputStream(new FileInputStream(file)));
	  
	  System.out.println(root.print());
	  
		dump(new DataInputStream(new FileInputStream(new File(file)))).dumpObject(System.out,0, -1);
	}

}
