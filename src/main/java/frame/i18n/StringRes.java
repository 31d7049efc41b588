package frame.i18n;

import control.Global;

import java.util.ResourceBundle;

public class StringRes {
	/**
	 * No fallback to the JVM's default locale: a language without its own file falls back only to
	 * the base StringRes file.
	 */
	private static final ResourceBundle.Control NO_FALLBACK=
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	/** The string for key in the language Global holds. */
	public static String getString(String key) {
		// The bundle is looked up on every call, so a language set in Global applies to the next
		// string fetched.
		return ResourceBundle.getBundle("frame.i18n.StringRes",Global.getInstance().getLocale(),NO_FALLBACK).getString(key);
	}
}
