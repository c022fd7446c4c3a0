/*
 * Shows the language settings in a fragment. onCreate inflates the language preference XML, then
 * creates a LanguagePreference bound to this fragment and registers it with the base class through
 * setPreferenceBase.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.base.XmlResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LanguagePreferenceFragment extends PreferenceFragmentBase {

    // -----------------------------------------------------------------------------------------------
    // On create
    // -----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlResources.LANGUAGE_PREFERENCES);
        // Runs after inflation, so LanguagePreference is created with the language XML already
        // loaded into this fragment.
        setPreferenceBase(new LanguagePreference(this));
	}
}
