package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.service.common.AppUtils;

/**
 * General settings of the program, kept in the default shared preferences:
 * "PrefPublicTalkReminder" (boolean, default true) reminds of the public talks to be confirmed.
 */
public class GeneralPreference {
	public static final String KEY_PUBLIC_TALK_REMINDER = "PrefPublicTalkReminder";

	public static boolean isPublictalkReminderEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PUBLIC_TALK_REMINDER, true);
	}

	/** Turns the public talk reminder off (the user refused its notifications). */
	public static void DisabledPublicTalkReminder(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PUBLIC_TALK_REMINDER, false).apply();
	}

	/** Opens the settings, where the subjects of the public talks are listed. */
	public static void OpenListPublicTalkSubject(Activity activity) {
		AppUtils.openSettings(activity);
	}

	/** Opens the settings, where the congregations are listed. */
	public static void OpenListCongregation(Activity activity) {
		AppUtils.openSettings(activity);
	}
}
