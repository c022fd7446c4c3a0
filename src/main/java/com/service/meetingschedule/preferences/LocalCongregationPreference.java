package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;

/**
 * Settings of the local congregation, kept in the default shared preferences:
 * "PrefHalls" (String of a number, default "0") the auxiliary halls (classes) of the midweek
 * meeting, 0 to 2; "PrefWatchtowerConductor" (String, default "") the name of the Watchtower
 * study conductor. The screen's item "PrefGroupsService" opens the list of the service groups.
 */
public class LocalCongregationPreference extends PreferenceBase {
	public static final String KEY_HALLS = "PrefHalls";
	public static final String KEY_WATCHTOWER_CONDUCTOR = "PrefWatchtowerConductor";

	public LocalCongregationPreference(PreferenceFragment fragment) {
		super(fragment);
		findPreference("PrefGroupsService").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				OpenListGroupsService(mActivity);
				return true;
			}
		});
	}

	/** The number of auxiliary halls, 0 when not set. */
	public static int getHalls(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return AppUtils.parseIntOrZero(prefs.getString(KEY_HALLS, "0"));
	}

	public static String getWatchtowerConductor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WATCHTOWER_CONDUCTOR, "");
	}

	/** Opens the list of the field service groups. */
	public static void OpenListGroupsService(Activity activity) {
		GroupListActivity.open(activity, "groups");
	}
}
