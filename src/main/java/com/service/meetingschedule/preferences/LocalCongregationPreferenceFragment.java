package com.service.meetingschedule.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

/**
 * The screen of the settings of the local congregation: halls, Watchtower conductor and the list of
 * the service groups.
 */
public class LocalCongregationPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.local_congregation_preferences);
		setPreferenceBase(new LocalCongregationPreference(this));
	}
}
