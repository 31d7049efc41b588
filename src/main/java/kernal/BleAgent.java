/*
 * Talks to a BLE host device over a serial port. openSeriesPort runs run() on a new thread, which
 * opens the chosen port at 115200 baud, 8N1, registers this object as listener and sends the init
 * command. Outgoing requests pass through sendCommand, which writes, logs, broadcasts and then
 * paces. Incoming bytes flow from serialEvent to dealAvailableData and on to
 * distinguishRespondType. That method splits them into events, keeps incomplete ones in dataLeft,
 * and dispatches results to BleSlaveManager or the broadcast agent. release unregisters listeners,
 * drops all clients and closes the port.
 */
package kernal;

import control.BroadcastAgent;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import main.Platform;

import model.BleClientGattCallback;
import model.BleSlaveManager;
import model.ConnHandleResult;
import model.DiscoverResult;

import storeroom.util.ByteUtil;

public class BleAgent implements Runnable,SerialPortEventListener{
	public static final int STATE_DISCONNECTED=0;//断开连接
	public static final int STATE_CONNECTED=1;// 连接从设备
	public static final int STATE__SUCESS=2;
	public static final int STATE__ERROR=3;
	/**
	 * Empty until setUserSelectedPort is called; run compares it exactly with each port name.
	 */
	private String UserSelectedPort="";
	private int baud=115200;
	public BroadcastAgent broadcast=new BroadcastAgent();
	public void setUserSelectedPort(String port) {
		UserSelectedPort=port;
	}
	/**
	 * Opens the serial port whose name equals the chosen one, waiting up to 2000 ms, then
	 * configures it and sends the init command. If the port is in use or no port has that name,
	 * serialPort stays null and a failure broadcast is sent.
	 */
	@Override
	public void run() {
		// 通过串口的名字寻找
		portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.getName().equals(UserSelectedPort)) {
					try {
						serialPort = (SerialPort) portId.open("MyCommCC2540", 2000);
						String result="OPEND PORT "+portId.getName();
						broadcast.sendBroadcast_PortFound(true,result);
						System.err.println("BleAgent."+result);
					} catch (PortInUseException e) {
						e.printStackTrace();
					}
					if (serialPort != null) {
						initPort();
						initBleHciRequest();
					}
					break;
				}
			}
		}
		if(serialPort==null) {
			String result="Can not open port "+UserSelectedPort;
			broadcast.sendBroadcast_PortFound(false,result);
			System.err.println(result);
			return;
		}
	}
	
	CommPortIdentifier portId;
	Enumeration portList; // Enumeration,列举
	private InputStream inputStream; // 读串口的对象
	private OutputStream outputStream; // 写串口的对象
	private Thread readThread;
	private SerialPort serialPort;
	/**
	 * Errors from streams, the listener or the line settings are printed and setup continues. Data
	 * notification is switched on last, after the listener and settings are in place.
	 */
	private void initPort() {
		try {
			inputStream = serialPort.getInputStream(); // 获取串口读的对象
			outputStream = serialPort.getOutputStream(); // 获取串口写的对象
		} catch (IOException e) { // 获取串口读写失败
			e.printStackTrace();
		}
		try {
			serialPort.addEventListener(this); // 给串口添加事件监听
		} catch (TooManyListenersException e) {
			e.printStackTrace();
		}
		
		try {
		    serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
		                                   SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException e) {
		    e.printStackTrace();
		}
		serialPort.notifyOnDataAvailable(true); // 开启串口数据监听
	}
	/**
	 * Returns false when the port never opened or the write throws. Otherwise it logs the bytes as
	 * hex pairs ({0x01, 0x0A} becomes "01 0A ") and sleeps 100 ms on the caller's thread, so
	 * back-to-back calls are spaced at least that far apart.
	 */
	private boolean sendCommand(byte[] command,String event) {
		if (outputStream == null) {
			System.err.println("outputStream null");
			return false;
		}
		try {
			outputStream.write(command);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		StringBuilder sb=new StringBuilder();
		for(byte b:command){
		    sb.append(String.format("%02X ", b));
		}
		broadcast.sendActionBroadcast(null,"Wr:"+event+"\t"+sb.toString()+"\n\n");
		Command.println("Wr:"+event+"\t"+sb.toString()+"\n");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}
	private void initBleHciRequest() {
		sendCommand(Command.initcmd(),"initcmd");
	}
	private void initHandleServices() {

	}
	/**
	 * Call after setUserSelectedPort. The port opens on the new thread, so the caller learns the
	 * outcome only through the PortFound broadcast.
	 */
	public void openSeriesPort() {
		readThread = new Thread(this); // 创建读串口监听线程
		readThread.start(); // 开启线程
	}
	
	//发起扫描附近BLE服务
	public void discoveryRequest() {
		sendCommand(Command.discoveryRequest(),"discoveryRequest");
	}
	
	//使选中的设备进行连接
	public boolean linkRequest(DiscoverResult slave,BleClientGattCallback bleCallback) {
		// The client is registered before the link command goes out; if registration fails,
		// nothing is sent and false is returned.
		boolean success = BleSlaveManager.onCreateClient(slave.addrName,bleCallback);
		if(success) {
			sendCommand(Command.linkRequest(slave.addr),"linkRequest");
		}else {
			System.err.println("it had this connection already");
		}
		return success;
	}
	
	//断开一个选中的设备
	@Deprecated
	public void terminateLinkRequest(BleClient client) {
		// The client is removed from the manager before its handle is checked, so it is dropped
		// even when no terminate command is sent.
		BleSlaveManager.onPopupClient(client);
		if(client!=null) {
			byte[] connHandle=client.getConnHandle().getConnArr();
			if(connHandle!=null) {
				sendCommand(Command.terminateLinkRequest(connHandle),"Terminate");
			}else 
				System.err.println("connHandle is null");
		}else 
			System.err.println("can`t find the slave,cannot stop");
	}
	public void terminateLinkRequest(byte[] connHandle) {
		if(connHandle!=null) {
			sendCommand(Command.terminateLinkRequest(connHandle),"Terminate");
		}else 
			System.err.println("connHandle is null");
	}
	
	public void writeRequest(byte[] cmds) {
		sendCommand(cmds,"writeRequest");
	}
	public void readRequest(byte[] cmds) {
		sendCommand(cmds,"readRequest");
	}
	@Override
	public void serialEvent(SerialPortEvent event) { // 串口事件回调
		switch (event.getEventType()) {
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY: // 输出缓冲区为空
			System.out.println("OUTPUT_BUFFER_EMPTY");
			break;
		case SerialPortEvent.DATA_AVAILABLE: // 串口数据可用
			dealAvailableData();
			break;
		case SerialPortEvent.CTS: // 允许发送
			System.out.println("CTS");
			break;
		case SerialPortEvent.DSR: // 数据设备就绪
			System.out.println("DSR");
			break;
		case SerialPortEvent.RI: // 振铃指示
			System.out.println("RI");
			break;
		case SerialPortEvent.CD: // 载波检测
			System.out.println("CD");
			break;
		case SerialPortEvent.OE: // 溢位错误
			System.out.println("OE");
			break;
		case SerialPortEvent.PE: // 校验错误
			System.out.println("PE");
			break;
		case SerialPortEvent.FE: // 帧错误
			System.out.println("FE");
			break;
		case SerialPortEvent.BI: // Break interrupt,通讯中断
			System.out.println("BI");
			break;
		}
	}
	/**
	 * Reads at most 200 bytes per event, and any further waiting bytes stay in the stream for the
	 * next DATA_AVAILABLE. The bytes are copied into an array of exact length before parsing.
	 */
	private void dealAvailableData() {
		int readlen=0;
		byte[] tmp=new byte[200];
		try {
			while (inputStream.available() > 0 && readlen < tmp.length) { // 循环读出所有可用数据
				int numBytes =inputStream.read(tmp, readlen, tmp.length - readlen);
				if (numBytes <= 0) {
					break;
				}
				readlen+=numBytes;
			}
			byte[] buf=new byte[readlen];
			for(int i=0;i<readlen;i++) {
				buf[i]=tmp[i];
			}
			distinguishRespondType(buf);
        }catch (IOException e) { // 读串口数据失败
        	e.printStackTrace();
        }
	}
	/**
	 * Holds the bytes of an incomplete event between reads. It is emptied at the start of every
	 * parse and set again only when parsing stops early.
	 */
	private byte[] dataLeft=new byte[0];
	private void distinguishRespondType(byte[] buf) {
		// A fragment kept from the last read goes in front, so an event split across reads is rebuilt.
		byte[] joined=Arrays.copyOf(dataLeft,dataLeft.length+buf.length);
		System.arraycopy(buf,0,joined,dataLeft.length,buf.length);
		buf=joined;
		dataLeft=new byte[0];

		String hexStr=ByteUtil.getBytesHexStr(buf);
		
		broadcast.sendActionBroadcast(null,"Rn:("+buf.length+")\n"+hexStr+"\n\n");
		Event.printlnDump(buf.length,hexStr);
		
		// A chunk shorter than five bytes, or a trailing fragment after a complete event, is kept
		// for the next read.
		if(buf.length<5) {
			dataLeft=buf;
			return;
		}
		// Each event is laid out as type, event code and length, followed by length bytes whose
		// first two give the event id, so one event spans 3 + length bytes.
		int pos=0;
		byte type,eventCode;
		int dataLength;
		type=buf[pos++];
		eventCode=buf[pos++];
		// Masking makes the length 0 to 255 instead of negative. An event can therefore be longer
		// than one 200-byte read, and it is then rebuilt through dataLeft.
		dataLength=buf[pos++]&0xFF;
		// A partial event waits for the rest of its bytes.
		if(buf.length<3+dataLength) {
			dataLeft=buf;
			return;
		}
		if(Event.onDebugHead){
			Event.println2x("-Type\t:",type);
			Event.println2x("-EventCode\t:",eventCode);
			Event.println2x("-Data Length\t:",dataLength);
		}
		// The Event parsers fill tmpConnResult before the manager is called. ATT outcomes become
		// STATE__SUCESS or STATE__ERROR through the method nowStatus(boolean); the local int with
		// the same name does not hide it, because those are method calls.
		ConnHandleResult tmpConnResult=new ConnHandleResult();
	    int nowStatus=-1;
		// Ids not listed below are ignored, but their bytes are still consumed by the length step
		// after the switch.
		int event=Event.name(buf[pos++],buf[pos++]);
		switch(event){
		case 1289: // ATT_ReadByTypeRsp
			{
				byte[] readByTypeArr=Event.ATT_ReadByTypeRsp(buf,pos, dataLength, tmpConnResult);
				boolean result=readByTypeArr!=null;
				slaveManager.on_ATT_ReadByTypeRsp(nowStatus(result), readByTypeArr,tmpConnResult);
			}
			break;
		case 1291: // ATT_ReadRsp
			{
				byte[] readArr=Event.ATT_ReadRsp_handle(buf,pos, dataLength, tmpConnResult);
				boolean result=readArr!=null;
				slaveManager.on_ATT_ReadRsp(nowStatus(result), readArr,tmpConnResult);
			}
			break;
		case 1299: // ATT_WriteRsp
			{
				boolean result=Event.ATT_ExecuteWriteRsp_handle(buf,pos,event,tmpConnResult);
				slaveManager.on_ATT_ExecuteWriteRsp(nowStatus(result),tmpConnResult);
			}
			break;
		case 1305: // ATT_ExecuteWriteRsp
			{
				boolean result=Event.ATT_ExecuteWriteRsp_handle(buf,pos,event,tmpConnResult);
				slaveManager.on_ATT_ExecuteWriteRsp(nowStatus(result),tmpConnResult);
			}
			break;
		case 1307: // ATT_HandleValueNotification
			{
				byte[] data=Event.ATT_HandleValueNotification_handle(buf,pos, dataLength, tmpConnResult);
				boolean result=data!=null;
				slaveManager.on_ATT_HandleValueNotification(tmpConnResult,nowStatus(result),data);
			}
			break;
		case 1541: // GAP_EstablishLink
			{
				boolean result=Event.GAP_EstablishLink_handle(buf,pos, dataLength, tmpConnResult);
				// Here a successful parse means connected; for termination below, success means
				// disconnected and failure keeps the link reported as connected.
				nowStatus=result?BleAgent.STATE_CONNECTED:BleAgent.STATE_DISCONNECTED;
				slaveManager.on_GAP_EstablishLink(nowStatus,tmpConnResult);
			}
			break;
		case 1542: // GAP_TerminateLink
			{
				boolean result=Event.GAP_TerminateLink_handle(buf,pos, dataLength,tmpConnResult);
				nowStatus=result?BleAgent.STATE_DISCONNECTED:BleAgent.STATE_CONNECTED;
				slaveManager.on_GAP_TerminateLink(nowStatus,tmpConnResult);
			}
			break;
		case 1536: // GAP_DeviceInitDone
			{
				boolean result=Event.GAP_DeviceInitDone_handle(buf,pos, dataLength);
				broadcast.sendBroadcast_DeviceInitResult(null,result);
			}
			break;
		case 1537: // GAP_DeviceDiscoveryDone
			{
				DiscoverResult[] slaveDevs=Event.GAP_DeviceDiscoveryDone_handle(buf,pos, dataLength);
				// The discovered devices are broadcast only when at least one was found.
				if(slaveDevs!=null&&slaveDevs.length>0) {
					Platform.getBle().broadcast.sendEnableLinkBroadcast(null,slaveDevs);
				}
			}
			break;

		case 1549: // GAP_DeviceInformation
			Event.GAP_DeviceInformation_handle(buf,pos, dataLength);
			break;
		case 1663: // GAP_HCI_ExtentionCommandStatus
			Event.GAP_HCI_ExtentionCommandStatus_handle(buf,pos, dataLength);
			break;
		}
		// 一次读到多个事件时，继续解析剩余部分
		int exhaustLen=3+dataLength;
		// Example: a 12-byte buffer with length 6 gives exhaustLen 9, so the last 3 bytes are
		// parsed again, and since that is under five bytes they are kept in dataLeft.
		if(buf.length>exhaustLen) {
			int remainingLen=buf.length-exhaustLen;
			byte[] tailArr=new byte[remainingLen];
			System.arraycopy(buf,exhaustLen, tailArr, 0, remainingLen);
			distinguishRespondType(tailArr);
		}
	}
	
	private int nowStatus(boolean result) {
		return result?BleAgent.STATE__SUCESS:BleAgent.STATE__ERROR;
	}
	private BleSlaveManager slaveManager=new BleSlaveManager();
	public BleClient getClient() {
		return BleSlaveManager.getSelectedClient();
	}
	/**
	 * Listeners and clients are dropped first. The port is closed in finally, so it still closes
	 * if closing a stream throws, but only while it is currently owned.
	 */
	public void release() {
		broadcast.unRegisterListeners();
		BleSlaveManager.onPopupAll();
		try {
			if(outputStream!=null)
				outputStream.close();   
			if(inputStream!=null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(serialPort!=null&&portId!=null&&portId.isCurrentlyOwned())
				serialPort.close();
		}
	}
	
}
