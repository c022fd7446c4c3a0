package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.service.common.preferences.SettingsActivity;
import com.service.meetingschedule.R;

/**
 * Helpers shared by the program's screens.
 */
public class AppUtils {

	/** The web address of the program's store page. */
	public static String getStoreUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	/** Opens the program's page in the store app, or in the browser where there is no store app. */
	public static void openPlayStoreForApp(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		}
		catch (ActivityNotFoundException ex) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl(activity))));
		}
	}

	/** Shows what changed in each version. */
	public static void showChangelogList(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.pref_about_whats_new)
				.setItems(R.array.changelog, null)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** Opens the settings screen. */
	public static void openSettings(Activity activity) {
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}
}
