/*
 * Builds the byte frames sent to the dongle. One private builder frames an opcode and any number
 * of parameter arrays, and each public method supplies one command's fixed parameters. For
 * example, discoveryRequest gives 01 04 FE 03 03 01 00.
 */
package kernal;

/**
 * HCI commands for the dongle: 01, opcode (little-endian), parameter length, parameters.
 */
public class Command {
	public static final int GAP_DeviceInit=0xFE00;
	public static final int GAP_DeviceDiscoveryRequest=0xFE04;
	public static final int GAP_EstablishLinkRequest=0xFE09;
	public static final int GAP_TerminateLinkRequest=0xFE0A;
	public static final int GATT_ReadUsingCharUUID=0xFDB4;
	public static final int GATT_WriteCharValue=0xFD92;

	/**
	 * The parameter arrays are copied in argument order after the four-byte header, and the length
	 * byte is their total size.
	 */
	private static byte[] command(int opcode,byte[]... params) {
		int len=0;
		for(byte[] p:params) {
			len+=p.length;
		}
		byte[] cmd=new byte[4+len];
		cmd[0]=0x01;
		cmd[1]=(byte)opcode;
		cmd[2]=(byte)(opcode>>8);
		cmd[3]=(byte)len;
		int pos=4;
		for(byte[] p:params) {
			System.arraycopy(p,0,cmd,pos,p.length);
			pos+=p.length;
		}
		return cmd;
	}
	public static byte[] initcmd() {
		// role central 08, maxScanRsps 05, IRK and CSRK all zero, signCounter 1
		return command(GAP_DeviceInit,new byte[]{0x08,0x05},new byte[32],new byte[]{0x01,0x00,0x00,0x00});
	}
	public static byte[] discoveryRequest() {
		// mode all 03, active scan 01, no white list 00
		return command(GAP_DeviceDiscoveryRequest,new byte[]{0x03,0x01,0x00});
	}
	public static byte[] linkRequest(byte[] addr) {
		// Three zero bytes come before the six address bytes, taken in wire order as held in
		// DiscoverResult.addr.
		return command(GAP_EstablishLinkRequest,new byte[]{0x00,0x00,0x00},addr);
	}
	public static byte[] terminateLinkRequest(byte[] connHandle) {
		// The byte after the link handle is the disconnect reason.
		return command(GAP_TerminateLinkRequest,connHandle,new byte[]{0x13});
	}
	public static byte[] readUsingCharUUID(byte[] connHandle) {
		// handles 0001 to FFFF, uuid 2A00 (Device Name)
		return command(GATT_ReadUsingCharUUID,connHandle,new byte[]{0x01,0x00,(byte)0xFF,(byte)0xFF,0x00,0x2A});
	}
	public static byte[] writeCharValue(byte[] connHandle,byte[] handle,byte[] value) {
		// The handle bytes come from the meter's series. For example, link 5, handle 19 00 and
		// value 03 01 give 01 92 FD 06 05 00 19 00 03 01.
		return command(GATT_WriteCharValue,connHandle,handle,value);
	}
	public static void println(String s) {
		System.out.println(s);
	}
}
