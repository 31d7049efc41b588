/*
 * Feeds BleClient notification bytes and checks the decoded readings, CSV saving, the frame
 * written for a key press and flash data storage. Each client first gets a device-name read so its
 * series is set. Its address ends in the name's length, so clients of different series get
 * different addresses.
 */
package kernal;

import static kernal.ProtocolTest.bytes;
import static org.junit.Assert.*;

import control.MainControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import model.ConnHandleResult;
import model.MultimeterClient;
import model.MultimeterReceivedData;

import org.junit.Test;

import storeroom.util.ByteUtil;

public class BleClientTest {
	private ProtocolTest.Recorder rec=new ProtocolTest.Recorder();

	private BleClient client(String devName) {
		BleClient client=new BleClient("AA:BB:CC:DD:EE:0"+devName.length(),rec);
		client.onCharacteristicRead(BleAgent.STATE__SUCESS,devName.getBytes());
		return client;
	}
	private MultimeterReceivedData read(BleClient client,String hex) {
		// Returns the newest reading, or null while no complete one has been stored.
		client.onCharacteristicChanged(new ConnHandleResult(),BleAgent.STATE__SUCESS,bytes(hex));
		List<MultimeterReceivedData> list=client.getReceivedData();
		return list.isEmpty()?null:list.get(list.size()-1);
	}

	@Test
	public void dcVoltFrameGivesFunctionUnitAndValue() {
		BleClient client=client("BT-1");
		// The last two bytes, D2 04, read little-endian are 1234, and the test expects them shown
		// as 12.34 in DC mV.
		MultimeterReceivedData d=read(client,"1A 00 00 00 D2 04");
		assertEquals("DC",d.Func);
		assertEquals("mV",d.Unit);
		assertEquals("12.34",d.ValueString);
		assertEquals(12.34,d.Value,1e-9);
		// With the top bit of the last byte set (84 instead of 04), the same magnitude is expected
		// as negative.
		d=read(client,"1A 00 00 00 D2 84");
		assertEquals("-12.34",d.ValueString);
		assertEquals(-12.34,d.Value,1e-9);
		assertEquals("OL",read(client,"1F 00 00 00 00 00").ValueString);
	}

	@Test
	public void frameSplitOverTwoNotificationsGivesOneReading() {
		BleClient client=client("BT-1");
		// Four bytes alone give no reading. The next two complete the frame, and only one reading
		// is stored.
		assertNull(read(client,"1A 00 00 00"));
		assertEquals("12.34",read(client,"D2 04").ValueString);
		assertEquals(1,client.getReceivedData().size());
	}

	@Test
	public void seriesDecideDigitsAndNcv() {
		// The same value bytes show as 012.34 for a B41 meter. Bytes 60 03 00 00 03 00 read as NCV
		// on OW18 but as ADP on the BT series.
		MultimeterReceivedData d=read(client("B41-2"),"2A 01 00 00 D2 04");
		assertEquals("012.34",d.ValueString);
		assertEquals("kΩ",d.Unit);
		d=read(client("OW18-3"),"60 03 00 00 03 00");
		assertEquals("NCV",d.Func);
		assertEquals("- - -",d.ValueString);
		assertEquals("ADP",read(client("BT-1"),"60 03 00 00 03 00").Func);
	}

	@Test
	public void statusBitsGiveMode() {
		// Status byte 23 is expected to give MAX, REL and HOLD. With 01 80 only HOLD is expected,
		// so the set top bit of the fourth byte adds no mode.
		assertEquals("MAX,REL,HOLD,",read(client("BT-1"),"1A 00 23 00 D2 04").Mode);
		assertEquals("HOLD,",read(client("BT-1"),"1A 00 01 80 D2 04").Mode);
	}

	@Test
	public void saveReceivedDataWritesOneCsvLineAReading() throws Exception {
		BleClient client=client("BT-1");
		// One notification holding two six-byte frames gives two readings. The second, D3 04
		// (1235), is line two with index 2 and value 12.35.
		read(client,"1A 00 00 00 D2 04 1A 00 01 00 D3 04");
		File dir=new File(System.getProperty("user.dir"),"DATAS");
		client.saveReceivedData();
		// Finds the file by its device-name prefix and deletes it after reading. Saving is also
		// expected to empty the reading list.
		File[] csv=dir.listFiles((d,name)->name.startsWith("("+client.getDevName()+")_"));
		assertEquals(1,csv.length);
		List<String> lines=Files.readAllLines(csv[0].toPath());
		csv[0].delete();
		assertEquals(2,lines.size());
		assertTrue(lines.get(1).startsWith("2,\tDC,\t12.35,\tmV,\t"));
		assertTrue(client.getReceivedData().isEmpty());
	}

	@Test
	public void keyWrittenToOw18GoesToSeriesOwHandle() throws Exception {
		BleClient client=client("OW18-3");
		ConnHandleResult conn=new ConnHandleResult();
		// Link handle 5 goes out on the wire as 05 00.
		conn.ConnID=5;
		client.setConnHandle(conn);
		ByteArrayOutputStream out=ProtocolTest.capture();
		MainControl.cWriteCmd(client,MainControl.holdPress,false);
		assertEquals("01 92 FD 06 05 00 19 00 03 01",ByteUtil.getBytesHexStr(out.toByteArray()));
		client.onCharacteristicWrite(BleAgent.STATE__SUCESS);
		// The write callback reports the low byte of the handle last written, 0x19.
		assertEquals(0x19,rec.written);
	}

	@Test
	public void flashTransmitWritesToThePresetFile() throws Exception {
		BleClient client=client("BT-1");
		// In flash-transmit mode the notification bytes go to the preset file unchanged and in
		// order across calls, and give no readings.
		client.setTransmitState(MultimeterClient.STATE_TRANSMIT_FLASH);
		client.preSetFileName("flash-test.dat");
		read(client,"01 02 03");
		read(client,"04");
		File file=new File(System.getProperty("user.dir"),"DATAS/flash-test.dat");
		byte[] data=Files.readAllBytes(file.toPath());
		file.delete();
		assertArrayEquals(bytes("01 02 03 04"),data);
		assertTrue(client.getReceivedData().isEmpty());
	}
}
