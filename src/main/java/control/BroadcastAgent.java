/*
 * Fans out events from the BLE side to every registered listener: each send method walks the list
 * in registration order and calls the matching callback. A listener overrides only the callbacks
 * it needs, because each one has an empty default body.
 */
package control;

import java.util.concurrent.CopyOnWriteArrayList;

import model.DiscoverResult;
import model.MultimeterReceivedData;

/**
 * Tells every registered listener what BleAgent and the meters' clients report.
 */
public class BroadcastAgent {
	public interface Listener {
		default void onPortFound(boolean found,String result) {}
		default void onAction(Object src,String action) {}
		default void onDeviceInitResult(Object src,boolean result) {}
		default void onEnableLink(Object src,DiscoverResult[] slaves) {}
		default void onRealData(int what,MultimeterReceivedData data) {}
	}

	/**
	 * Copy-on-write, so each send walks a snapshot of the list. A listener registered during a
	 * send first hears from the next send.
	 */
	private CopyOnWriteArrayList<Listener> listeners=new CopyOnWriteArrayList<Listener>();

	public void registerListener(Listener l) {
		listeners.add(l);
	}
	/**
	 * Drops every listener at once; no method removes a single one.
	 */
	public void unRegisterListeners() {
		listeners.clear();
	}
	public void sendBroadcast_PortFound(boolean found,String result) {
		for(Listener l:listeners) l.onPortFound(found,result);
	}
	public void sendActionBroadcast(Object src,String action) {
		for(Listener l:listeners) l.onAction(src,action);
	}
	public void sendBroadcast_DeviceInitResult(Object src,boolean result) {
		for(Listener l:listeners) l.onDeviceInitResult(src,result);
	}
	public void sendEnableLinkBroadcast(Object src,DiscoverResult[] slaves) {
		for(Listener l:listeners) l.onEnableLink(src,slaves);
	}
	public void sendRealDataBroadcast(int what,MultimeterReceivedData data) {
		for(Listener l:listeners) l.onRealData(what,data);
	}
}
