package model;

/**
 * One device from a discovery. Both fields hold the same address, in wire order and in shown
 * order.
 */
public class DiscoverResult {
	/** The six address bytes as the wire holds them. */
	public byte[] addr;
	/** The address as shown, XX:XX:XX:XX:XX:XX. */
	public String addrName;
}
