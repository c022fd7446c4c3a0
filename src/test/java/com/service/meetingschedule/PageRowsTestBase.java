package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory.CalendarDate;

import java.util.ArrayList;
import java.util.List;

import data.ScheduleParams;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Rows of the main screen's pages: put in, found by their text, tapped, and the screens they open run to their result. */
public abstract class PageRowsTestBase extends MainScreenTestBase {

	private static final Class<?>[] PAGES = {MidweekListFragment.class, MeetingScheduleFragment3.class,
			MeetingScheduleFragment2.class, AttendantsListFragment.class};
	/** Another day of the current month, in another week than the date. */
	protected static CalendarDate otherWeek(CalendarDate date) {
		CalendarDate other = date.copy();
		other.addDays(date.day > 21 ? -7 : 7);
		return other;
	}

	/** The program's "meeting" preferences, or with null its default ones. */
	protected static SharedPreferences.Editor prefs(String file) {
		Context app = RuntimeEnvironment.getApplication();
		return (file == null ? PreferenceManager.getDefaultSharedPreferences(app) : app.getSharedPreferences(file, 0)).edit();
	}

	/** The main screen on the given page, the visible-tabs question of the first start answered. */
	protected static MainActivity startOn(int page) {
		prefs("meeting").putBoolean("PROFILE_CBE", true).putBoolean("PROFILE_PTC", true)
				.putBoolean("PROFILE_LMMO", true).putBoolean("PROFILE_SO", true).commit();
		MainActivity main = startMain().get();
		showPage(main, page);
		return main;
	}

	protected static void showPage(MainActivity main, int page) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
		idle();
	}

	/** The number of rows that the first list of a screen shows. */
	protected static int listed(Activity screen) {
		List<View> views = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ListView) {
				return ((ListView) views.get(i)).getAdapter().getCount();
			}
			for (int k = 0; views.get(i) instanceof ViewGroup && k < ((ViewGroup) views.get(i)).getChildCount(); k++) {
				views.add(((ViewGroup) views.get(i)).getChildAt(k));
			}
		}
		throw new AssertionError("no list");
	}

	/** Taps the drawer entry with that title. */
	protected static void tapDrawer(MainActivity main, String title) {
		ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (title.equals(((ScheduleParams.AssignmentState) drawer.getAdapter().getItem(i)).getTitle())) {
				drawer.performItemClick(null, i, drawer.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("drawer entry " + title);
	}

	/** The list of the page shown (every profile on). */
	protected static ListView pageList(MainActivity main) {
		Class<?> page = PAGES[((ViewPager) main.findViewById(R.id.pager)).getCurrentItem()];
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(fragment) && fragment.getView() != null) {
				return fragment.getView().findViewById(android.R.id.list);
			}
		}
		throw new AssertionError(page.getSimpleName() + " is not shown");
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The text of each row of the page shown. */
	protected static List<String> rows(MainActivity main) {
		ListView list = pageList(main);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			StringBuilder text = new StringBuilder();
			collect(list.getAdapter().getView(i, null, list), text);
			rows.add(text.toString());
		}
		return rows;
	}

	/** The position of the first row of the page shown whose text holds part. */
	protected static int find(MainActivity main, String part) {
		List<String> rows = rows(main);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(part)) {
				return i;
			}
		}
		throw new AssertionError(part + " not in " + rows);
	}

	/** The row on screen of that position, laid out in the list. */
	protected static View rowView(MainActivity main, int position) {
		ListView list = pageList(main);
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the first row holding part and returns the screen it starts. */
	protected static ShadowActivity.IntentForResult tap(MainActivity main, String part) {
		int position = find(main, part);
		ListView list = pageList(main);
		list.performItemClick(rowView(main, position), position, list.getAdapter().getItemId(position));
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Starts the screen that main started, after checking its class. */
	protected static <T extends Activity> T run(ShadowActivity.IntentForResult started, Class<T> screen) {
		assertTrue("nothing started", started != null);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Saves the form and hands its result to the caller, as the system does. */
	protected static void saveAndReturn(Activity caller, ShadowActivity.IntentForResult started, Activity form) {
		shadowOf(form).clickMenuItem(R.id.form_save);
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		idle();
	}

	/** The name the spinner of people shows. */
	protected static String chosen(Spinner people) {
		Cursor row = (Cursor) people.getSelectedItem();
		return row.getString(row.getColumnIndex("FullName"));
	}

	protected static void choose(Spinner people, String name) {
		for (int i = 0; i < people.getCount(); i++) {
			people.setSelection(i);
			if (name.equals(chosen(people))) {
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	/**
	 * Taps the picker field of the form, picks the row holding name in the list it opens and hands the pick back;
	 * the rows that the picker listed.
	 */
	protected static List<String> pickFor(Activity form, int field, String name) {
		form.findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<Activity> type = (Class<Activity>) (Class<?>) (started.intent.getComponent().getClassName()
				.endsWith("StudentListActivity") ? StudentListActivity.class : PublicTalkListActivity.class);
		Activity picker = Robolectric.buildActivity(type, started.intent).setup().get();
		idle();
		ListView list = picker.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder text = new StringBuilder();
			collect(list.getAdapter().getView(i, null, list), text);
			rows.add(text.toString());
			if (text.toString().contains(name) && !picker.isFinishing()) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		assertTrue(name + " not in " + rows, picker.isFinishing());
		shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return rows;
	}

	/** Long-presses the first row holding part: the titles of its context menu. */
	protected static List<String> menu(MainActivity main, String part) {
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss(); // the menu left open before
			idle();
		}
		int position = find(main, part);
		assertTrue(pageList(main).showContextMenuForChild(rowView(main, position)));
		idle();
		ListView items = dialog().getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(items.getAdapter().getItem(i)));
		}
		return titles;
	}

	/** Long-presses the first row holding part, picks the entry and returns the screen it starts. */
	protected static ShadowActivity.IntentForResult pick(MainActivity main, String part, String title) {
		int entry = menu(main, part).indexOf(title);
		assertTrue(title + " not in the menu", entry >= 0);
		dialog().getListView().performItemClick(null, entry, entry);
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The dialog last shown, still open. */
	protected static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return (AlertDialog) dialog;
	}
}
