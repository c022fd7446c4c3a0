/*
 * Wires the About screen's entries to their actions, links and summaries once the entries have
 * been inflated. Both constructors pass the host, an activity or a fragment, to PreferenceBase and
 * then run LoadPreferences. LoadPreferences looks each entry up by key and casts it to
 * PreferenceScreen, so a missing key or an entry of another type fails during construction. The
 * click listeners capture mContext and mActivity and return true to mark the tap as handled. The
 * static getAppNameVersion builds the same name-and-version text that the feedback emails use, for
 * callers that have only a Context.
 */
package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;

import util.ErrorHandler;
import util.StringUtils;

import app.base.FeatureFlags;
import app.base.StringRes;
import app.base.AppApplication;

public class AboutPreference extends PreferenceBase {
	
	/**
	 * Entries are looked up right after the superclass stores the host, so the host's preference
	 * XML must already be inflated.
	 */
	public AboutPreference(PreferenceActivity activity) {
		super(activity);
        LoadPreferences();
	}
	
	// -----------------------------------------------------------------------------------------------
	// Set up preferences
	// -----------------------------------------------------------------------------------------------
	private void LoadPreferences() {
        
		// support developing
		Preference preference = (PreferenceScreen)findPreference("PrefSupportDeveloper");
        // This entry and the email-developer entry both pass the app name with its version to the
        // feedback email helper, but only this one adds the feedback message string.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	ErrorHandler.sendFeedbackEmail(mContext, "developer@mail.example", getAppNameVersion(), mContext.getString(StringRes.FEEDBACK_MESSAGE));
                return true;	
            }
        });
        
        // email developer
		preference = (PreferenceScreen)findPreference("PrefAboutDeveloper");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	// Passes no message text, which is the only difference from the support entry.
            	ErrorHandler.sendFeedbackEmail(mContext, "developer@mail.example", getAppNameVersion(), null);
                return true;	
            }
        });
        
        // videos link
        final AppApplication appApplication = (AppApplication)mActivity.getApplicationContext();
        // The application may supply its own video URL, and a null or empty value falls back to
        // the fixed channel link.
        String videoUrl = appApplication.getVideoUrl();
        if (StringUtils.isNullOrEmpty(videoUrl)) videoUrl = "https://www.youtube.com/@ExampleChannel";
        
        preference = (PreferenceScreen)findPreference("PrefAboutVideos");
        // The intent is attached to the entry instead of being started in a listener, so the
        // framework launches it on tap. FLAG_ACTIVITY_NO_HISTORY keeps the opened viewer out of
        // the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        preference.setIntent(intent);
        // The summary is built by the base class from the title and summary string resources.
        preference.setSummary(getSummaryTip(StringRes.VIDEOS_TITLE, StringRes.VIDEOS_SUMMARY));
        		
		// rate
		preference = (PreferenceScreen)findPreference("PrefAboutRate");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
    			// Opening the app's store page is left to AppUtils, which needs the activity.
    			AppUtils.openPlayStoreForApp(mActivity);
                return true;	
            }
        });
		
		// recommend
		preference = (PreferenceScreen)findPreference("PrefAboutRecommend");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	((AppApplication)mContext.getApplicationContext()).recommendApp(mContext);
                return true;	
            }
        });
		
		// version
		preference = (PreferenceScreen)findPreference("PrefAboutVersion");
		// The version text is computed once, at setup, and is not refreshed later.
		preference.setSummary(ErrorHandler.getVersionText(mActivity));
		
		// version what's new
		preference = (PreferenceScreen)findPreference("PrefAboutVersionWhatsNew");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	AppUtils.showChangelogList(mContext);
                return true;	
            }
        });

		// privacy policy
		final PreferenceScreen privacyPolicyPreference = (PreferenceScreen)findPreference("PrefAboutPrivacyPolicy");
		
		// set privacy policy item's title if needed
		if (mContext.getResources().getBoolean(FeatureFlags.PRIVACY_POLICY_TITLE_ENABLED))
			privacyPolicyPreference.setTitle(StringRes.PRIVACY_POLICY_TITLE);
		
		// The privacy URL is resolved at tap time rather than at setup. A failure in that lookup,
		// in parsing the URL, or in finding an activity for the view intent goes to ErrorHandler
		// instead of propagating.
		privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	try {
            		String privacyPolicyUrl = ((AppApplication)mActivity.getApplicationContext()).getPrivacyPolicyUrl(mActivity);
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
	    	    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    			mActivity.startActivity(intent);
	    		}
            	catch (Exception ex) {
            		ErrorHandler.handleError(ex, mActivity);
            	}
                // Reports the tap as handled even when opening the page failed.
                return true;	
            }
        });
		
		// let the application extend the about category if enabled
        if (mContext.getResources().getBoolean(FeatureFlags.ABOUT_CATEGORY_ENABLED)) {
    		// Only when the flag is set, the application gets the About category and the privacy
    		// entry so it can extend them.
    		final PreferenceCategory aboutCategory = (PreferenceCategory)findPreference("PrefAbout");
    		appApplication.setupPrivacyCategory(mActivity, aboutCategory, privacyPolicyPreference);
        }
	}
	
    // -----------------------------------------------------------------------------------------------
    // Get application name version from context or instance
    // -----------------------------------------------------------------------------------------------
	private static String getAppName(Context context) {
		// Assumes the application label is a string resource. labelRes is 0 when the label is a
		// literal string.
		return context.getString(context.getApplicationInfo().labelRes);		
	}

	private String getAppNameVersion() {
		return getAppNameVersion(mContext);
	}
	
	public static String getAppNameVersion(Context context) {
		// concat inserts no separator, so the suffix must carry its own spacing. For example, name
		// "Notes" and suffix " 1.2" give "Notes 1.2".
		return getAppName(context).concat(ErrorHandler.getVersionSuffix(context));
    }

	/**
	 * The fragment constructor follows the same order as the activity one, so the fragment must
	 * inflate its XML before calling it.
	 */
	public AboutPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
}
