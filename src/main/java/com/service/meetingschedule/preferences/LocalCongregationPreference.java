package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.service.common.AppUtils;

/**
 * Settings of the local congregation, kept in the default shared preferences:
 * "PrefHalls" (String of a number, default "0") the auxiliary halls (classes) of the midweek
 * meeting, 0 to 2; "PrefWatchtowerConductor" (String, default "") the name of the Watchtower
 * study conductor.
 */
public class LocalCongregationPreference {
	public static final String KEY_HALLS = "PrefHalls";
	public static final String KEY_WATCHTOWER_CONDUCTOR = "PrefWatchtowerConductor";

	/** The number of auxiliary halls, 0 when not set. */
	public static int getHalls(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return AppUtils.parseIntOrZero(prefs.getString(KEY_HALLS, "0"));
	}

	public static String getWatchtowerConductor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WATCHTOWER_CONDUCTOR, "");
	}

	/** Opens the settings, where the field service groups are listed. */
	public static void OpenListGroupsService(Activity activity) {
		AppUtils.openSettings(activity);
	}
}
