package model;

public class ConnHandleResult {
	public String Address;
	/** The link handle; -1 until a link gives one. */
	public int ConnID=-1;

	/** The link handle's two wire bytes, low byte first; null without a link. */
	public byte[] getConnArr() {
		if(ConnID<0) return null;
		// Example: ConnID 5 gives 05 00. Only the low 16 bits are sent.
		return new byte[]{(byte)ConnID,(byte)(ConnID>>8)};
	}
}
