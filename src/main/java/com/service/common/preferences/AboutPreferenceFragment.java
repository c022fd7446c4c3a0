/*
 * Shows the About entries in a fragment. onCreate inflates the About preference XML first, then
 * builds an AboutPreference on this fragment, whose constructor looks the entries up at once, and
 * registers that object with the base class through setPreferenceBase.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.base.XmlResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutPreferenceFragment extends PreferenceFragmentBase {

    // -----------------------------------------------------------------------------------------------
    // On create
    // -----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlResources.ABOUT_PREFERENCES);       
		// Must come after addPreferencesFromResource, or the lookups in the AboutPreference
		// constructor find no entries.
		setPreferenceBase(new AboutPreference(this));
	}
}
