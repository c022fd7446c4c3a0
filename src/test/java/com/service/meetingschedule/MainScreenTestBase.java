package com.service.meetingschedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.service.common.RecordFactory.CalendarDate;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the main screen as the launcher does, on rows that a test puts in through DatabaseSession. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenTestBase {

	/** Runs the main looper until the loaders' background work has been delivered. */
	protected static void idle() {
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Inserts a row the way the program's forms save one. */
	protected static long insert(String table, ContentValues values) {
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		session.open();
		try {
			return session.saveRow(table, 0, values);
		}
		finally {
			session.close();
		}
	}

	/** A row dated date (none when null), with the other values given as name/value pairs. */
	protected static long row(String table, CalendarDate date, Object... pairs) {
		ContentValues values = new ContentValues();
		if (date != null) {
			date.fillValues(values);
		}
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return insert(table, values);
	}

	protected static long person(String name) {
		return row("students", null, "FullName", name);
	}

	/** The first view of that type in the tree of view. */
	protected static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Appends what each visible text view of the tree shows, each text followed by ';'. */
	protected static void texts(View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			text.append(((TextView) view).getText()).append(';');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** Appends each visible, non-empty text of the tree, each after " | ". */
	protected static void cells(View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			text.append(" | ").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			cells(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** Types the text into the search item's field. */
	protected static void search(Activity activity, String text) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof SearchView) {
				((SearchView) menu.getItem(i).getActionView()).setQuery(text, false);
			}
		}
		idle();
	}
}
