/*
 * One decoded meter reading, keyed by the meter's address. Its Time and Date are stamped from the
 * clock when the object is created.
 */
package model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MultimeterReceivedData {
	public String mAddress;
	public byte[] SourceData;
	public int SourceDataLength;
	public int Index;
	public String Mode;
	public String Func;
	public String ValueString;
	public String UnitType;
	public String Unit;
	public double Value;
	/**
	 * Time and Date both format this one instant, so they cannot fall on different sides of
	 * midnight.
	 */
	private final Calendar arrival=Calendar.getInstance();
	/** The time and date the reading arrived. */
	public String Time=new SimpleDateFormat("HH:mm:ss").format(arrival.getTime());
	public String Date=new SimpleDateFormat("yyyy-MM-dd").format(arrival.getTime());
}
