package com.service.common.preferences;

import android.preference.PreferenceActivity;

import java.util.List;

import app.base.XmlResources;

/**
 * The settings screen: a list of headers, each opening one of the program's preference screens.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(XmlResources.PREFERENCE_HEADERS, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith("com.service.");
	}
}
