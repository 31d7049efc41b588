/*
 * Keeps one process-wide list of BLE clients, one per address, and routes radio events to them
 * through the instance methods. A new link is matched to its client by address, and every later
 * event is matched by connection ID. One client can be marked as the user's focus by its list
 * position.
 */
package model;

import java.util.concurrent.CopyOnWriteArrayList;

import kernal.BleClient;

public class BleSlaveManager {

	/**
	 * Shared static registry of clients for the whole process; an address appears at most once,
	 * compared ignoring case. The serial thread walks it while the window adds and removes
	 * clients, so each loop walks a snapshot.
	 */
	private static CopyOnWriteArrayList<BleClient> slaves = new CopyOnWriteArrayList<BleClient>();
	/**
	 * A list position, not an address; removals do not shift it, so getSelectedClient clamps it.
	 */
	private static int USER_FOCUSE_SLAVE = 0;// 0 at least;
	
	/**
	 * Returns false and adds nothing when the address is already listed in any letter case.
	 */
	public static boolean onCreateClient(String Address, BleClientGattCallback bleCallback) {
		for (BleClient client : slaves) {
			if (client.getAddress().equalsIgnoreCase(Address)) {
				return false;
			}
		}
		
		BleClient mClient = new BleClient(Address, bleCallback);
		slaves.add(mClient);
		return true;
	}

	public static boolean onPopupClient(BleClient c) {
		if (slaves.contains(c)) {
			slaves.remove(c);
			return true;
		}
		return false;
	}

	/**
	 * Disconnects each client, waits one second, then clears the list even if the wait is
	 * interrupted.
	 */
	public static void onPopupAll() {
		for (BleClient c : slaves) {
			System.err.println("BleSlaveManager.onPupupAll.slaves.size:"+slaves.size());
			c.disconnect();
		}
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		slaves.clear();
	}

	public static CopyOnWriteArrayList<BleClient> getClients() {
		return slaves;
	}

	public static BleClient getClient(String address) {
		for (BleClient client : slaves) {
			if (client.getAddress().equalsIgnoreCase(address)) {
				return client;
			}
		}
		return null;
	}

	/**
	 * The focus is the current list position; with no match it returns -1 and the old focus stays.
	 */
	public static int setUserForcusSlave(String Address) {
		int i = 0;
		for (BleClient c : slaves) {
			if(c.getAddress().equalsIgnoreCase(Address)){
				USER_FOCUSE_SLAVE=i;
				return i;
			}
			i++;
		}
		return (-1);
	}

	public static BleClient getClient(int idx) {
		if (idx >= 0 && idx < slaves.size()) {
			return slaves.get(idx);
		}
		return null;
	}

	/**
	 * For example, a focus of 5 with three clients gives index 2; the result is null only for an
	 * empty list.
	 */
	public static BleClient getSelectedClient() {
		if (slaves != null && slaves.size() > 0) {
			int sel = USER_FOCUSE_SLAVE;
			sel = sel < 0 ? 0 : sel;
			sel = sel >= slaves.size() ? slaves.size() - 1 : sel;
			return slaves.get(sel);
		}
		return null;
	}

	/**
	 * No connection ID is known yet, so the address decides; the client gets the state, then the
	 * handle record, then a device-info read.
	 */
	public void on_GAP_EstablishLink(int nowStatus, ConnHandleResult tmpConnResult) {
		for (BleClient mClient : slaves) {
			if (mClient.getAddress().equalsIgnoreCase(tmpConnResult.Address)) {
				mClient.onConnectionStateChange(nowStatus);
				mClient.setConnHandle(tmpConnResult);
				mClient.readDeviceInfo();
			}
		}
	}

	/**
	 * Every client holding this connection ID gets the event.
	 */
	public void on_GAP_TerminateLink(int nowStatus, ConnHandleResult tmpConnResult) {
		if (slaves == null || slaves.size() == 0) {
			return;
		}
		System.err.println("on_GAP_TerminateLink.ConcurrentModificationException slave.size:"+slaves.size());
		for (BleClient mClient : slaves) {
			if (mClient.getConnID() == tmpConnResult.ConnID) {
				mClient.onConnectionStateChange(nowStatus);
			}
		}
	}

	public void on_ATT_HandleValueNotification(ConnHandleResult tmpConnResult, int nowStatus, byte[] data) {
		for (BleClient mClient : slaves) {
			if (mClient.getConnID() == tmpConnResult.ConnID) {
				mClient.onCharacteristicChanged(tmpConnResult, nowStatus, data);
			}
		}
	}

	public void on_ATT_ExecuteWriteRsp(int nowStatus, ConnHandleResult tmpConnResult) {
		for (BleClient mClient : slaves) {
			if (mClient.getConnID() == tmpConnResult.ConnID) {
				mClient.onCharacteristicWrite(nowStatus);
			}
		}
	}

	public void on_ATT_ReadRsp(int nowStatus, byte[] readArr, ConnHandleResult tmpConnResult) {
		for (BleClient mClient : slaves) {
			if (mClient.getConnID() == tmpConnResult.ConnID) {
				mClient.onCharacteristicRead(nowStatus, readArr);
			}
		}
	}

	/**
	 * Handled exactly like a plain read response.
	 */
	public void on_ATT_ReadByTypeRsp(int nowStatus, byte[] readArr, ConnHandleResult tmpConnResult) {
		on_ATT_ReadRsp(nowStatus, readArr, tmpConnResult);
	}

}
