/*
 * Drives the main screen under Robolectric through its options menu, action tray, drawer, Back and
 * Home keys, and checks what each page lists, which preferences get written and how the activity
 * handles form results. Each test inserts rows through the base class before startMain, so the
 * loaders read them on the first load. Every helper that acts on the screen then calls idle, so
 * the loaders' results reach the adapters before pageRows reads them. The "meeting" preferences
 * persist across the several startMain calls within one test, which is how a second activity shows
 * that a choice was kept.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** M6 options menu; M13 results, restart, recreation, Back and Home. */
public class MainMenuStateTest extends MainScreenTestBase {

	/**
	 * The "meeting" preferences file in private mode (0); tests write keys here before startMain
	 * to set the screen's starting state, and read them afterwards to see what the screen stored.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("meeting", 0);
	}
	/**
	 * Only the Year, Month and Day columns are filled; callers add the rest of the row's columns
	 * to the returned values.
	 */
	private static ContentValues dated(CalendarDate date) {
		ContentValues values = new ContentValues();
		values.put("Year", date.year);
		values.put("Month", date.month);
		values.put("Day", date.day);
		return values;
	}

	/** A Bible reading (type 10) of the student on that day. */
	private static void reading(String student, CalendarDate date) {
		// person inserts a new students row on each call, so two readings for the same name would
		// belong to two different students.
		ContentValues values = dated(date);
		values.put("Assignment", 10);
		values.put("idStudent", person(student));
		insert("assignments", values);
	}

	/**
	 * Returns a fresh object on each call, so a caller may change it (as the sort test does with
	 * setWeekday) without moving the date of other rows.
	 */
	private static CalendarDate monday() {
		CalendarDate date = RecordFactory.today();
		date.normalize();
		return date;
	}

	/** The period shown in the toolbar. */
	private static String period(MainActivity activity) {
		// Each visible text of the toolbar's custom view is followed by ';', so the string can be
		// compared before and after recreation.
		StringBuilder text = new StringBuilder();
		texts(activity.getSupportActionBar().getCustomView(), text);
		return text.toString();
	}
	/** Picks an item of the inflated options menu, as a tap on it does. */
	private static void select(MainActivity activity, int id) {
		// Uses the options menu that Robolectric recorded for the activity and calls
		// onOptionsItemSelected directly; the idle afterwards lets any reload the item starts
		// finish.
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	private static void showPage(MainActivity activity, int index) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		idle();
	}

	/**
	 * Clicks every touchable TextView whose text equals the string; when no entry matches, nothing
	 * happens. There is no idle here, because the form it opens is answered later through answer,
	 * which idles.
	 */
	private static void tapTray(MainActivity activity, int title) {
		View tray = activity.findViewById(R.id.action_tray_container);
		for (View view : tray.getTouchables()) {
			if (view instanceof TextView && activity.getString(title).contentEquals(((TextView) view).getText())) {
				view.performClick();
			}
		}
	}

	private static void tapDrawer(MainActivity activity, long id) {
		// The drawer fragment's view is searched for its first ListView. Each item whose id
		// matches is clicked with a null view, as a tap on it would do.
		ListView list = find(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == id) {
				list.performItemClick(null, i, id);
			}
		}
		idle();
	}

	private static void back(MainActivity activity) {
		// A down event followed by an up event, so the activity sees a complete Back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Lets the drawer's closing slide run to its end (nothing draws frames here), then tells whether it is open. */
	private static boolean isOpen(DrawerLayout drawer) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Moving the clock alone does not move the drawer; computeScroll applies the settled
		// position, and only after that does isDrawerOpen report the final state.
		drawer.computeScroll();
		idle();
		return drawer.isDrawerOpen(GravityCompat.START);
	}

	/** The form last started, answered with resultCode; the data asks for a restart when restart. */
	private static void answer(MainActivity activity, int resultCode, boolean restart) {
		// Takes the next activity started for a result, in start order. receiveResult then hands
		// it to onActivityResult with that activity's request code.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().putExtra("RESTART_ACTIVITY", restart));
		idle();
	}

	// M6

	@Test
	public void sortEntryReordersThePageAndIsKept() {
		// These stored values are in place before the screen starts, so the midweek page opens in
		// the state in which it lists both readings; by default the earlier date (Monday) comes
		// first.
		prefs().edit().putInt("Midweek", -4).putLong("idGroup0", 6).commit();
		CalendarDate wednesday = monday();
		wednesday.setWeekday(CalendarDate.Weekday.wednesday);
		reading("Ann Early", monday());
		reading("Bob Later", wednesday);
		MainActivity activity = startMain().get();
		String rows = pageRows(activity, MidweekListFragment.class);
		assertTrue(rows, rows.indexOf("Ann Early") < rows.indexOf("Bob Later"));

		// Menu item 6 is the sort entry. The first pick reverses the order, stores sortASC false
		// and IdMenuSort 6, and marks the item with an icon.
		select(activity, 6);
		rows = pageRows(activity, MidweekListFragment.class);
		assertTrue(rows, rows.indexOf("Bob Later") < rows.indexOf("Ann Early"));
		assertFalse(prefs().getBoolean("sortASC", true));
		assertEquals(6, prefs().getInt("IdMenuSort", 0));
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(6).getIcon());

		// A fresh activity reads the stored preferences and starts in descending order. Picking
		// the item again flips the order back to ascending and removes the icon.
		MainActivity again = startMain().get();
		rows = pageRows(again, MidweekListFragment.class);
		assertTrue(rows, rows.indexOf("Bob Later") < rows.indexOf("Ann Early"));
		select(again, 6);
		assertTrue(prefs().getBoolean("sortASC", false));
		assertNull(shadowOf(again).getOptionsMenu().findItem(6).getIcon());
	}

	@Test
	public void groupByRegroupsTheFieldServicePageAndIsKept() {
		// One field-service meeting this week at a "Park" location for group 1. Before Group by is
		// picked, the page shows the location but not the grouped header text.
		ContentValues location = new ContentValues();
		location.put("Name", "Park");
		ContentValues meeting = dated(monday());
		meeting.put("idLocation", insert("locations", location));
		meeting.put("idGroup", 1);
		meeting.put("HourStart", "09:00");
		insert("fieldservice", meeting);
		MainActivity activity = startMain().get();
		showPage(activity, 2);
		String plain = pageRows(activity, MeetingScheduleFragment2.class);

		String grouped = activity.getString(R.string.meeting_schedule_bind_first);
		assertTrue(plain, plain.contains("Park") && !plain.contains(grouped));

		// Picking Group by checks the item, stores GroupBy true, and makes the grouped header
		// appear. A second activity starts with both the header and the checked item.
		select(activity, R.id.actionGroupBy);
		assertTrue(pageRows(activity, MeetingScheduleFragment2.class).contains(grouped));
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.actionGroupBy).isChecked());
		assertTrue(prefs().getBoolean("GroupBy", false));
		MainActivity again = startMain().get();
		showPage(again, 2);
		assertTrue(pageRows(again, MeetingScheduleFragment2.class).contains(grouped));
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.actionGroupBy).isChecked());
	}

	@Test
	public void eachPageShowsItsOwnMenuItems() {
		MainActivity activity = startMain().get();
		int[] ids = {R.id.actionGrantPermissions, R.id.actionConsole, R.id.printArrangements, R.id.actionGroupBy,
				R.id.action_send_log, R.id.help, R.id.action_delete, R.id.action_expand, R.id.export, R.id.action_print};
		// new assignment, new weekend item, new arrangement, group by, the midweek and field-service exports
		String[] expected = {"1000110000", "0100000000", "0011001111", "0000000000"};
		// The menu is fetched once. Each of its items' visibility is then read after every page
		// change and written as one digit per id, in the order of ids.
		Menu menu = shadowOf(activity).getOptionsMenu();
		// For example, page 0 expects "1000110000": only actionGrantPermissions, action_send_log
		// and help are shown. Page 3 expects every item hidden.
		for (int page = 0; page < 4; page++) {
			showPage(activity, page);
			StringBuilder shown = new StringBuilder();
			for (int id : ids) {
				shown.append(menu.findItem(id).isVisible() ? '1' : '0');
			}
			assertEquals("page " + page, expected[page], shown.toString());
		}
	}

	@Test
	public void menuFollowsThePageTypeWhenProfilesAreOff() {
		// With only the CBE and PTC profiles on, the first page is no longer the midweek page, so
		// the menu shows that page type's items.
		prefs().edit().putBoolean("PROFILE_CBE", true).putBoolean("PROFILE_PTC", true).putBoolean("PROFILE_LMMO", false)
				.putBoolean("PROFILE_SO", false).commit();
		MainActivity activity = startMain().get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// the first page is now the weekend page
		assertTrue(menu.findItem(R.id.actionConsole).isVisible());
		assertFalse(menu.findItem(R.id.actionGrantPermissions).isVisible());
		// fewer than two of midweek, weekend and field service: no "all" export and share
		assertFalse(menu.findItem(R.id.actionExport).isVisible());
		assertFalse(menu.findItem(R.id.actionImport).isVisible());
	}

	@Test
	public void newMidweekAssignmentAndNewWeekendItemOpenTheirForms() {
		MainActivity activity = startMain().get();
		// The new-assignment form starts with request code 515 and no extras. The weekend form
		// starts with 525 and carries idCongregation -1.
		select(activity, R.id.actionGrantPermissions);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AssignmentDetailSave.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(515, started.requestCode);
		assertNull(started.intent.getExtras());

		showPage(activity, 1);
		select(activity, R.id.actionConsole);
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WeekendAssignmentDetailSave.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(525, started.requestCode);
		assertEquals(-1L, started.intent.getLongExtra("idCongregation", 0));
	}

	// M13

	/** A midweek meeting of this week whose chairman is name. */
	private static void midweekChairman(String name) {
		// The row is inserted while a form is pending, so it shows on the page only if handling
		// that form's result reloads the page.
		ContentValues values = dated(monday());
		values.put("idChairmanLAMM", person(name));
		insert("midweek", values);
	}

	private static void weekendChairman(String name) {
		ContentValues values = dated(monday());
		values.put("idChairman", person(name));
		insert("weekend", values);
	}

	/**
	 * Each step starts a form, inserts a row behind it, and then answers it. A name appears only
	 * when that request code's result handler reloads the page that lists it.
	 */
	@Test
	public void eachResultReloadsItsPage() {
		MainActivity activity = startMain().get();
		// 515, new assignment: only an OK result reloads the midweek page
		select(activity, R.id.actionGrantPermissions);
		midweekChairman("Carl Cancel");
		answer(activity, Activity.RESULT_CANCELED, false);
		assertFalse(pageRows(activity, MidweekListFragment.class).contains("Carl Cancel"));
		select(activity, R.id.actionGrantPermissions);
		answer(activity, Activity.RESULT_OK, false);
		assertTrue(pageRows(activity, MidweekListFragment.class).contains("Carl Cancel"));
		// 0, students: reloads whatever the result
		tapTray(activity, R.string.lbl_studentNames);
		midweekChairman("Dan Zero");
		answer(activity, Activity.RESULT_CANCELED, false);
		assertTrue(pageRows(activity, MidweekListFragment.class).contains("Dan Zero"));

		showPage(activity, 1);
		// 525, new weekend item
		select(activity, R.id.actionConsole);
		weekendChairman("Eve Weekend");
		answer(activity, Activity.RESULT_OK, false);
		assertTrue(pageRows(activity, MeetingScheduleFragment3.class).contains("Eve Weekend"));
		// 510, speakers
		tapTray(activity, R.string.lbl_speakerNames);
		weekendChairman("Fay Speakers");
		answer(activity, Activity.RESULT_OK, false);
		assertTrue(pageRows(activity, MeetingScheduleFragment3.class).contains("Fay Speakers"));

		// Page 2 is current here, yet the weekend row inserted behind the 535 form appears on the
		// weekend page, so that result reloads pages other than the current one.
		showPage(activity, 2);
		// 535, new arrangement: every page
		select(activity, R.id.printArrangements);
		weekendChairman("Gus Arrangement");
		answer(activity, Activity.RESULT_OK, false);
		assertTrue(pageRows(activity, MeetingScheduleFragment3.class).contains("Gus Arrangement"));
	}

	@Test
	public void restartRequestHandsTheResultOnAndStartsAgain() {
		// An OK answer carrying RESTART_ACTIVITY true makes the screen finish. It passes the same
		// result code and flag on to its own caller and starts MainActivity again.
		MainActivity activity = startMain().get();
		select(activity, R.id.actionGrantPermissions);
		answer(activity, Activity.RESULT_OK, true);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("RESTART_ACTIVITY", false));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void periodAndFilterSurviveRecreation() {
		// The date starts at today and is then changed by RecordFactory.selectAll. The reading on
		// that date must appear once actionSelectAll and drawer entry -4 are applied.
		CalendarDate next = RecordFactory.today();
		RecordFactory.selectAll(next, 1);
		reading("Hal Next", next);
		ActivityController<MainActivity> controller = startMain();
		select(controller.get(), R.id.actionSelectAll);
		tapDrawer(controller.get(), -4);
		String before = period(controller.get()) + pageRows(controller.get(), MidweekListFragment.class);
		assertTrue(before, before.contains("Hal Next"));

		// recreate destroys and rebuilds the activity from its saved state. The toolbar period and
		// every row text must match exactly.
		controller.recreate();
		idle();
		assertEquals(before, period(controller.get()) + pageRows(controller.get(), MidweekListFragment.class));
	}

	@Test
	public void backLeavesTheJumpThenFinishes() {
		// actionReset changes the listed rows. The first Back restores the earlier list and keeps
		// the activity open.
		MainActivity activity = startMain().get();
		String month = pageRows(activity, MidweekListFragment.class);
		select(activity, R.id.actionReset);
		assertFalse(month.equals(pageRows(activity, MidweekListFragment.class)));
		back(activity);
		assertEquals(month, pageRows(activity, MidweekListFragment.class));
		assertFalse(activity.isFinishing());

		// On page 1, with no jump left to undo, Back finishes the activity and stores the current
		// page index (1) as LastTab.
		showPage(activity, 1);
		back(activity);
		assertTrue(activity.isFinishing());
		assertEquals(1, prefs().getInt("LastTab", 0));
	}

	@Test
	public void homeClosesTheDrawerElseFinishes() {
		MainActivity activity = startMain().get();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Opened without animation, so the drawer is open at once. The first Home closes it
		// without finishing; the second Home, with the drawer closed, finishes the activity.
		drawer.openDrawer(GravityCompat.START, false);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(isOpen(drawer));
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

}
