package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import export.ExportManager;

/**
 * Export settings, kept in the default shared preferences: "prefExportS99Enabled" (boolean,
 * default false) exports the public talk history on the S-99 form; "prefExportS99File" (String,
 * default none) the Uri of the S-99 PDF form to fill; "prefExportS99ConfSizeReports" (String of a
 * number) the text size of the form, read by its caller.
 */
public class ExportPreference {
	public static final String KEY_S99_ENABLED = "prefExportS99Enabled";
	public static final String KEY_S99_FILE = "prefExportS99File";

	public static boolean GetS99Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_S99_ENABLED, false);
	}

	/** The S-99 form to fill, null when none was chosen. */
	public static ExportManager.ExportSession GetS99File(Activity activity) {
		String uri = PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY_S99_FILE, null);
		return uri == null || uri.length() == 0 ? null : new ExportManager.ExportSession(Uri.parse(uri));
	}
}
