package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory.CalendarDate;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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

	/** The texts of every row of the page shown by a fragment of that class, each row followed by '|'. */
	protected static String pageRows(MainActivity activity, Class<?> page) {
		StringBuilder text = new StringBuilder();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(fragment) && fragment.getView() != null) {
				ListView list = find(fragment.getView(), ListView.class);
				ListAdapter adapter = list.getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					texts(adapter.getView(i, null, list), text);
					text.append('|');
				}
			}
		}
		return text.toString();
	}

	/**
	 * Opens the configure-assignments dialog from the options menu (actionFilter), leaves checked only the
	 * boxes given (a task box by its text), and presses the button.
	 */
	protected static void run(MainActivity activity, int button, Object... boxes) {
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.actionFilter));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int all : new int[] {R.id.chk_all, R.id.chk_all2, R.id.chk_all3, R.id.chk_all_tasks}) {
			((CheckBox) dialog.findViewById(all)).setChecked(false);
		}
		ViewGroup tasks = dialog.findViewById(R.id.tasks_container);
		for (Object box : boxes) {
			for (int i = 0; box instanceof String && i < tasks.getChildCount(); i++) {
				if (box.equals(((CheckBox) tasks.getChildAt(i)).getText().toString())) {
					((CheckBox) tasks.getChildAt(i)).setChecked(true);
				}
			}
			if (box instanceof Integer) {
				((CheckBox) dialog.findViewById((Integer) box)).setChecked(true);
			}
		}
		dialog.getButton(button).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(activity.getString(2131755140), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Whether the page (0 midweek, 1 weekend, 2 field service, 3 tasks) of that fragment class comes to
	 * show the name (or, with shown false, to no longer show it), waiting a little for its reload.
	 */
	protected static boolean shows(MainActivity activity, int index, Class<?> type, String name, boolean shown) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		for (int i = 0; i < 10 && pageText(activity, type).contains(name) != shown; i++) {
			idle();
		}
		return pageText(activity, type).contains(name) == shown;
	}

	private static String pageText(MainActivity activity, Class<?> type) {
		idle();
		return pageRows(activity, type);
	}
}
