package com.service.meetingschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import export.ExportManager;

/** The people lists (issue 10): persons put in, the main screen on a page, the screens it starts. */
public abstract class PeopleTestBase extends MainScreenTestBase {

	protected static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A person with the given name and column/value pairs. */
	protected static long person(String name, Object... columns) {
		ContentValues values = new ContentValues();
		values.put("FullName", name);
		for (int i = 0; i < columns.length; i += 2) {
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		return insert("students", values);
	}

	protected static long group(String name) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		return insert("groups", values);
	}

	/** The main screen with every profile on: pages 0 midweek, 1 weekend, 2 field service, 3 attendants. */
	protected static MainActivity startPeople() {
		app().getSharedPreferences("meeting", 0).edit().putBoolean("PROFILE_CBE", true).putBoolean("PROFILE_PTC", true)
				.putBoolean("PROFILE_LMMO", true).putBoolean("PROFILE_SO", true).commit();
		return startMain().get();
	}

	/** Taps the tray entry with that title on the page and returns the intent it started. */
	protected static Intent tapTray(MainActivity main, int page, int title) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		idle();
		for (View view : main.findViewById(R.id.action_tray_container).getTouchables()) {
			if (view instanceof TextView && main.getString(title).contentEquals(((TextView) view).getText())) {
				view.performClick();
			}
		}
		return shadowOf(main).getNextStartedActivity();
	}

	/** The students list opened from the tray on that page. */
	protected static StudentListActivity openList(MainActivity main, int page) throws ClassNotFoundException {
		return open(tapTray(main, page, R.string.lbl_studentNames));
	}

	/** Starts the activity of an intent that a screen started, as the system does. */
	protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Hands the result the opened screen set to the screen that started it. */
	protected static void answer(Activity caller, Activity opened) {
		shadowOf(caller).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		idle();
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The shown texts of each list row, header rows included, joined by " | ". */
	protected static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			StringBuilder text = new StringBuilder();
			cells(list.getAdapter().getView(i, null, list), text);
			if (text.length() > 0) {
				rows.add(text.substring(3));
			}
		}
		return rows;
	}

	/** The first text of each row: names, group headers and the count. */
	protected static String names(Activity list) {
		StringBuilder names = new StringBuilder();
		for (String row : rows(list)) {
			names.append(", ").append(row.split(" \\| ")[0]);
		}
		return "[" + names.substring(2) + "]";
	}
	/** The row that shows name. */
	protected static String row(Activity activity, String name) {
		for (String row : rows(activity)) {
			if (row.startsWith(name)) {
				return row;
			}
		}
		return null;
	}

	/** Picks an item of the options menu, as a tap on it does. */
	protected static void menu(Activity activity, int id) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onOptionsItemSelected(menu != null ? menu.findItem(id) : new RoboMenuItem(id));
		idle();
	}

	/** Waits for an export's hand-off from the activity and returns the text of the file handed on. */
	protected static String exported(Activity activity) throws Exception {
		Intent chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = sent.getData() != null ? sent.getData() : (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(ExportManager.folder(app()), uri.getLastPathSegment());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Picks an entry of the context menu of the list row at position, as a long press and a tap do. */
	protected static void contextItem(Activity activity, int position, int entry) {
		list(activity).getChildAt(position).performLongClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, 0);
		idle();
	}

	/** Taps the list row at position (header rows count). */
	protected static void tap(Activity activity, int position) {
		ListView list = list(activity);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idle();
	}
}
