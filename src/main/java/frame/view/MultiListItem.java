/*
 * A clickable label that shows one linked meter's address. A click marks it selected in
 * MainControl, makes its address the focused slave in BleSlaveManager, then rebuilds the key
 * buttons for that meter. setSelect colours it with the look and feel's list selection colours, or
 * clears them back to the defaults.
 */
package frame.view;

import control.MainControl;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;

import model.BleSlaveManager;

/**
 * A linked meter's address in one of the window's lists; a click selects that meter.
 */
public class MultiListItem extends JLabel {
	public String addr;

	public MultiListItem(MainControl mainCtr,String addr) {
		super(addr);
		this.addr=addr;
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				mainCtr.setSelectItem(MultiListItem.this);
				BleSlaveManager.setUserForcusSlave(MultiListItem.this.addr);
				mainCtr.updateCmdBtnsPane();
			}
		});
	}
	public void setSelect(boolean select) {
		setBackground(select?UIManager.getColor("List.selectionBackground"):null);
		setForeground(select?UIManager.getColor("List.selectionForeground"):null);
	}
}
