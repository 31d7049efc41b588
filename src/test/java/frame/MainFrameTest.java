/*
 * Drives one meter through linking, selection, a series read and unlinking. At each step it checks
 * the window's lists, the chart's series and the key buttons. Every check first waits on the Swing
 * event thread, because the window and chart post their updates there.
 */
package frame;

import static org.junit.Assert.*;

import control.MainControl;

import frame.view.MultiListItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import kernal.BleAgent;
import kernal.BleClient;

import main.Platform;

import model.BleSlaveManager;

import org.junit.Test;

public class MainFrameTest {
	/**
	 * Every component in the list is taken to be a MultiListItem.
	 */
	private static MultiListItem item(Container list,String addr) {
		for(Component c:list.getComponents()) {
			if(((MultiListItem)c).addr.equals(addr)) return (MultiListItem)c;
		}
		return null;
	}
	private static void waitForWindow() throws Exception {
		// An empty task queued and waited on runs only after every task queued before it.
		SwingUtilities.invokeAndWait(()->{});
	}

	@Test
	public void connectedMeterIsListedChartedSelectedAndRemoved() throws Exception {
		// Starts the program only if no MainControl exists yet, so the tests share one instance.
		if(Platform.getMainControl()==null) Platform.main(new String[0]);
		MainControl mainCtr=Platform.getMainControl();
		MainFrame frame=mainCtr.launchMainFrame();
		String addr="AA:BB:CC:DD:EE:06";
		BleSlaveManager.onCreateClient(addr,mainCtr.clientCall);
		BleClient client=BleSlaveManager.getClient(addr);
		client.onConnectionStateChange(BleAgent.STATE_CONNECTED);
		waitForWindow();
		MultiListItem mit=item(frame.mitsPane,addr), sit=item(frame.sitsPane,addr);
		assertNotNull(mit);
		assertNotNull(sit);
		assertTrue(mainCtr.getChartCtr().getChart().getXYPlot().getDataset().indexOf(addr)>=0);

		SwingUtilities.invokeAndWait(()->mit.dispatchEvent(new MouseEvent(mit,MouseEvent.MOUSE_CLICKED,0,0,1,1,1,false)));
		waitForWindow();
		assertEquals(UIManager.getColor("List.selectionBackground"),sit.getBackground());
		// No key buttons exist while the series is unknown.
		assertEquals(0,frame.cmdPane.getComponentCount());
		// Reading the name "OW18-3" sets the series, which gives seven key buttons plus the
		// long-press box, 8 components in all.
		client.onCharacteristicRead(BleAgent.STATE__SUCESS,"OW18-3".getBytes());
		waitForWindow();
		assertEquals(8,frame.cmdPane.getComponentCount());

		client.onConnectionStateChange(BleAgent.STATE_DISCONNECTED);
		mainCtr.onPopupItem("AA:BB:CC:DD:EE:FF");
		waitForWindow();
		assertNull(item(frame.mitsPane,addr));
		assertNull(item(frame.sitsPane,addr));
		assertNull(BleSlaveManager.getClient(addr));
		assertEquals(-1,mainCtr.getChartCtr().getChart().getXYPlot().getDataset().indexOf(addr));
	}
}
