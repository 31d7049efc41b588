package model;

/**
 * The meter's series, known from its name: OW18 meters use SeriesOW's handles, B41 and the others
 * SeriesBT's.
 */
public class BleSeries {
	public static final int UNKNOWN=-1;
	public static final int BT=0;
	public static final int B41=1;
	public static final int OW18=2;
	private int seriesID=UNKNOWN;

	public BleSeries(String devName) {
		if(devName!=null) {
			// OW18 is checked first, so a name holding both OW18 and B41 gives OW18. Any other
			// non-null name gives BT.
			seriesID=devName.contains("OW18")?OW18:devName.contains("B41")?B41:BT;
		}
	}
	public int getSeriesID() {
		return seriesID;
	}
	public boolean isOW18() {
		return seriesID==OW18;
	}
	public boolean isB41() {
		return seriesID==B41;
	}
	public byte[] getHandle(byte lowByte) {
		// UNKNOWN, BT and B41 all use SeriesBT's handles.
		return isOW18()?SeriesOW.getHandle(lowByte):SeriesBT.getHandle(lowByte);
	}
}
