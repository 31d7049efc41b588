/*
 * The callbacks a BleClient makes for its link: state changes, reads, writes, notifications and,
 * once known, the meter's series.
 */
package model;

public interface BleClientGattCallback {
	void onConnectionStateChange(String mAddress,int newState);
	void onCharacteristicRead(int status,byte attrhandle,byte[] data);
	void onCharacteristicWrite(int status,byte attrhandle);
	void onCharacteristicChanged(ConnHandleResult tmpConnResult,int status,byte[] data);
	void onDeviceSeriesRead(int serieid);
}
