/*
 * Keeps the window's device lists in step with BLE connections: on connect, clientCall adds a pair
 * of list items and a chart data model for the address, and on disconnect it removes the items,
 * the client and its chart series. Each address has one item in mits and one in sits, so selecting
 * or removing an address acts on both lists. launchMainFrame must run before any item is created
 * or the command pane is refreshed, because those methods use main directly. cWriteCmd sends a
 * two-byte key command to a client.
 */
package control;

import frame.MainFrame;
import frame.view.MultiListItem;

import java.util.ArrayList;

import kernal.BleAgent;
import kernal.BleClient;

import model.BleClientGattCallback;
import model.BleSlaveManager;
import model.ConnHandleResult;
import model.SeriesBT;

public class MainControl {
	
	private MainFrame main;
	private ChartControl chartCtr;
	public MainControl() {
		chartCtr=new ChartControl();
	}

	public MainFrame launchMainFrame() {
		if(main==null) {
			main=new MainFrame();
		}
		return main;
	}
	public ChartControl getChartCtr() {
		return chartCtr;
	}
	
	/**
	 * Selects every item in either list whose addr equals the chosen one and clears all the
	 * others, so a selection in one list shows in the other as well.
	 */
	public void setSelectItem(MultiListItem selected){
		for (MultiListItem it : mits) {
			boolean isone=it.addr.equals(selected.addr);
			it.setSelect(isone);// 只有选中MultiListItem和addr相等 才表示选中	
		}
		for (MultiListItem it : sits) {
			boolean isone=it.addr.equals(selected.addr);
			it.setSelect(isone);
		}
	}
	/**
	 * With no selected client the pane is rebuilt for series id -1.
	 */
	public void updateCmdBtnsPane() {
		//根据当前选中的BleClient刷新显示对应的指令按钮
		BleClient mClient=BleSlaveManager.getSelectedClient();
		int seriesId=-1;
		if(mClient!=null) {
			seriesId=mClient.getBleSeries().getSeriesID();
		}
		main.initSouthPane(seriesId);
	}
	
	private ArrayList<MultiListItem> mits=new ArrayList<MultiListItem>(); 
	private ArrayList<MultiListItem> sits=new ArrayList<MultiListItem>(); 
	public boolean onCreateItem(String addr) {
		MultiListItem mit=new MultiListItem(this,addr);
		MultiListItem sit=new MultiListItem(this,addr);
		mits.add(mit);
		sits.add(sit);
		main.addItem(mit, sit);
		return true;
	}
	
	/**
	 * Only the first match in each list is removed. The loop breaks right after remove, so the
	 * iterator does not step over a list that has changed. If nothing matches, null is passed for
	 * that side.
	 */
	public void onPopupItem(String addr) {
		MultiListItem mit=null;
		MultiListItem sit=null;
		for(MultiListItem it : mits)
		{
			if(it.addr.equals(addr))
			{
				mits.remove(it);
				mit=it;
				break;
			}
		}
		for(MultiListItem it : sits)
		{
			if(it.addr.equals(addr))
			{
				sits.remove(it);
				sit=it;
				break;
			}
		}
		main.removeItem(mit, sit);
	}
	
	public BleClientGattCallback clientCall=new BleClientGattCallback() {
		@Override
		public void onConnectionStateChange(String mAddress,int newState) { 
			switch (newState) {
			case BleAgent.STATE_DISCONNECTED:
				/**断开连接
				 */
				System.err.println("#######DISCONNECTED:  "+mAddress);
				MainControl.this.onPopupItem(mAddress);
				BleSlaveManager.onPopupClient(BleSlaveManager.getClient(mAddress));//移除对应指定地址的一个BleClient
				chartCtr.removeSeries(mAddress);
				break;
			case BleAgent.STATE_CONNECTED:
				/**开启连接成功，并获取其BleClient对象
				 */
				System.err.println("#######CONNECTED:  "+mAddress);
				MainControl.this.onCreateItem(mAddress);
				chartCtr.initClientDataModel(BleSlaveManager.getClient(mAddress));
				break;
			default:
				break;
			}
		}
		@Override
		public void onCharacteristicRead(int status,byte attrhandle,byte[] data) {
		}
		@Override
		public void onCharacteristicWrite(int status,byte attrhandle) {
		}
		@Override
		public void onCharacteristicChanged(ConnHandleResult tmpConnResult,int status,byte[] data) {
			switch (status) {
			case BleAgent.STATE__SUCESS:
				break;
			case BleAgent.STATE__ERROR:
				System.err.println("MainCtr.onCharacteristicChanged  STATE__ERROR");
				break;
			default:
				break;
			}
		}
		// The series id argument is ignored; the pane is rebuilt from whichever client is
		// selected.
		@Override
		public void onDeviceSeriesRead(int serieid) {
			MainControl.this.updateCmdBtnsPane();
		}
	};
	/**
	 * Writes {funcId, 0} for a long press or {funcId, 1} for a single press, after a 200 ms pause
	 * on the calling thread. For example, holdPress without a long press writes {3, 1}. An
	 * interrupted sleep skips the write, and a null client sends nothing.
	 */
	public static void cWriteCmd(BleClient mClient,byte funcId,boolean isLongPress) {
		if(mClient!=null) {
			byte[] out={funcId,isLongPress?longPress:pressOnce};
			try {
				Thread.sleep(200);
				mClient.writeCharacteristic(SeriesBT.CHAR3_W_HANDLE[0], out);	// 控制特征值句柄
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
	}
	// 功能键编号，由cWriteCmd写入设备
	public static final byte longPress=0;
	/**
	 * The ids selectPress to allPress (1 to 7) go in the first byte, while longPress and pressOnce
	 * go in the second byte, so the values they share do not collide.
	 */
	public static final byte selectPress=1;
	public static final byte rangePress=2;
	public static final byte holdPress=3;
	public static final byte relPress=4;
	public static final byte hzPress=5;
	public static final byte maxPress=6;
	public static final byte allPress=7;
	public static final byte pressOnce=1;
}
