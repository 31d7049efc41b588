/*
 * Keeps one XY line series per linked meter, keyed by its address, and plots each reading's Index
 * against its Value. The class registers itself for broadcasts when it is built. A series must be
 * made by initClientDataModel before that address's readings show, since onRealData drops readings
 * that have no series. Every dataset change is posted to the Swing event thread, so calls made in
 * order run in that order there.
 */
package control;

import javax.swing.SwingUtilities;

import kernal.BleClient;

import main.Platform;

import model.MultimeterReceivedData;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Charts each linked meter's readings, Index against Value, one series per address.
 */
public class ChartControl implements BroadcastAgent.Listener {
	private XYSeriesCollection dataset=new XYSeriesCollection();
	private JFreeChart chart=ChartFactory.createXYLineChart(null,"Index","Value",dataset);

	public ChartControl() {
		Platform.getBle().broadcast.registerListener(this);
	}
	public JFreeChart getChart() {
		return chart;
	}
	public void initClientDataModel(BleClient client) {
		SwingUtilities.invokeLater(()->{
			// Adding only when no series has that address keeps one series per meter if it links
			// again.
			if(dataset.getSeriesIndex(client.getAddress())<0) {
				// an Index seen again, after the readings were saved, replaces its old point
				dataset.addSeries(new XYSeries(client.getAddress(),true,false));
			}
		});
	}
	public void removeSeries(String addr) {
		SwingUtilities.invokeLater(()->{
			int idx=dataset.getSeriesIndex(addr);
			if(idx>=0) dataset.removeSeries(idx);
		});
	}
	@Override
	public void onRealData(int what,MultimeterReceivedData data) {
		SwingUtilities.invokeLater(()->{
			int idx=dataset.getSeriesIndex(data.mAddress);
			if(idx>=0) dataset.getSeries(idx).addOrUpdate(data.Index,data.Value);
		});
	}
}
