package kernal;

import main.Platform;

import model.BleClientGattCallback;
import model.BleSeries;
import model.ConnHandleResult;
import model.MultimeterClient;

/**
 * The client of one linked meter: it keeps the link handle and the meter's series, and turns the
 * dongle's events for that link into readings and callbacks.
 */
public class BleClient extends MultimeterClient {
	private BleClientGattCallback callback;
	private ConnHandleResult connHandle=new ConnHandleResult();
	/**
	 * The series is UNKNOWN until the name is read; until then getHandle uses SeriesBT's handles.
	 */
	private BleSeries bleSeries=new BleSeries(null);
	private byte writtenHandle;

	public BleClient(String address,BleClientGattCallback bleCallback) {
		super(address);
		callback=bleCallback;
		ag=Platform.getBle();
	}
	public BleSeries getBleSeries() {
		return bleSeries;
	}
	public void setConnHandle(ConnHandleResult connHandle) {
		this.connHandle=connHandle;
	}
	public ConnHandleResult getConnHandle() {
		return connHandle;
	}
	public int getConnID() {
		return connHandle.ConnID;
	}
	public void onConnectionStateChange(int newState) {
		callback.onConnectionStateChange(mAddress,newState);
	}
	/** Asks the meter's name, which tells its series. */
	public void readDeviceInfo() {
		// getConnArr is null until a link has given a handle.
		ag.readRequest(Command.readUsingCharUUID(connHandle.getConnArr()));
	}
	public void onCharacteristicRead(int status,byte[] data) {
		boolean read=status==BleAgent.STATE__SUCESS;
		// Only a successful read replaces the series; a failed read keeps the old one. The name
		// bytes are decoded with the platform's default charset.
		if(read) {
			bleSeries=new BleSeries(new String(data));
		}
		// The new series is in place before the read callback runs, and the series callback comes
		// after it.
		callback.onCharacteristicRead(status,(byte)0,data);
		if(read) {
			callback.onDeviceSeriesRead(bleSeries.getSeriesID());
		}
	}
	public void onCharacteristicChanged(ConnHandleResult tmpConnResult,int status,byte[] data) {
		if(status==BleAgent.STATE__SUCESS) {
			// During a flash transmission the bytes go to a file unparsed; otherwise they become
			// readings.
			if(isOnFlashTransmit()) {
				handleReceivedData_flash2(this,data,data.length);
			}else {
				handleReceivedData_common(this,data,data.length);
			}
		}
		// The callback hears every notification, failed ones included.
		callback.onCharacteristicChanged(tmpConnResult,status,data);
	}
	/** Writes value to the characteristic that key names, mapped to this meter's series. */
	public void writeCharacteristic(byte key,byte[] value) {
		byte[] handle=bleSeries.getHandle(key);
		// Only the last write is remembered: if a second write goes out before the first is
		// answered, both answers report the second write's handle.
		writtenHandle=handle[0];
		ag.writeRequest(Command.writeCharValue(connHandle.getConnArr(),handle,value));
	}
	public void onCharacteristicWrite(int status) {
		callback.onCharacteristicWrite(status,writtenHandle);
	}
	public void disconnect() {
		ag.terminateLinkRequest(connHandle.getConnArr());
	}
}
