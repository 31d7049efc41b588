/*
 * Holds one meter's connection and transfer state and turns its streamed bytes into readings. Live
 * bytes go to handleReceivedData_common, which joins them with the bytes left from the last call
 * and decodes each six-byte frame into a MultimeterReceivedData. Each reading is appended to the
 * in-memory list and broadcast at once. saveReceivedData later writes that list to a CSV file and
 * empties it. Bytes from the meter's stored records go instead to the offline data model that the
 * constructor creates for this client.
 */
package model;

import frame.i18n.StringRes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kernal.BleAgent;
import kernal.BleClient;

import main.Platform;

import model.offlineRec.OfflineDataModelVariant;

import storeroom.util.DateUtil;
import storeroom.util.FuncUnit;
import storeroom.util.RateUnit;

public class MultimeterClient {

	
    protected String TAG = "MultimeterClient";
    protected static final boolean DEBUG = false;
    protected static final boolean INFO = true;
    
    private static int IntervalTime = 0;
    
	public static void setIntervalTime(int intervalTime) {
		IntervalTime = intervalTime;
	}
    
    protected void MSG_DEBUG(String string) {
        if (DEBUG) {
            System.out.println(TAG+"#  "+string);
        }
    }
    
    protected void MSG_ERROR(String string) {
        System.err.println(TAG+"#  "+string);
    }
    
    protected void MSG_INFO(String string) {
        if (INFO) {
            System.out.println(TAG+"#info:  "+string);
        }
    }
    
    /**
     * Each code is the bit the constant stands for in the frame's status word, listed from bit 13
     * down to bit 0, so a constant's position in values() is 13 minus its code.
     */
    public static enum Status{
    	VBAR(0x0D),  LPF1(0x0C),  LPF0(0x0B), 
    	UL(0x0A),    PMAX(0x09),  PMIN(0x08),
    	RMR(0x07),    OL(0x06),    MAX(0x05),
    	MIN(0x04),    Bat(0x03),   AUTO(0x02),
    	REL(0x01),    HOLD(0x00);
    	
    	private Status(int code){
    		this.order=code;
    	}

    	private boolean on=false;
    	private int order=-1;

    }
 
    public static final int STATE_DISCONNECTED = 1;		// Bluetooth connection closed
    public static final int STATE_CONNECTING = 2;		// Bluetooth connection is establishing
    public static final int STATE_CONNECTED = 3;        // Bluetooth connection is established

    public static final int STATE_TRANSMIT_REAL_TIME = 1;
    public static final int STATE_TRANSMIT_FLASH = 2;
    
    public static final int REASON_CONNECT_SUCCESS = 1;
    public static final int REASON_CONNECT_FAIL = 2;
    public static final int REASON_CONNECTION_LOST = 3;
    public static final int REASON_DEVICE_UNAUTHORIZE = 4;
    public static final int REASON_SWITCH_PAGE = 5;
    public static final int REASON_SERIES_UNAUTHORIZE = 6;

    public static final int ID_VERIFY = 0;
    public static final int READ_DEVICEINFO = 1;
    public static final int WRITE_STARTRECORD = 2;
    public static final int WRITE_READFLASH = 3;
    public static final int WRITE_READLEN = 4;
    public static final int WRITE_STOP_RECORD = 5;
    public static final int WRITE_RENAME_CMD = 6;

    protected int mState = STATE_DISCONNECTED;
    protected int mTransmitState = STATE_TRANSMIT_REAL_TIME;
    protected String mAddress;
    public  boolean needSingleton=false;
    
    protected List<MultimeterReceivedData> mDataList;
    
    private OfflineDataModelVariant offlineDataModel;
    protected BleAgent ag;
    
    public MultimeterClient(String address) {
        mAddress = address;
        mState = MultimeterClient.STATE_DISCONNECTED;
        mDataList = new ArrayList<MultimeterReceivedData>();
        offlineDataModel = new OfflineDataModelVariant(this);
    }

    /**
     * Compares addresses exactly, so case matters here although BleSlaveManager ignores it;
     * because it takes a MultimeterClient, it overloads rather than overrides equals(Object).
     */
    public boolean equals(MultimeterClient client){
    	return this.mAddress.equals(client.getAddress());
    }

    public void setState(int state) {
        MSG_DEBUG("setState, newState = " + state);
        mState = state;
    }

    public int getState() {
        return mState;
    }

    /**
     * Any int is stored; only STATE_TRANSMIT_FLASH makes isOnFlashTransmit true, and other values
     * print nothing.
     */
    public void setTransmitState(int state) {
        mTransmitState = state;
        
        switch(state) {
        case STATE_TRANSMIT_REAL_TIME:
        	System.out.println("########setTransmitState:REAL_TIME");
        	break;
        	
        case STATE_TRANSMIT_FLASH:
        	System.out.println("########setTransmitState:FLASH");
        	break;
        	
        default:
        	break;
        }
    }

    public boolean isOnFlashTransmit() {
        return mTransmitState == STATE_TRANSMIT_FLASH;
    }

    public String getAddress() {
        return mAddress;
    }
    
    public String getDevName() {
    	return mAddress.replace(":","_");
    }

    public List<MultimeterReceivedData> getReceivedData() {
        return mDataList;
    }

    public void clearReceivedData() {
        MSG_DEBUG("clearReceivedData");
        mDataList.clear();
    }

    /**
     * Does nothing for an empty list. Each reading becomes one GBK-encoded line in DATAS under the
     * working directory, numbered from 1 with fields split by ",\t". The list is emptied only
     * after the file is written, so after a create or write failure the readings stay for a later
     * try.
     */
    public void saveReceivedData() {
        if (mDataList == null || mDataList.size() <= 0) {
            return;
        }

        MSG_DEBUG("saveReceivedData, DataSize: " + mDataList.size());
        String date = DateUtil.sf2.format(Calendar.getInstance().getTime());
        String clientString = getDevName();// convert from xx:xx:xx:xx:xx to xx_xx_xx_xx_xx

        MSG_DEBUG("saveReceivedData @ " + clientString + "_" + date + ".csv");

        try {
            String path = System.getProperty("user.dir");
            File dataDir = new File(path+"/DATAS/");
            if (!dataDir.exists()) {
            	dataDir.mkdirs();
            }
            // The address part is wrapped in parentheses, as in "(AA_BB_CC_DD_EE_FF)_" followed by
            // the formatted date and ".csv".
            File file = new File(dataDir, "(" + clientString + ")_" + date + ".csv");

            try (FileOutputStream output = new FileOutputStream(file);
                    OutputStreamWriter doutput = new OutputStreamWriter(output, "GBK")) {
                for (int i = 0; i < mDataList.size(); i++) {
                    MultimeterReceivedData data = mDataList.get(i);
                    String dataString = (i+1) + ",\t" + 
                    							    data.Func + ",\t" + 
                    							    data.ValueString + ",\t" + 
                    							    data.Unit + ",\t" + 
                    							    data.Time + ",\t\t" + 
                    							    data.Date + "\r\n";
                    doutput.write(dataString);
                }
            }
        } catch (FileNotFoundException  e) {
            MSG_ERROR("Create file: " + clientString + "_" + date + ".csv fail");
            return;
        } catch (IOException e) {
            MSG_ERROR("Write file: " + clientString + "_" + date + ".csv fail");
            return;
        }

        mDataList.clear();
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @SuppressWarnings("unused")
	private static final int ONE_DATA_LENGTH = 14;
    /**
     * Each live frame is six bytes: a function/unit word, a status word and a value word, each
     * sent low byte first.
     */
    private static final int COMMON_ONE_DATA_LENGTH = 6;
    
    /**
     * The tail of the last call's input that was too short for a frame; it is put in front of the
     * next call's bytes.
     */
    private byte[] mDataLeft;
    private int mDataLeftLength = 0;
    private static final int ERROR_NONE = 0;
    private static final int ERROR_INCORRECT_SIGN_BYTE = 1;
    private static final int ERROR_INCORRECT_SPACE_BYTE = 2;
    private static final int ERROR_INCORRECT_EOF_BYTE = 3;
    @SuppressWarnings("unused")
	private static final int ERROR_INCORRECT_ENTER_BYTE = 4;

    private double unifiedUnit(double oValue, String oUnit){
    	double v=oValue;
        if(oUnit.equalsIgnoreCase("mV")||oUnit.equalsIgnoreCase("\u6e2dA")||oUnit.equalsIgnoreCase("\u60df")||oUnit.equalsIgnoreCase("nF")||oUnit.equalsIgnoreCase("Hz")){
        	BigDecimal df = new BigDecimal(oValue);
            v = df.setScale(5, BigDecimal.ROUND_HALF_DOWN).doubleValue();
        }else if(oUnit.equalsIgnoreCase("A")||oUnit.equalsIgnoreCase("M\u60df")||oUnit.equalsIgnoreCase("MHz")){
            v=oValue*1000;
        }
        return v;
    }
    
    private boolean onCommonPrint=false;
    /**
     * On null input or a length below 1 it only logs an error and keeps the leftover bytes. client
     * must be a BleClient, since each frame casts it to read the series.
     */
    public void handleReceivedData_common(MultimeterClient client, byte[] data, int datalength) {
        if (client == null || data == null || datalength <= 0) {
            MSG_ERROR("handleReceivedData, Invalid argument");
            return;
        }

        // Leftover and new bytes are joined; for example, 4 leftover plus 10 new gives 14 bytes,
        // so two frames are decoded and 2 bytes are kept for the next call.
        ByteBuffer buffer = ByteBuffer.allocate(mDataLeftLength + datalength);
        if (mDataLeftLength > 0 && mDataLeft != null) {
            buffer.put(mDataLeft);
        }
        buffer.put(data, 0, datalength);

        byte[] tmp = buffer.array();
        int length = mDataLeftLength + datalength;
        
        int result = MultimeterClient.ERROR_NONE;
        int index = 0;
        while(length >= COMMON_ONE_DATA_LENGTH){
            StringBuilder ModeBuilder=new StringBuilder();
            String UnitType="";
            
            byte lowByte = 0;
            byte highByte = 0;
            String Func = "";
            String Unit = "";
            String Mode = "";
            String ValueString = "";
            double Value = 0;
            boolean negative = false;

            lowByte = tmp[index++];
            highByte =tmp[index++];
            
            // Bits 0-2 place the decimal point, bits 3-5 pick the prefix and bits 6-9 pick the
            // function. For example, bytes 0x1A 0x00 give 0x001A: range 2, prefix 3 (m) and
            // function 0 (DC volts).
            int funcAndUnit=(lowByte&0xFF)|(0xFF00&(highByte<<8));
            int range=funcAndUnit&0x0007;// decimal point position
        	
        	String valueUnit="";
        	switch((funcAndUnit&0x0038)>>3){
				case 0:
					valueUnit=RateUnit.p.toString();break;
				case 1:
					valueUnit=RateUnit.n.toString();break;
				case 2:
					valueUnit=RateUnit.u.toString();break;
				case 3:
					valueUnit=RateUnit.m.toString();break;
				case 4:
					valueUnit=RateUnit.None.toString();break;
				case 5:
					valueUnit=RateUnit.K.toString();break;
				case 6:
					valueUnit=RateUnit.M.toString();break;
				case 7:
					valueUnit=RateUnit.G.toString();break;
        	}
        	// Percent takes no prefix; HFEC, NCV and ADP use the function name as their unit;
        	// function codes 14 and 15 give "Null".
        	switch((funcAndUnit&0x03C0)>>6){
				case 0:
					Func=FuncUnit.DC.toString();UnitType=StringRes.getString("unit.volt");Unit=valueUnit+UnitType;break;
				case 1:
					Func=FuncUnit.AC.toString();UnitType=StringRes.getString("unit.volt");Unit=valueUnit+UnitType;break;
				case 2:
					Func=FuncUnit.DC.toString();UnitType=StringRes.getString("unit.ampere");Unit=valueUnit+UnitType;break;
				case 3:
					Func=FuncUnit.AC.toString();UnitType=StringRes.getString("unit.ampere");Unit=valueUnit+UnitType;break;
				case 4:
					Func=FuncUnit.OHM.toString();UnitType=StringRes.getString("unit.ohm");Unit=valueUnit+UnitType;break;
				case 5:
					Func=FuncUnit.F.toString();UnitType=StringRes.getString("unit.farad");Unit=valueUnit+UnitType;break;
				case 6:
					Func=FuncUnit.Hz.toString();UnitType=StringRes.getString("unit.Hz");Unit=valueUnit+UnitType;break;
				case 7:
					Func=FuncUnit.Percent.toString();UnitType=StringRes.getString("unit.percent");Unit=UnitType;break;
				case 8:
					Func=FuncUnit.Centigrade.toString();UnitType=StringRes.getString("unit.centigrade");Unit=valueUnit+UnitType;break;
				case 9:
					Func=FuncUnit.Fahrenheit.toString();UnitType=StringRes.getString("unit.fahrenheit");Unit=valueUnit+UnitType;break;
				case 10:
					Func=FuncUnit.Diode.toString();UnitType=StringRes.getString("unit.volt");Unit=valueUnit+UnitType;break;
				case 11:
					Func=FuncUnit.Continuity.toString();UnitType=StringRes.getString("unit.ohm");Unit=valueUnit+UnitType;break;	
				case 12:
					Func=FuncUnit.HFEC.toString();Unit=Func;UnitType=Func;break;
				case 13:
					{
						BleClient bc=(BleClient)client;
						// Code 13 means NCV only on an OW18 series device and ADP on any other.
						if(bc.getBleSeries().isOW18()){
							Func=FuncUnit.NCV.toString();Unit=Func;System.out.println("isOW18 NCV");
						}else{
							Func=FuncUnit.ADP.toString();Unit=Func;System.out.println("else ADP");
						}
					}
					break;

				default:
					Unit="Null";Func="Null";UnitType="Null";
					break;
			}
        	
            lowByte = tmp[index++];
            highByte = tmp[index++];

            // 16-bit status word, kept to bits 0-13, the ones a Status stands for
            int status=twoBytesToShort(highByte,lowByte)&0x3FFF;        
            char[] binary = Integer.toBinaryString(status).toCharArray();
            
            Status[] allStatus=Status.values();
            int n=0;
            final int al=allStatus.length;
            final int bl=binary.length;
            // The binary string drops leading zeros, so its first digit lines up with values()
            // index al-bl. For example, status 0x0005 gives "101", read at indexes 11 to 13, which
            // sets AUTO and HOLD, and Mode becomes "AUTO,HOLD,".
            for(int m=0;m<al;m++){
            	if(m>=(al-bl)){
            		if(binary[n]=='1'){
            			ModeBuilder.append(allStatus[m].name());ModeBuilder.append(",");
            			if(onCommonPrint)System.out.println("Status: "+allStatus[m].name()+","+binary[n]+"("+m+"),");
            		}
            		n++;
            	}
            }
            
            Mode=ModeBuilder.toString();

			lowByte = tmp[index++];
			highByte = tmp[index++];

            // The top bit is the sign and the low 15 bits are the magnitude; highByte>>7 keeps the
            // byte's sign, so any high byte with bit 7 set marks a negative value, and 0x84D2
            // reads as -1234.
            int valueWord=(lowByte&0xFF)|(0xFF00&(highByte<<8));
			negative = (highByte>>7)!=0;
			valueWord=valueWord&0x7FFF;

            double magnitude=valueWord;// original value.
            
            int point=-1;
           	// Ranges 1 to 4 divide by 10 to the power of the range, so 1234 at range 2 gives
           	// 12.34; ranges 6 and 7 keep the text UL or OL, and every other range is replaced by
           	// the number's text just below.
           	switch(range){
				case 0:
					ValueString="00000";break;
				case 1:
					magnitude=magnitude/10.0;ValueString="0000.0";break;
				case 2:
					magnitude=magnitude/100.0;ValueString="000.00";break;
				case 3:
					magnitude=magnitude/1000.0;ValueString="00.000";break;
				case 4:
					magnitude=magnitude/10000.0;ValueString="0.0000";break;
				case 6:
					ValueString="UL";
					break;
				case 7:
					ValueString="OL";
					break;
				default:
					ValueString="err point";break;
       	}
       	
       	if(!(ValueString.equals("UL")||ValueString.equals("OL"))){
       		ValueString=String.valueOf(magnitude);
       	}
       	
       	// For NCV the scaled number 0 to 4 becomes "EF" or one to four dashes; any other number
       	// keeps its numeric text.
       	if(Func.equalsIgnoreCase(FuncUnit.NCV.toString())){
       		switch((int)magnitude){
	       		case 0:ValueString="EF";break;
	       		case 1:ValueString="-";break;
	       		case 2:ValueString="- -";break;
	       		case 3:ValueString="- - -";break;
	       		case 4:ValueString="- - - -";break;
       		}
       	}else{
       		BleClient bc=(BleClient)client;
       		// For ranges 1-4 the text is rebuilt from the raw digits so that trailing zeros stay:
       		// B41 pads to five digits, others to four, and the point goes range places from the
       		// right. For example, 1234 at range 2 gives "012.34" on B41 and "12.34" elsewhere.
       		if(bc.getBleSeries().isB41()){
       			switch(range){
					case 1:
					case 2:
					case 3:
					case 4:
						String digits=String.format("%05d",valueWord);point=5-range;
						ValueString=digits.substring(0,point)+"."+digits.substring(point);
						break;
           		}
       		}else{
       			switch(range){
					case 1:
					case 2:
					case 3:
					case 4:
						String digits=String.format("%04d",valueWord);point=4-range;
						ValueString=digits.substring(0,point)+"."+digits.substring(point);
						break;
           			}
           		}
           	}
           	
       		// The sign goes on both the number and the text, so UL and OL can read "-UL" or "-OL".
       		if(negative){
       			Value=-magnitude;
       			ValueString="-"+ValueString;
       		}else{
       			Value=magnitude;
       		}

            MultimeterReceivedData receivedData = new MultimeterReceivedData();
            // The frame's own six bytes, ending at the current index, are copied out as the
            // record's raw source.
            ByteBuffer source = ByteBuffer.allocate(COMMON_ONE_DATA_LENGTH);
            source.put(tmp, index - COMMON_ONE_DATA_LENGTH, COMMON_ONE_DATA_LENGTH);

            receivedData.mAddress = mAddress;
            receivedData.SourceData = source.array();
            receivedData.SourceDataLength = COMMON_ONE_DATA_LENGTH;
            // Index is the reading's position in mDataList before it is added, so it starts at 0
            // again after a save or clear.
            receivedData.Index = mDataList.size();
            receivedData.Mode = Mode;
            receivedData.Func = Func;
            receivedData.ValueString = ValueString;
            receivedData.UnitType = UnitType;
            receivedData.Unit = Unit;
            receivedData.Value = Value;
            
            mDataList.add(receivedData);
            // Each reading is broadcast as soon as it is decoded, before the remaining frames of
            // this call.
            Platform.getBle().broadcast.sendRealDataBroadcast(0, receivedData);
            
        	length = length - COMMON_ONE_DATA_LENGTH;
        }

        if (result != MultimeterClient.ERROR_NONE) {
            MSG_ERROR("handleReceivedData, Parse received data fail, result = " + result);
            return;
        }

        // Fewer than six bytes remain here; they are copied out so the next call starts with them,
        // and an exact fit clears the leftover.
        if (length > 0) {
        	ByteBuffer temp = ByteBuffer.allocate(length);
        	temp.put(tmp, index, length);
            mDataLeft = temp.array();
            mDataLeftLength = length;
        } else {
        	mDataLeft = null;
        	mDataLeftLength = 0;
        }
	}
    
    /**
     * Joins the bytes high first, so the caller passes the low-first status bytes in swapped
     * order.
     */
    private short twoBytesToShort(byte high,byte low){
    	return (short)((high&0xff)<<8 | (low&0xff));
    }
    
    /**
     * Stored-record bytes bypass the live parser and its leftover buffer.
     */
    protected void handleReceivedData_flash2(MultimeterClient client, byte[] data, int datalength) {
        offlineDataModel.handleData(client, data, datalength);
    }
    public void preSetFileName(String filename){
    	offlineDataModel.preSetFileName(filename);
    }
}
