package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.RecordFactory.CalendarDate;
import com.service.common.preferences.SettingsActivity;
import com.service.meetingschedule.R;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers shared by the program's screens.
 *
 * Keys it keeps in the default shared preferences: "AppRated" (boolean, the user rated the
 * program), "AppRatingStarted" (long, when the store page was opened for rating) and
 * "AppLastVersion" (int, the version code whose startup dialogs were shown).
 */
public class AppUtils {
	private static final String TAG = "AppUtils";
	private static final String KEY_RATED = "AppRated";
	private static final String KEY_RATING_STARTED = "AppRatingStarted";
	private static final String KEY_LAST_VERSION = "AppLastVersion";
	/** Request code of the store page opened for rating; its result reaches markRatedIfUsedLongEnough. */
	public static final int REQUEST_RATE = 207;
	/** Request code of the notification permission. */
	public static final int REQUEST_NOTIFICATIONS = 1928;
	/** Request code of the settings screen, whose OK result reaches reloadOnResult. */
	public static final int REQUEST_SETTINGS = 9243;
	/** Time on the store page after which the program counts as rated. */
	private static final long RATING_MIN_MILLIS = 15000L;

	/** A screen or dialog that fills its views again. */
	public interface Reloadable {
		void reload();
	}

	/** A screen that loads its data again. */
	public interface Refreshable {
		void onRefresh();
	}

	/** The maker's other programs, offered by the startup dialogs. */
	public enum App {
		ServiceReports, Territory, Secretary, Toolmaps, WaterMeter
	}

	/** A selectable group, known by its id. */
	public static class Group {
		public final long id;

		public Group(long id) {
			this.id = id;
		}
	}

	/**
	 * A group to filter lists by: an id and the label shown for it. ALL_ID stands for every group;
	 * a separator entry starts a new section of a list of groups.
	 */
	public static class GroupFilter extends Group {
		public static final long ALL_ID = -2L;
		public final long groupId;
		public final boolean separator;
		public String label;
		public String name;

		public GroupFilter(long groupId) {
			this(groupId, null, false);
		}

		public GroupFilter(long groupId, String label) {
			this(groupId, label, false);
		}

		public GroupFilter(long groupId, String label, boolean separator) {
			super(groupId);
			this.groupId = groupId;
			this.label = label;
			this.name = label;
			this.separator = separator;
		}

		public boolean isAll() {
			return groupId == ALL_ID;
		}

		/** The id of the group, or 0 for the filter of all groups. */
		public long getSpecificId() {
			return isAll() ? 0L : groupId;
		}

		public void setLabelAndName(String label, String name) {
			this.label = label;
			this.name = name;
		}

		/** The label, as lists of groups show it. */
		@Override
		public String toString() {
			return label == null ? "" : label;
		}
	}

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

	/** Opens the settings screen; a changed setting comes back as an OK result of REQUEST_SETTINGS. */
	public static void openSettings(Activity activity) {
		activity.startActivityForResult(new Intent(activity, SettingsActivity.class), REQUEST_SETTINGS);
	}

	// ---------------------------------------------------------------------------------------------
	// Cursors, bundles and lists
	// ---------------------------------------------------------------------------------------------

	/**
	 * The current row (the first of a cursor not yet moved, as the load*Bundle loaders pass it) as a
	 * Bundle keyed by column name: "_id" and "id..." columns as long, other integers as int (long when
	 * too large), reals as double, text as String, blobs as byte[]. NULL columns are left out. Null
	 * for a null cursor or one without rows.
	 */
	public static Bundle cursorToBundle(Cursor cursor) {
		if (cursor == null || (cursor.isBeforeFirst() && !cursor.moveToFirst())) return null;
		Bundle bundle = new Bundle();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String name = cursor.getColumnName(i);
			switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER:
					long value = cursor.getLong(i);
					if (name.equals("_id") || name.startsWith("id") || name.startsWith("Id") || value != (int) value) {
						bundle.putLong(name, value);
					} else {
						bundle.putInt(name, (int) value);
					}
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					bundle.putDouble(name, cursor.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					bundle.putString(name, cursor.getString(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					bundle.putByteArray(name, cursor.getBlob(i));
					break;
				default:
					break;
			}
		}
		return bundle;
	}

	/** The comma-separated ids ("12,40,7") as numbers; parts that are no number are left out. */
	public static long[] toLongArray(String ids) {
		if (ids == null || ids.trim().length() == 0) return new long[0];
		String[] parts = ids.split(",");
		long[] values = new long[parts.length];
		int count = 0;
		for (String part : parts) {
			try {
				values[count] = Long.parseLong(part.trim());
				count++;
			}
			catch (NumberFormatException ex) {
				Log.w(TAG, "Not an id: " + part);
			}
		}
		return Arrays.copyOf(values, count);
	}

	/** The list of numbers as an array; empty for null. */
	public static long[] toLongArray(List list) {
		if (list == null) return new long[0];
		long[] values = new long[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = ((Number) list.get(i)).longValue();
		}
		return values;
	}

	/** The ids of the checked rows, comma-separated ("12,40,7"). */
	public static String getCheckedItemIds(ListView listView) {
		StringBuilder ids = new StringBuilder();
		for (long id : listView.getCheckedItemIds()) {
			if (ids.length() > 0) ids.append(',');
			ids.append(id);
		}
		return ids.toString();
	}

	/** The number of checked rows. */
	public static int getCheckedItemCount(ListView listView) {
		return listView.getCheckedItemCount();
	}

	/** Restarts the fragment's loader; with force the new loader starts loading at once. */
	public static Loader restartLoader(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks callbacks, boolean force) {
		Loader loader = LoaderManager.getInstance(fragment).restartLoader(id, args, callbacks);
		if (force) loader.forceLoad();
		return loader;
	}

	public static int parseIntOrZero(String text) {
		try {
			return Integer.parseInt(text.trim());
		}
		catch (NullPointerException | NumberFormatException ex) {
			return 0;
		}
	}

	/** The number in the text, or 0 when there is none. */
	public static float parseFloat(String text) {
		try {
			return Float.parseFloat(text.trim());
		}
		catch (NullPointerException | NumberFormatException ex) {
			return 0f;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Codes (notification and request ids built from ids and dates)
	// ---------------------------------------------------------------------------------------------

	/** The id's hash plus the number; for ids that fit an int this is their sum. */
	public static int combineHash(long id, int number) {
		return Long.hashCode(id) + number;
	}

	/** A code for the date: base and offset plus one number per day. */
	public static int computeDateCode(int base, CalendarDate date, int offset) {
		return base + offset + (date.year * 12 + date.month) * 31 + date.day;
	}

	public static int computeHashCode(int base, long id, int offset) {
		return combineHash(id, base + offset);
	}

	/** The label of the kind of file, logged with its code. */
	public static String logAndReturnText(Context context, String key, int stringRes, int drawableRes, int code) {
		String text = context.getString(stringRes);
		Log.d(TAG, key + " (" + code + "): " + text);
		return text;
	}

	// ---------------------------------------------------------------------------------------------
	// Colours, icons and views
	// ---------------------------------------------------------------------------------------------

	public static int getColorCompat(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	/** The accent colour of the context's theme. */
	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
			return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
		}
		return ContextCompat.getColor(context, android.R.color.holo_blue_dark);
	}

	/** The text in the colour, as HTML for Html.fromHtml. */
	public static String getColoredText(Context context, String text, int colorRes) {
		return String.format("<font color=\"#%06X\">%s</font>", getColorCompat(context, colorRes) & 0xFFFFFF, text);
	}

	public static String wrapInColorTag(Context context, String text, int colorRes) {
		return getColoredText(context, text, colorRes);
	}

	/** The string resource in the colour, as HTML for Html.fromHtml. */
	public static String getColoredString(Context context, int stringRes, int colorRes) {
		return getColoredText(context, context.getString(stringRes), colorRes);
	}

	public static String formatColoredText(Context context, int stringRes, int colorRes) {
		return getColoredString(context, stringRes, colorRes);
	}

	public static float dpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static View inflateLayout(Context context, int layoutRes) {
		return LayoutInflater.from(context).inflate(layoutRes, null);
	}

	/** The drawable resource tinted with the theme's accent colour. */
	public static Drawable tintDrawableDefault(Context context, int drawableRes) {
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
		DrawableCompat.setTint(drawable, getAccentColor(context));
		return drawable;
	}

	public static Drawable getIcon(Context context, int drawableRes) {
		return ContextCompat.getDrawable(context, drawableRes);
	}

	/** The program's icon. */
	public static int getAppIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	/** The icon of warnings and confirmations. */
	public static int getAlertIcon(Context context) {
		return android.R.drawable.ic_dialog_alert;
	}

	public static int getDialogIcon(Context context) {
		return getAlertIcon(context);
	}

	// ---------------------------------------------------------------------------------------------
	// Screens and dialogs
	// ---------------------------------------------------------------------------------------------

	/**
	 * Sets the layout as content, makes its Toolbar (id "toolbar") the action bar when the theme
	 * has none, and sets the title and the Up button.
	 */
	public static void setupToolbarTitleById(AppCompatActivity activity, int layoutRes, int titleRes, boolean homeAsUp) {
		activity.setContentView(layoutRes);
		View toolbar = activity.findViewById(R.id.toolbar);
		if (toolbar instanceof Toolbar && activity.getSupportActionBar() == null) {
			activity.setSupportActionBar((Toolbar) toolbar);
		}
		setupActivity(activity, titleRes);
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/** Sets the title and shows the Up button. */
	public static void setupActivity(AppCompatActivity activity, int titleRes) {
		activity.setTitle(titleRes);
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/** An edit form opens without the keyboard; it shows when the user taps a field. */
	public static void prepareEdit(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/** Asks to confirm the message; the listener runs on the button with the text buttonRes. */
	public static void showConfirmWithResId(Context context, String message, int buttonRes, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setIcon(getAlertIcon(context))
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(buttonRes, listener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void showConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
		showConfirmWithResId(context, message, android.R.string.ok, listener);
	}

	/** Asks to confirm deleting the named record. */
	public static void showConfirmWithId(Activity activity, String name, DialogInterface.OnClickListener listener) {
		showConfirmWithResId(activity, activity.getString(R.string.msg_confirm_delete, name), R.string.button_delete, listener);
	}

	/** Asks to confirm taking the named record out of the list (the record stays). */
	public static void showConfirmDialogAlt(Activity activity, String name, DialogInterface.OnClickListener listener) {
		showConfirmWithResId(activity, activity.getString(R.string.msg_confirm_remove, name), android.R.string.ok, listener);
	}

	/** A required field: false, with the error shown on the field, when it is empty. */
	public static boolean validateRequired(EditText field, Activity activity, boolean focus) {
		if (field.getText().toString().trim().length() > 0) {
			field.setError(null);
			return true;
		}
		field.setError(activity.getString(R.string.msg_required_field));
		if (focus) field.requestFocus();
		return false;
	}

	/** One of the buttons must be checked: false, with the error shown on the last one, otherwise. */
	public static boolean validateRadioGroup(Activity activity, boolean focus, RadioButton... buttons) {
		RadioButton last = buttons[buttons.length - 1];
		for (RadioButton button : buttons) {
			if (button.isChecked()) {
				last.setError(null);
				return true;
			}
		}
		last.setError(activity.getString(R.string.msg_required_field));
		if (focus) last.requestFocus();
		return false;
	}

	/** True when the field's text differs from the original value under the key. */
	public static boolean textChanged(EditText field, String key, Bundle original) {
		String before = original.getString(key);
		return !field.getText().toString().equals(before == null ? "" : before);
	}

	/** True when the box differs from the original 0/1 value under the key. */
	public static boolean checkChanged(CheckBox box, String key, Bundle original) {
		return box.isChecked() != toBoolean(original.getInt(key));
	}

	/** 1 when checked, 0 otherwise. */
	public static int getCheckedValue(CheckBox box) {
		return box.isChecked() ? 1 : 0;
	}

	public static boolean toBoolean(int value) {
		return value != 0;
	}

	// ---------------------------------------------------------------------------------------------
	// Permissions and notifications
	// ---------------------------------------------------------------------------------------------

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** True when every permission of the request was granted. */
	public static boolean checkPermissionResult(Activity activity, int requestCode, int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) return false;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	public static boolean canPostNotifications(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled()
				&& (Build.VERSION.SDK_INT < 33 || hasPermission(context, Manifest.permission.POST_NOTIFICATIONS));
	}

	/**
	 * Asks for the notification permission (request REQUEST_NOTIFICATIONS); where the system has
	 * no such permission, opens the program's notification settings.
	 */
	public static void requestNotificationPermission(Activity activity) {
		if (Build.VERSION.SDK_INT >= 33) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_NOTIFICATIONS);
		} else {
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
			try {
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException ex) {
				Log.w(TAG, "No notification settings", ex);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Rating and startup
	// ---------------------------------------------------------------------------------------------

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** True when the program is not rated yet and was installed at least the given days ago. */
	public static boolean isRatingDue(Context context, int days) {
		if (getPrefs(context).getBoolean(KEY_RATED, false)) return false;
		try {
			long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			return System.currentTimeMillis() - installed >= days * 24L * 60L * 60L * 1000L;
		}
		catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	/** Opens the program's store page for rating; the result comes back as REQUEST_RATE. */
	public static void requestInAppReviewOrStore(Activity activity) {
		getPrefs(activity).edit().putLong(KEY_RATING_STARTED, System.currentTimeMillis()).apply();
		try {
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), REQUEST_RATE);
		}
		catch (ActivityNotFoundException ex) {
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl(activity))), REQUEST_RATE);
		}
	}

	/** Back from the store page: the program counts as rated when the page was open long enough. */
	public static void markRatedIfUsedLongEnough(Activity activity) {
		SharedPreferences prefs = getPrefs(activity);
		long started = prefs.getLong(KEY_RATING_STARTED, 0L);
		if (started > 0L && System.currentTimeMillis() - started >= RATING_MIN_MILLIS) {
			prefs.edit().putBoolean(KEY_RATED, true).apply();
		}
	}

	/** A screen that changed the settings shown here returned OK: the activity is built again. */
	public static void reloadOnResult(Activity activity, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			activity.recreate();
		}
	}

	/**
	 * On a fresh start after the program was updated (or on its first start, with firstStart),
	 * shows what changed in the version. True when a dialog was shown. The other programs are
	 * not offered: their store ids are not known here.
	 */
	public static boolean showStartupDialogs(Activity activity, Bundle savedInstanceState, boolean firstStart, App... apps) {
		if (savedInstanceState != null) return false;
		SharedPreferences prefs = getPrefs(activity);
		int lastVersion = prefs.getInt(KEY_LAST_VERSION, -1);
		int version;
		try {
			version = (int) PackageInfoCompat.getLongVersionCode(
					activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
		}
		catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
		if (version == lastVersion) return false;
		prefs.edit().putInt(KEY_LAST_VERSION, version).apply();
		if (lastVersion == -1 && !firstStart) return false;
		showChangelogList(activity);
		return true;
	}

	/** Nothing is done when the activity resumes. */
	public static void doNothing(Activity activity) {
	}
}
