/*
 * Shows a dialog with a language chooser and a version label. Picking an entry passes its index to
 * Global.setLocale. One shared instance is built on the first request and reused after that.
 */
package frame;

import control.Global;

import frame.i18n.StringRes;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDlg extends JDialog {
	private final String innerVersion="20190417.29V1.3.4_9";
	JComboBox languageCb;

	private static AboutDlg aboutDlg;
	/**
	 * The owner frame is used only on the first call; later calls return the existing dialog
	 * whatever frame is passed.
	 */
	public static AboutDlg getInstance(JFrame main) {
		if(aboutDlg==null) {
			aboutDlg=new AboutDlg(main);
		}
		return aboutDlg;
	}
	public AboutDlg(JFrame main) {
	    super(main);
	    setSize(new Dimension(300,150));
	    setLocationRelativeTo(null);
	    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    initDlg();
	}
	private void initDlg() {
		
	    Container c=getContentPane();
	    setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
	    
	    
	    JPanel localeP=new JPanel();
	    JPanel versionP=new JPanel();
	    add(localeP);
	    add(versionP);

	    // Label texts are looked up once here, so they keep the language that was in effect when
	    // the dialog was built.
	    JLabel localeLbl=new JLabel(StringRes.getString("aboutDlg.locale"));
	    localeP.add(localeLbl);
	    languageCb = new JComboBox(Global.getInstance().localeStrs);
	    localeP.add(languageCb);
	    
	    
	    
	    String verlbl=StringRes.getString("aboutDlg.ver")+innerVersion;
	    JLabel versionLbl=new JLabel(verlbl);
	    versionP.add(versionLbl);
	    
		Global g=Global.getInstance();
		languageCb.setSelectedIndex(g.getLocaleIdx());
		System.out.println("SelectedIndex:\t"+g.getLocaleIdx());
		// The listener is added after the initial index is set, so that preselection does not
		// trigger setLocale.
		languageCb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int idx=languageCb.getSelectedIndex();
				g.setLocale(idx);
			}
		});
	}
	public static void main(String[] args) {
		AboutDlg.getInstance(null).show();
	}
}
