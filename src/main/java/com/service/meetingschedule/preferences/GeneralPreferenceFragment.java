package com.service.meetingschedule.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

/**
 * The screen of the general settings: the public talk reminder and the lists of the public talk
 * subjects and congregations.
 */
public class GeneralPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.general_preferences);
		setPreferenceBase(new GeneralPreference(this));
	}
}
