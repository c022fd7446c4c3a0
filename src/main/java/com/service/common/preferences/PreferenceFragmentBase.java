package com.service.common.preferences;

import android.preference.PreferenceFragment;

/**
 * A preference screen hosted in the settings activity; it keeps the helper that set it up.
 */
public class PreferenceFragmentBase extends PreferenceFragment {
	private PreferenceBase preferenceBase;

	protected void setPreferenceBase(PreferenceBase preferenceBase) {
		this.preferenceBase = preferenceBase;
	}
}
