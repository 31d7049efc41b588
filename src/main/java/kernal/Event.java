package kernal;

import model.ConnHandleResult;
import model.DiscoverResult;

import storeroom.util.ByteUtil;

/**
 * Parsers of the dongle's events (04 FF len, event code, status, parameters); each starts at pos,
 * the status byte, and reads multi-byte fields little-endian.
 */
public class Event {
	public static boolean onDebugHead=false;

	/**
	 * Joins two little-endian bytes, for example name(0x34,0x12) gives 0x1234. Masking with 0xFF
	 * keeps a negative byte from sign-extending.
	 */
	public static int name(byte lo,byte hi) {
		return (hi&0xFF)<<8|(lo&0xFF);
	}
	private static int u16(byte[] buf,int pos) {
		return name(buf[pos],buf[pos+1]);
	}
	/** The wire holds an address least significant byte first; it is shown most significant first. */
	private static String addrName(byte[] buf,int pos) {
		StringBuilder sb=new StringBuilder();
		// Example: the wire bytes 06 EE DD CC BB AA are shown as AA:BB:CC:DD:EE:06.
		for(int i=5;i>=0;i--) {
			sb.append(String.format("%02X",buf[pos+i]));
			if(i>0) sb.append(':');
		}
		return sb.toString();
	}
	private static void connHandle(byte[] buf,int pos,ConnHandleResult conn) {
		conn.ConnID=u16(buf,pos);
	}
	private static byte[] copy(byte[] buf,int pos,int len) {
		byte[] b=new byte[len];
		System.arraycopy(buf,pos,b,0,len);
		return b;
	}
	public static void println2x(String s,int v) {
		System.out.println(s+String.format("0x%02X",v));
	}
	public static void printlnDump(int len,String hexStr) {
		System.out.println("Rn:("+len+")\t"+hexStr);
	}

	/** status, connHandle 2, pduLen, pairLen, then handle 2 and value: the first pair's value. */
	public static byte[] ATT_ReadByTypeRsp(byte[] buf,int pos,int dataLength,ConnHandleResult conn) {
		// The handle is read before the status check, so conn gets it even when the status reports
		// failure.
		connHandle(buf,pos+1,conn);
		if(buf[pos]!=0) return null;
		// pairLen counts the 2-byte handle too. With pairLen 8, the six value bytes start at
		// pos+7.
		return copy(buf,pos+7,(buf[pos+4]&0xFF)-2);
	}
	/** status, connHandle 2, pduLen, value. */
	public static byte[] ATT_ReadRsp_handle(byte[] buf,int pos,int dataLength,ConnHandleResult conn) {
		connHandle(buf,pos+1,conn);
		if(buf[pos]!=0) return null;
		// The value starts right after pduLen, at pos+4, and is pduLen bytes long.
		return copy(buf,pos+4,buf[pos+3]&0xFF);
	}
	/** status, connHandle 2, pduLen, handle 2, value. */
	public static byte[] ATT_HandleValueNotification_handle(byte[] buf,int pos,int dataLength,ConnHandleResult conn) {
		connHandle(buf,pos+1,conn);
		if(buf[pos]!=0) return null;
		// pduLen counts the 2-byte handle too, so the value is pduLen-2 bytes starting at pos+6.
		return copy(buf,pos+6,(buf[pos+3]&0xFF)-2);
	}
	/** status, connHandle 2, pduLen. */
	public static boolean ATT_ExecuteWriteRsp_handle(byte[] buf,int pos,int event,ConnHandleResult conn) {
		connHandle(buf,pos+1,conn);
		return buf[pos]==0;
	}
	/** status, addrType, addr 6, connHandle 2, interval 2, latency 2, timeout 2, clockAccuracy. */
	public static boolean GAP_EstablishLink_handle(byte[] buf,int pos,int dataLength,ConnHandleResult conn) {
		conn.Address=addrName(buf,pos+2);
		// The handle comes after status, addrType and the six address bytes, at pos+8.
		connHandle(buf,pos+8,conn);
		return buf[pos]==0;
	}
	/** status, connHandle 2, reason. */
	public static boolean GAP_TerminateLink_handle(byte[] buf,int pos,int dataLength,ConnHandleResult conn) {
		connHandle(buf,pos+1,conn);
		return buf[pos]==0;
	}
	/** status, devAddr 6, dataPktLen 2, numDataPkts, IRK 16, CSRK 16. */
	public static boolean GAP_DeviceInitDone_handle(byte[] buf,int pos,int dataLength) {
		System.out.println("GAP_DeviceInitDone status "+buf[pos]+" devAddr "+addrName(buf,pos+1));
		return buf[pos]==0;
	}
	/** status, numDevs, then per device eventType, addrType, addr 6. */
	public static DiscoverResult[] GAP_DeviceDiscoveryDone_handle(byte[] buf,int pos,int dataLength) {
		// On failure this returns null rather than an empty array; with numDevs 0 it returns an
		// empty array.
		if(buf[pos]!=0) return null;
		DiscoverResult[] devs=new DiscoverResult[buf[pos+1]&0xFF];
		for(int i=0;i<devs.length;i++) {
			// Each device takes 8 bytes, and +2 skips eventType and addrType. For example, device
			// 1's address is at pos+12.
			int p=pos+2+i*8+2;
			devs[i]=new DiscoverResult();
			devs[i].addr=copy(buf,p,6);
			devs[i].addrName=addrName(buf,p);
		}
		return devs;
	}
	/** status, eventType, addrType, addr 6, rssi, dataLen, data. */
	public static void GAP_DeviceInformation_handle(byte[] buf,int pos,int dataLength) {
		// rssi prints as a signed byte. The data length is at pos+10 and the data starts at
		// pos+11.
		System.out.println("GAP_DeviceInformation "+addrName(buf,pos+3)+" rssi "+buf[pos+9]
				+" data "+ByteUtil.getBytesHexStr(copy(buf,pos+11,buf[pos+10]&0xFF)));
	}
	/** status, opcode 2, dataLen. */
	public static void GAP_HCI_ExtentionCommandStatus_handle(byte[] buf,int pos,int dataLength) {
		System.out.println(String.format("GAP_HCI_ExtentionCommandStatus opcode %04X status %02X",u16(buf,pos+1),buf[pos]));
	}
}
