package com.service.common.preferences;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * The language screen: the language of the program and the 12/24-hour time format, both kept
 * in the default shared preferences by the screen's own items.
 */
public class LanguagePreference extends PreferenceBase {
	public static final String KEY_LANGUAGE = "PrefLanguage";
	public static final String KEY_FORMAT_12H = "PrefUseFormat12H";

	public LanguagePreference(PreferenceFragment fragment) {
		super(fragment);
	}

	/** True when times are to be shown with the 12-hour clock. */
	public static boolean UseFormat12H(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FORMAT_12H, false);
	}
}
