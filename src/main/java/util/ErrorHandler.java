package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.service.meetingschedule.R;

/**
 * Reports errors to the user and the log, and sends feedback e-mails.
 */
public class ErrorHandler {
	private static final String TAG = "MeetingSchedule";

	/** Opens an e-mail to the address; the body is left empty when null. */
	public static void sendFeedbackEmail(Context context, String address, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			Intent chooser = Intent.createChooser(intent, context.getString(R.string.send_email));
			if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show();
		}
	}

	private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/** "Version 1.0 (1)". */
	@SuppressWarnings("deprecation")
	public static String getVersionText(Activity activity) {
		try {
			PackageInfo info = getPackageInfo(activity);
			return activity.getString(R.string.version_text, info.versionName, info.versionCode);
		}
		catch (PackageManager.NameNotFoundException ex) {
			logException(ex);
			return "";
		}
	}

	/** " 1.0", to follow the program's name. */
	public static String getVersionSuffix(Context context) {
		try {
			return " " + getPackageInfo(context).versionName;
		}
		catch (PackageManager.NameNotFoundException ex) {
			logException(ex);
			return "";
		}
	}

	public static void logException(Throwable ex) {
		Log.e(TAG, ex.getMessage() == null ? ex.toString() : ex.getMessage(), ex);
	}

	/** Logs the error and tells the user what failed. */
	public static void handleError(Exception ex, Activity activity) {
		logException(ex);
		Toast.makeText(activity, activity.getString(R.string.error_text, ex.getLocalizedMessage()), Toast.LENGTH_LONG).show();
	}
}
