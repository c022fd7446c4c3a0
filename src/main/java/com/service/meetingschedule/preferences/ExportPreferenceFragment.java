package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

/**
 * The screen of the export settings; it is answered the S-99 form that the user picked.
 */
public class ExportPreferenceFragment extends PreferenceFragmentBase {
	private ExportPreference exportPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.export_preferences);
		exportPreference = new ExportPreference(this);
		setPreferenceBase(exportPreference);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ExportPreference.REQUEST_S99_FILE && resultCode == Activity.RESULT_OK && data != null) {
			exportPreference.setS99File(data);
		}
	}
}
