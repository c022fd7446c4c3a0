package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.preferences.PreferenceBase;

import export.ExportManager;

/**
 * Export settings, kept in the default shared preferences: "prefExportS99Enabled" (boolean,
 * default false) exports the public talk history on the S-99 form; "prefExportS99File" (String,
 * default none) the Uri of the S-99 PDF form to fill; "prefExportS99ConfSizeReports" (String of a
 * number) the text size of the form, read by its caller. The screen's S-99 file item picks the
 * form among the documents (request REQUEST_S99_FILE, answered to the screen's fragment).
 */
public class ExportPreference extends PreferenceBase {
	public static final String KEY_S99_ENABLED = "prefExportS99Enabled";
	public static final String KEY_S99_FILE = "prefExportS99File";
	public static final int REQUEST_S99_FILE = 99;
	private final Preference filePreference;

	public ExportPreference(final PreferenceFragment fragment) {
		super(fragment);
		filePreference = findPreference(KEY_S99_FILE);
		filePreference.setSummary(PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_S99_FILE, null));
		filePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
						.setType("application/pdf"), REQUEST_S99_FILE);
				return true;
			}
		});
	}

	/** Keeps the chosen form, with the right to read it later. */
	public void setS99File(Intent data) {
		Uri uri = data.getData();
		mContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(KEY_S99_FILE, uri.toString()).apply();
		filePreference.setSummary(uri.toString());
	}

	public static boolean GetS99Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_S99_ENABLED, false);
	}

	/** The S-99 form to fill, null when none was chosen. */
	public static ExportManager.ExportSession GetS99File(Activity activity) {
		String uri = PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY_S99_FILE, null);
		return uri == null || uri.length() == 0 ? null : new ExportManager.ExportSession(Uri.parse(uri));
	}
}
