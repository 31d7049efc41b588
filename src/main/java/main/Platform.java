/*
 * Holds the program's single BleAgent and MainControl. main creates the control, then builds and
 * shows the window on the Swing event thread; until then getMainControl returns null.
 */
package main;

import control.MainControl;

import javax.swing.SwingUtilities;

import kernal.BleAgent;

public class Platform {
	private static BleAgent ble=new BleAgent();
	private static MainControl mainControl;

	public static BleAgent getBle() {
		return ble;
	}
	public static MainControl getMainControl() {
		return mainControl;
	}
	public static void main(String[] args) {
		mainControl=new MainControl();
		SwingUtilities.invokeLater(()->mainControl.launchMainFrame().setVisible(true));
	}
}
