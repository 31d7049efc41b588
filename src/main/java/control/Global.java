/*
 * Holds the chosen language as an index into two parallel arrays, one of display names and one of
 * Locales. The index is read from user preferences on first use and written back on every change.
 */
package control;

import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * The language of the program's strings, kept for the next start.
 */
public class Global {
	public final String[] localeStrs={"English","中文"};
	private final Locale[] locales={Locale.ENGLISH,Locale.CHINESE};
	private static final String LOCALE_KEY="locale";
	private static Global global;
	private Preferences prefs=Preferences.userNodeForPackage(Global.class);
	private int localeIdx;

	private Global() {
		localeIdx=prefs.getInt(LOCALE_KEY,0);
	}
	/**
	 * The instance is made lazily, and synchronized so only one is ever built.
	 */
	public static synchronized Global getInstance() {
		if(global==null) {
			global=new Global();
		}
		return global;
	}
	public int getLocaleIdx() {
		return localeIdx;
	}
	public Locale getLocale() {
		return locales[localeIdx];
	}
	public void setLocale(int idx) {
		localeIdx=idx;
		prefs.putInt(LOCALE_KEY,idx);
	}
}
