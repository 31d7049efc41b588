/*
 * Appends each chunk of flash data to a single file under DATAS/ in the working directory. The
 * name is the preset one, or, when none is set, the device name plus the first chunk's time. That
 * name is chosen once and kept for later chunks.
 */
package model.offlineRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import model.MultimeterClient;

import storeroom.util.DateUtil;

/**
 * Appends the bytes a meter sends from its flash to a file under DATAS/.
 */
public class OfflineDataModelVariant {
	private MultimeterClient client;
	private String fileName;

	public OfflineDataModelVariant(MultimeterClient client) {
		this.client=client;
	}
	public void preSetFileName(String filename) {
		fileName=filename;
	}
	public void handleData(MultimeterClient client,byte[] data,int datalength) {
		if(fileName==null) {
			fileName="("+this.client.getDevName()+")_"+DateUtil.sf2.format(Calendar.getInstance().getTime())+".dat";
		}
		File dir=new File(System.getProperty("user.dir")+"/DATAS/");
		dir.mkdirs();
		// Opened in append mode, so chunks accumulate. The stream closes even when a write fails,
		// and an I/O error is only printed.
		try(FileOutputStream out=new FileOutputStream(new File(dir,fileName),true)) {
			out.write(data,0,datalength);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
