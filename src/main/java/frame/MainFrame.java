/*
 * Builds the main window. It has a toolbar to open the serial port, scan, link, unlink and save, a
 * list of linked meters, a chart above the selected meter's reading and a log, the key buttons and
 * a status bar. Toolbar actions call BleAgent, and BleAgent's broadcasts come back through the
 * Listener callbacks. Those callbacks, like every panel change here, post their UI updates to the
 * Swing event thread. The disconnect, save, key and reading paths all act on the meter
 * BleSlaveManager reports as selected.
 */
package frame;

import control.BroadcastAgent;
import control.MainControl;

import frame.i18n.StringRes;
import frame.view.MultiListItem;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kernal.BleAgent;
import kernal.BleClient;

import main.Platform;

import model.BleSlaveManager;
import model.DiscoverResult;
import model.MultimeterReceivedData;

import org.jfree.chart.ChartPanel;

public class MainFrame extends JFrame implements BroadcastAgent.Listener {
	private BleAgent ble=Platform.getBle();
	private MainControl mainCtr=Platform.getMainControl();
	private JComboBox<String> portCb=new JComboBox<String>();
	private JComboBox<String> foundCb=new JComboBox<String>();
	/**
	 * Discovery results in the same order as foundCb's items, so a combo index picks its
	 * DiscoverResult. It stays empty until a scan finishes.
	 */
	private DiscoverResult[] found=new DiscoverResult[0];
	/**
	 * Package-visible, like the next two panes, so tests in this package can inspect the linked
	 * list, the selected-meter row and the key buttons.
	 */
	JPanel mitsPane=new JPanel();
	JPanel sitsPane=new JPanel(new FlowLayout(FlowLayout.LEFT));
	JPanel cmdPane=new JPanel(new FlowLayout(FlowLayout.LEFT));
	/**
	 * Read each time a key button is pressed, so a change applies to every key sent afterwards.
	 */
	private JCheckBox longPressCb=new JCheckBox(StringRes.getString("mainFrame.longPress"));
	private JLabel readingLbl=new JLabel(" ");
	private JLabel portLbl=new JLabel(" ");
	private JLabel dongleLbl=new JLabel(" ");
	private JTextArea logArea=new JTextArea();

	public MainFrame() {
		super(StringRes.getString("mainFrame.title"));
		setSize(new Dimension(1000,700));
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// EXIT_ON_CLOSE still runs the window listeners first, so the agent is released before the
		// program exits.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ble.release();
			}
		});

		JMenuBar menuBar=new JMenuBar();
		JMenu help=new JMenu(StringRes.getString("mainFrame.help"));
		JMenuItem about=new JMenuItem(StringRes.getString("mainFrame.about"));
		about.addActionListener(e->AboutDlg.getInstance(this).setVisible(true));
		help.add(about);
		menuBar.add(help);
		setJMenuBar(menuBar);

		// Only serial ports are offered. The combo is editable so a port it does not list can be
		// typed in.
		Enumeration<?> ports=CommPortIdentifier.getPortIdentifiers();
		while(ports.hasMoreElements()) {
			CommPortIdentifier id=(CommPortIdentifier)ports.nextElement();
			if(id.getPortType()==CommPortIdentifier.PORT_SERIAL) portCb.addItem(id.getName());
		}
		portCb.setEditable(true);
		// Sizes the combo for a colon-separated address before any scan fills it.
		foundCb.setPrototypeDisplayValue("00:00:00:00:00:00");
		JPanel toolPane=new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolPane.add(new JLabel(StringRes.getString("mainFrame.port")));
		toolPane.add(portCb);
		toolPane.add(button("mainFrame.open",()->{
			ble.setUserSelectedPort((String)portCb.getSelectedItem());
			ble.openSeriesPort();
		}));
		toolPane.add(button("mainFrame.scan",()->ble.discoveryRequest()));
		toolPane.add(foundCb);
		toolPane.add(button("mainFrame.connect",()->{
			// With no scan result selected the index is -1 and no link request is sent.
			if(foundCb.getSelectedIndex()>=0) ble.linkRequest(found[foundCb.getSelectedIndex()],mainCtr.clientCall);
		}));
		toolPane.add(button("mainFrame.disconnect",()->{
			// Both Disconnect and Save act on the meter selected in the list, and do nothing when
			// none is selected.
			BleClient client=BleSlaveManager.getSelectedClient();
			if(client!=null) client.disconnect();
		}));
		toolPane.add(button("mainFrame.save",()->{
			BleClient client=BleSlaveManager.getSelectedClient();
			if(client!=null) client.saveReceivedData();
		}));
		add(toolPane,BorderLayout.NORTH);

		mitsPane.setLayout(new BoxLayout(mitsPane,BoxLayout.Y_AXIS));
		JScrollPane mitsScroll=new JScrollPane(mitsPane);
		mitsScroll.setBorder(BorderFactory.createTitledBorder(StringRes.getString("mainFrame.linked")));
		mitsScroll.setPreferredSize(new Dimension(180,0));
		add(mitsScroll,BorderLayout.WEST);

		readingLbl.setFont(readingLbl.getFont().deriveFont(Font.BOLD,22f));
		readingLbl.setBorder(BorderFactory.createTitledBorder(StringRes.getString("mainFrame.reading")));
		logArea.setEditable(false);
		logArea.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
		JPanel readingPane=new JPanel(new BorderLayout());
		readingPane.add(sitsPane,BorderLayout.NORTH);
		readingPane.add(readingLbl,BorderLayout.CENTER);
		JPanel lowerPane=new JPanel(new BorderLayout());
		lowerPane.add(readingPane,BorderLayout.NORTH);
		lowerPane.add(new JScrollPane(logArea),BorderLayout.CENTER);
		JSplitPane split=new JSplitPane(JSplitPane.VERTICAL_SPLIT,new ChartPanel(mainCtr.getChartCtr().getChart()),lowerPane);
		// The chart takes 60% of any extra height when the window grows.
		split.setResizeWeight(0.6);
		add(split,BorderLayout.CENTER);

		JPanel statusPane=new JPanel(new FlowLayout(FlowLayout.LEFT,16,2));
		statusPane.add(portLbl);
		statusPane.add(dongleLbl);
		JPanel southPane=new JPanel(new BorderLayout());
		southPane.add(cmdPane,BorderLayout.CENTER);
		southPane.add(statusPane,BorderLayout.SOUTH);
		add(southPane,BorderLayout.SOUTH);

		// Registered at the end of construction, so broadcasts reach the window only once its
		// panels are built.
		ble.broadcast.registerListener(this);
	}
	private JButton button(String key,Runnable action) {
		JButton btn=new JButton(StringRes.getString(key));
		btn.addActionListener(e->action.run());
		return btn;
	}
	/**
	 * The target meter is looked up when the button is pressed, not when it is made, so the same
	 * buttons follow a change of selection.
	 */
	private JButton keyButton(String key,byte funcId) {
		return button(key,()->MainControl.cWriteCmd(BleSlaveManager.getSelectedClient(),funcId,longPressCb.isSelected()));
	}
	/** The selected meter's keys; none while its series is unknown (-1). */
	public void initSouthPane(int seriesId) {
		SwingUtilities.invokeLater(()->{
			// Rebuilding from empty each time keeps a single set of buttons however often the
			// selection or series changes: seven keys plus the long-press box.
			cmdPane.removeAll();
			if(seriesId!=-1) {
				cmdPane.add(keyButton("key.select",MainControl.selectPress));
				cmdPane.add(keyButton("key.range",MainControl.rangePress));
				cmdPane.add(keyButton("key.hold",MainControl.holdPress));
				cmdPane.add(keyButton("key.rel",MainControl.relPress));
				cmdPane.add(keyButton("key.hz",MainControl.hzPress));
				cmdPane.add(keyButton("key.max",MainControl.maxPress));
				cmdPane.add(keyButton("key.all",MainControl.allPress));
				cmdPane.add(longPressCb);
			}
			cmdPane.revalidate();
			cmdPane.repaint();
		});
	}
	/**
	 * Either item may be null to change one list only. The whole content pane is revalidated,
	 * since both lists can change size.
	 */
	public void addItem(MultiListItem mit,MultiListItem sit) {
		SwingUtilities.invokeLater(()->{
			if(mit!=null) mitsPane.add(mit);
			if(sit!=null) sitsPane.add(sit);
			getContentPane().revalidate();
			getContentPane().repaint();
		});
	}
	public void removeItem(MultiListItem mit,MultiListItem sit) {
		SwingUtilities.invokeLater(()->{
			if(mit!=null) mitsPane.remove(mit);
			if(sit!=null) sitsPane.remove(sit);
			getContentPane().revalidate();
			getContentPane().repaint();
		});
	}
	@Override
	public void onPortFound(boolean found,String result) {
		// Shows the agent's result text whether or not a port was found; the found flag is not
		// used here.
		SwingUtilities.invokeLater(()->portLbl.setText(result));
	}
	@Override
	public void onAction(Object src,String action) {
		// Appends the text as given, so any line breaks must come with the action text.
		SwingUtilities.invokeLater(()->logArea.append(action));
	}
	@Override
	public void onDeviceInitResult(Object src,boolean result) {
		SwingUtilities.invokeLater(()->dongleLbl.setText(StringRes.getString(result?"mainFrame.dongleReady":"mainFrame.dongleFailed")));
	}
	@Override
	public void onEnableLink(Object src,DiscoverResult[] slaves) {
		SwingUtilities.invokeLater(()->{
			// found and the combo items are replaced together on the event thread, so the Connect
			// button's index lookup always sees a matching pair.
			found=slaves;
			foundCb.removeAllItems();
			for(DiscoverResult slave:slaves) foundCb.addItem(slave.addrName);
		});
	}
	@Override
	public void onRealData(int what,MultimeterReceivedData data) {
		// Runs on the broadcasting thread. Only readings whose address matches the selected meter,
		// ignoring case, reach the label.
		BleClient client=BleSlaveManager.getSelectedClient();
		if(client!=null&&client.getAddress().equalsIgnoreCase(data.mAddress)) {
			// For example, Func DC, ValueString 12.34, Unit mV and Mode HOLD, give "DC   12.34 mV
			// HOLD,".
			String text=data.Func+"   "+data.ValueString+" "+data.Unit+"   "+data.Mode;
			SwingUtilities.invokeLater(()->readingLbl.setText(text));
		}
	}
}
