package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.common.preferences.LanguagePreference;
import com.service.meetingschedule.R;

/**
 * The application: what the shared about screen asks of the program it runs in. Each screen
 * starts in the language chosen on the language screen.
 */
public class AppApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		LanguagePreference.applyLanguage(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				LanguagePreference.applyLanguage(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** This program has no video channel of its own; the about screen then uses its fixed one. */
	public String getVideoUrl() {
		return null;
	}

	public String getPrivacyPolicyUrl(Activity activity) {
		return activity.getString(R.string.privacy_policy_url);
	}

	/** Shows where the privacy policy is, under its item of the about category. */
	public void setupPrivacyCategory(Activity activity, PreferenceCategory aboutCategory, PreferenceScreen privacyPolicyPreference) {
		privacyPolicyPreference.setSummary(getPrivacyPolicyUrl(activity));
	}

	/** Shares the store page of the program through any app that sends text. */
	public void recommendApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String appName = context.getString(R.string.app_name);
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.recommend_text, appName, AppUtils.getStoreUrl(context)));
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
		if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
