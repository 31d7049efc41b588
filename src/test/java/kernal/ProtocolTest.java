/*
 * Tests the shared BleAgent from Platform without a serial port. Each test swaps the agent's
 * private outputStream for a memory buffer to check the bytes it writes, and calls its private
 * distinguishRespondType to hand it event bytes as if they were read from the port. Recorder keeps
 * the last value of each GATT callback so the tests can assert on it. After each test the shared
 * client registry is cleared, so a client linked in one test cannot change how a later test
 * behaves.
 */
package kernal;

import static org.junit.Assert.*;

import control.BroadcastAgent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import main.Platform;

import model.BleClientGattCallback;
import model.BleSlaveManager;
import model.ConnHandleResult;
import model.DiscoverResult;

import org.junit.After;
import org.junit.Test;

import storeroom.util.ByteUtil;

public class ProtocolTest {
	/**
	 * ADDR is the shown form and WIRE the same six bytes in reverse order. The other tests build
	 * matching pairs from this same reversal.
	 */
	static final String ADDR="11:22:33:44:55:0A";
	static final String WIRE="0A 55 44 33 22 11";

	/** Records the callbacks and, like MainControl.clientCall, drops a disconnected client. */
	static class Recorder implements BleClientGattCallback {
		/**
		 * Starts at values the tests never expect, so a callback that was never called fails its
		 * assertion.
		 */
		int state=-1, changed=-1, series=-2;
		byte written;
		public void onConnectionStateChange(String mAddress,int newState) {
			state=newState;
			// Removes the client on disconnect, so getClient returns null afterwards.
			if(newState==BleAgent.STATE_DISCONNECTED) BleSlaveManager.onPopupClient(BleSlaveManager.getClient(mAddress));
		}
		public void onCharacteristicRead(int status,byte attrhandle,byte[] data) {}
		public void onCharacteristicWrite(int status,byte attrhandle) { written=attrhandle; }
		public void onCharacteristicChanged(ConnHandleResult conn,int status,byte[] data) { changed=status; }
		public void onDeviceSeriesRead(int serieid) { series=serieid; }
	}

	/**
	 * Splits on runs of whitespace after trimming, so a leading space gives no empty token. "0A
	 * FF" becomes {10, -1}, because the byte cast wraps values above 127.
	 */
	static byte[] bytes(String hex) {
		String[] parts=hex.trim().split("\\s+");
		byte[] b=new byte[parts.length];
		for(int i=0;i<b.length;i++) b[i]=(byte)Integer.parseInt(parts[i],16);
		return b;
	}
	/** Puts a stream in place of the port's, to read what BleAgent writes. */
	static ByteArrayOutputStream capture() throws Exception {
		Field f=BleAgent.class.getDeclaredField("outputStream");
		f.setAccessible(true);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Sets the field on the shared agent, so later writes from that agent go to this buffer.
		f.set(Platform.getBle(),out);
		return out;
	}
	/** Hands BleAgent the bytes of one serial read. */
	static void feed(String hex) throws Exception {
		Method m=BleAgent.class.getDeclaredMethod("distinguishRespondType",byte[].class);
		m.setAccessible(true);
		m.invoke(Platform.getBle(),(Object)bytes(hex));
	}
	static DiscoverResult meter(String addrName,String wire) {
		DiscoverResult r=new DiscoverResult();
		r.addrName=addrName;
		r.addr=bytes(wire);
		return r;
	}
	/**
	 * Sends a link request, then feeds a link event that carries WIRE and connId. The agent
	 * registers the client under ADDR, and this returns it.
	 */
	static BleClient link(Recorder rec,String connId) throws Exception {
		Platform.getBle().linkRequest(meter(ADDR,WIRE),rec);
		feed("04 FF 13 05 06 00 00 "+WIRE+" "+connId+" 00 50 00 00 00 D0 07 00");
		return BleSlaveManager.getClient(ADDR);
	}

	@After
	public void clearClients() {
		// Without this a client would stay registered, and a later linkRequest for the same meter
		// could be refused.
		BleSlaveManager.getClients().clear();
	}

	@Test
	public void commandsAreWrittenAsTheDongleReadsThem() throws Exception {
		// The " 00".repeat(32) part writes out 32 zero bytes of the expected init command.
		assertEquals("01 00 FE 26 08 05"+" 00".repeat(32)+" 01 00 00 00",ByteUtil.getBytesHexStr(Command.initcmd()));
		ByteArrayOutputStream out=capture();
		Platform.getBle().discoveryRequest();
		Platform.getBle().linkRequest(meter(ADDR,WIRE),new Recorder());
		Platform.getBle().terminateLinkRequest(new byte[]{5,0});
		// The three requests arrive back to back with no separator, in call order. WIRE is
		// embedded in the link request.
		assertEquals("01 04 FE 03 03 01 00 01 09 FE 09 00 00 00 "+WIRE+" 01 0A FE 03 05 00 13",ByteUtil.getBytesHexStr(out.toByteArray()));
	}

	@Test
	public void discoveryDoneGivesShownAndWireAddresses() throws Exception {
		DiscoverResult[][] found=new DiscoverResult[1][];
		Platform.getBle().broadcast.registerListener(new BroadcastAgent.Listener() {
			public void onEnableLink(Object src,DiscoverResult[] slaves) { found[0]=slaves; }
		});
		feed("04 FF 14 01 06 00 02 00 00 01 55 44 33 22 11 00 00 03 55 44 33 22 11");
		assertEquals("11:22:33:44:55:01",found[0][0].addrName);
		assertEquals("11:22:33:44:55:03",found[0][1].addrName);
		// The wire bytes are kept as received, while addrName shows them reversed and
		// colon-separated.
		assertArrayEquals(bytes("03 55 44 33 22 11"),found[0][1].addr);
		found[0]=null;
		// Feeds a different event after resetting found, to show that this event does not call
		// onEnableLink.
		feed("04 FF 04 01 06 01 00");
		assertNull(found[0]);
	}

	@Test
	public void establishedLinkFindsTheClientAndReadsItsName() throws Exception {
		Recorder rec=new Recorder();
		ByteArrayOutputStream out=capture();
		BleClient client=link(rec,"05");
		assertEquals(BleAgent.STATE_CONNECTED,rec.state);
		assertEquals(5,client.getConnID());
		// Linking also makes the agent write a further request, which must be the last bytes
		// written.
		assertTrue(ByteUtil.getBytesHexStr(out.toByteArray()).endsWith("01 B4 FD 08 05 00 01 00 FF FF 00 2A"));
		feed("04 FF 0C 09 05 00 05 00 06 05 03 00 42 34 31");
		assertEquals(1,rec.series);
		assertTrue(client.getBleSeries().isB41());
	}

	@Test
	public void nonZeroStatusGivesFailure() throws Exception {
		Recorder rec=new Recorder();
		BleClient client=link(rec,"05");
		feed("04 FF 0E 1B 05 01 05 00 08 2E 00 1A 00 00 00 D2 04");
		// An event with a nonzero status reaches onCharacteristicChanged as STATE__ERROR and
		// stores no received data.
		assertEquals(BleAgent.STATE__ERROR,rec.changed);
		assertTrue(client.getReceivedData().isEmpty());
		Platform.getBle().linkRequest(meter("11:22:33:44:55:0B","0B 55 44 33 22 11"),rec);
		// A failed link event for a second meter reports DISCONNECTED. Recorder then drops that
		// meter, so it is not registered.
		feed("04 FF 13 05 06 3E 00 0B 55 44 33 22 11 FF FF 00 00 00 00 00 00 00");
		assertEquals(BleAgent.STATE_DISCONNECTED,rec.state);
		assertNull(BleSlaveManager.getClient("11:22:33:44:55:0B"));
	}

	@Test
	public void eventsSplitOrJoinedAcrossReadsAreAllHandled() throws Exception {
		Recorder rec=new Recorder();
		Platform.getBle().linkRequest(meter(ADDR,WIRE),rec);
		// One event split across three reads. The agent must keep the partial bytes until the
		// event is complete.
		feed("04 FF 13");
		feed("05 06 00 00 "+WIRE);
		feed("05 00 50 00 00 00 D0 07 00");
		assertEquals(BleAgent.STATE_CONNECTED,rec.state);
		// Two events joined in one read must both be handled. The second one leaves the meter
		// disconnected and removed.
		feed("04 FF 06 7F 06 00 0A FE 00 04 FF 06 06 06 00 05 00 16");
		assertEquals(BleAgent.STATE_DISCONNECTED,rec.state);
		assertNull(BleSlaveManager.getClient(ADDR));
	}
}
