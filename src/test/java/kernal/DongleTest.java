/*
 * Runs the full serial protocol end to end against a Python process that serves a pseudo-terminal
 * at the path named by the gnu.io.rxtx.SerialPorts property. The test starts the application,
 * registers a BroadcastAgent listener that copies callbacks into the fields below, then drives the
 * steps in order: open, discover, link, live readings, hold, disconnect and release. Each step
 * waits on the fields through await.
 */
package kernal;

import static org.junit.Assert.*;

import control.BroadcastAgent;
import control.MainControl;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import main.Platform;

import model.BleSlaveManager;
import model.DiscoverResult;
import model.MultimeterReceivedData;

import org.junit.Test;

/** The whole protocol, run against the stand-in dongle (stubs/dongle.py) on a pseudo-terminal. */
public class DongleTest {
	/**
	 * Action strings from every broadcast. The list is copy-on-write because callbacks add to it
	 * while the test thread streams over it.
	 */
	private final List<String> log=new CopyOnWriteArrayList<String>();
	/**
	 * Newest reading per meter address, replaced on each onRealData call.
	 */
	private final Map<String,MultimeterReceivedData> latest=new ConcurrentHashMap<String,MultimeterReceivedData>();
	/**
	 * These two are volatile because listener callbacks set them on other threads while await
	 * polls them from the test thread.
	 */
	private volatile DiscoverResult[] found;
	private volatile boolean initDone;

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds, then fails unless the condition has
	 * become true.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for(int i=0;i<100&&!done.getAsBoolean();i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void stubDongleRunsEveryJob() throws Exception {
		String port=System.getProperty("gnu.io.rxtx.SerialPorts");
		Process dongle=new ProcessBuilder("python3","stubs/dongle.py",port).inheritIO().start();
		try {
			// Waits for the Python process to create the port path before anything tries to open
			// it.
			await(()->new File(port).exists());
			// Starts the application only once per JVM, so a main control left by an earlier run
			// is reused.
			if(Platform.getMainControl()==null) Platform.main(new String[0]);
			// The empty task returns only after the Swing events queued during startup have run.
			SwingUtilities.invokeAndWait(()->{});
			MainControl mainCtr=Platform.getMainControl();
			BleAgent ble=Platform.getBle();
			ble.broadcast.registerListener(new BroadcastAgent.Listener() {
				public void onAction(Object src,String action) { log.add(action); }
				public void onDeviceInitResult(Object src,boolean result) { initDone=result; }
				public void onEnableLink(Object src,DiscoverResult[] slaves) { found=slaves; }
				public void onRealData(int what,MultimeterReceivedData data) { latest.put(data.mAddress,data); }
			});
			ble.setUserSelectedPort(port);
			ble.openSeriesPort();
			await(()->initDone);
			ble.discoveryRequest();
			await(()->found!=null);
			assertEquals(3,found.length);
			assertEquals("11:22:33:44:55:03",found[2].addrName);

			// Links the first and third discovered meters. Once linked, each can be looked up by
			// its shown address.
			assertTrue(ble.linkRequest(found[0],mainCtr.clientCall));
			assertTrue(ble.linkRequest(found[2],mainCtr.clientCall));
			BleClient bt=BleSlaveManager.getClient(found[0].addrName), ow=BleSlaveManager.getClient(found[2].addrName);
			await(()->bt.getBleSeries().getSeriesID()!=-1&&ow.getBleSeries().isOW18());
			// A second request for a meter that is already linked returns false.
			assertFalse(ble.linkRequest(found[0],mainCtr.clientCall));
			await(()->latest.containsKey(bt.getAddress())&&latest.containsKey(ow.getAddress()));
			MultimeterReceivedData dc=latest.get(bt.getAddress());
			assertEquals("DC",dc.Func);
			assertEquals("V",dc.Unit);
			// The numeric reading must agree with its own text form.
			assertEquals(dc.Value,Double.parseDouble(dc.ValueString),1e-9);
			assertEquals("AC",latest.get(ow.getAddress()).Func);

			MainControl.cWriteCmd(ow,MainControl.holdPress,false);
			// Drops older readings so the wait below can only pass on a reading sent after the
			// hold command.
			latest.clear();
			await(()->latest.containsKey(ow.getAddress())&&latest.get(ow.getAddress()).Mode.contains("HOLD"));
			ow.disconnect();
			await(()->BleSlaveManager.getClient(ow.getAddress())==null);
			// Checks that both "Wr:" and "Rn:" actions were broadcast at some point in the run.
			assertTrue(log.stream().anyMatch(s->s.startsWith("Wr:"))&&log.stream().anyMatch(s->s.startsWith("Rn:")));

			ble.release();
			assertTrue(BleSlaveManager.getClients().isEmpty());
			assertFalse(ble.portId.isCurrentlyOwned());
		} finally {
			// Stops the process on success or failure, so the pseudo-terminal does not outlive the
			// test.
			dongle.destroy();
		}
	}
}
