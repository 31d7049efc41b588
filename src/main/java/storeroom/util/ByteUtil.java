package storeroom.util;

public class ByteUtil {
	/** The bytes as upper-case hex pairs separated by spaces, e.g. "0A 1B". */
	public static String getBytesHexStr(byte[] b) {
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<b.length;i++) {
			if(i>0) sb.append(' ');
			// %02X prints a byte unsigned, so -1 gives FF.
			sb.append(String.format("%02X",b[i]));
		}
		return sb.toString();
	}
}
