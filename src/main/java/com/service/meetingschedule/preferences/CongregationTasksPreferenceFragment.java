package com.service.meetingschedule.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

/**
 * The screen of the congregation tasks and how often they are assigned.
 */
public class CongregationTasksPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.congregation_tasks_preferences);
		setPreferenceBase(new CongregationTasksPreference(this));
	}
}
