package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.preferences.PreferenceBase;

/**
 * General settings of the program, kept in the default shared preferences:
 * "PrefPublicTalkReminder" (boolean, default true) reminds of the public talks to be confirmed.
 * The screen's items "PrefPublicTalkSubjects" and "PrefCongregations" open their lists.
 */
public class GeneralPreference extends PreferenceBase {
	public static final String KEY_PUBLIC_TALK_REMINDER = "PrefPublicTalkReminder";

	public GeneralPreference(PreferenceFragment fragment) {
		super(fragment);
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if ("PrefPublicTalkSubjects".equals(preference.getKey())) {
					OpenListPublicTalkSubject(mActivity);
				} else {
					OpenListCongregation(mActivity);
				}
				return true;
			}
		};
		findPreference("PrefPublicTalkSubjects").setOnPreferenceClickListener(listener);
		findPreference("PrefCongregations").setOnPreferenceClickListener(listener);
	}

	public static boolean isPublictalkReminderEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PUBLIC_TALK_REMINDER, true);
	}

	/** Turns the public talk reminder off (the user refused its notifications). */
	public static void DisabledPublicTalkReminder(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PUBLIC_TALK_REMINDER, false).apply();
	}

	/** Opens the list of the subjects of the public talks. */
	public static void OpenListPublicTalkSubject(Activity activity) {
		GroupListActivity.open(activity, "publictalks_subjects");
	}

	/** Opens the list of the congregations. */
	public static void OpenListCongregation(Activity activity) {
		GroupListActivity.open(activity, "congregations");
	}
}
