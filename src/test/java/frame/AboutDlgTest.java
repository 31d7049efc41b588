/*
 * Checks that choosing the second language in the about dialog switches the strings at once and
 * stores the choice in preferences. The language held before the test is restored even when a
 * check fails.
 */
package frame;

import static org.junit.Assert.*;

import control.Global;

import frame.i18n.StringRes;

import java.util.prefs.Preferences;

import org.junit.Test;

public class AboutDlgTest {
	@Test
	public void choosingALanguageSwitchesStringsAndIsKept() throws Exception {
		int kept=Global.getInstance().getLocaleIdx();
		Global.getInstance().setLocale(0);
		AboutDlg dlg=new AboutDlg(null);
		try {
			assertEquals("°C",StringRes.getString("unit.centigrade"));
			dlg.languageCb.setSelectedIndex(1);
			assertEquals("℃",StringRes.getString("unit.centigrade"));
			assertEquals(1,Preferences.userNodeForPackage(Global.class).getInt("locale",-1));
		} finally {
			dlg.dispose();
			Global.getInstance().setLocale(kept);
		}
	}
}
