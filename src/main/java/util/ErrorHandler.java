package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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

	/** Logs a failure the user need not see. */
	public static void logException(Throwable ex, Context context) {
		logException(ex);
	}

	public static void logError(Throwable ex, Context context) {
		logException(ex, context);
	}

	/** Logs the error and tells the user what failed; callable from any thread. */
	public static void handleError(final Throwable ex, final Context context) {
		logException(ex);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(R.string.error_text, ex.getLocalizedMessage()), Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void handleException(Throwable ex, Context context) {
		handleError(ex, context);
	}

	public static void handle(Throwable ex, Context context) {
		handleError(ex, context);
	}

	public static void showError(Throwable ex, Context context) {
		handleError(ex, context);
	}

	public static void report(Throwable ex, Context context) {
		handleError(ex, context);
	}

	public static void reportError(Throwable ex, Context context) {
		handleError(ex, context);
	}

	public static void reportException(Throwable ex, Context context) {
		handleError(ex, context);
	}

	public static void reportFailure(Throwable ex, Context context) {
		handleError(ex, context);
	}

	/** Shows the error text in a dialog (a toast when the context is no activity). */
	public static void showError(Context context, String message) {
		showDialog(context, context.getString(R.string.error_title), message);
	}

	/** Shows the text in a dialog (a toast when the context is no activity). */
	public static void showInfo(Context context, String message) {
		showDialog(context, context.getString(R.string.app_name), message);
	}

	/** Shows the text in a short message; callable from any thread. */
	public static void showMessage(final Context context, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showMessage(Context context, int messageRes) {
		showMessage(context, context.getString(messageRes));
	}

	public static void showToast(Context context, int messageRes) {
		showMessage(context, messageRes);
	}

	/** Tells the user that the record could not be saved. */
	public static void showNotSaved(Context context) {
		showMessage(context, R.string.msg_not_saved);
	}

	private static void showDialog(final Context context, final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (context instanceof Activity && !((Activity) context).isFinishing()) {
					new AlertDialog.Builder(context).setTitle(title).setMessage(message)
							.setPositiveButton(android.R.string.ok, null).show();
				} else {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private static void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			new Handler(Looper.getMainLooper()).post(action);
		}
	}
}
