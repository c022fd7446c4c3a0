package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * Base of the helpers that set up a preference screen, hosted by a PreferenceActivity or by a
 * PreferenceFragment whose XML is already inflated.
 */
public class PreferenceBase {
	protected final Context mContext;
	protected final Activity mActivity;
	private final PreferenceActivity mPreferenceActivity;
	private final PreferenceFragment mFragment;

	public PreferenceBase(PreferenceActivity activity) {
		mActivity = activity;
		mContext = activity;
		mPreferenceActivity = activity;
		mFragment = null;
	}

	public PreferenceBase(PreferenceFragment fragment) {
		mActivity = fragment.getActivity();
		mContext = mActivity;
		mPreferenceActivity = null;
		mFragment = fragment;
	}

	@SuppressWarnings("deprecation")
	public Preference findPreference(String key) {
		return mFragment != null ? mFragment.findPreference(key) : mPreferenceActivity.findPreference(key);
	}

	/** The summary text, formatted with the title text (summaryRes holds a %s for it). */
	public CharSequence getSummaryTip(int titleRes, int summaryRes) {
		return mContext.getString(summaryRes, mContext.getString(titleRes));
	}
}
