package storeroom.util;

import java.text.SimpleDateFormat;

public class DateUtil {
	/** A date and time that can stand in a file name. */
	public static final SimpleDateFormat sf2=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
}
