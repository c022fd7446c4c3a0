package com.service.common.preferences;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Locale;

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

	/**
	 * Makes the stored language (none: the system's) the default locale and the locale of the
	 * context's configuration, so that dates and names of months and days follow it.
	 */
	@SuppressWarnings("deprecation")
	public static void applyLanguage(Context context) {
		String code = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, "");
		Locale locale = code.length() == 0 ? Resources.getSystem().getConfiguration().locale : new Locale(code);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/** True when times are to be shown with the 12-hour clock. */
	public static boolean UseFormat12H(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FORMAT_12H, false);
	}
}
