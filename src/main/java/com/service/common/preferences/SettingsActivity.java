package com.service.common.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.List;

import app.base.XmlResources;

/**
 * The settings screen: a list of headers, each opening one of the program's preference screens.
 * Once a setting changes, its caller gets an OK result and shows the change.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setResult(RESULT_OK);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(XmlResources.PREFERENCE_HEADERS, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith("com.service.");
	}
}
