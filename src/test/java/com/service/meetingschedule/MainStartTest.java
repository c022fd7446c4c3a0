/*
 * Checks the main screen's first start and the rows each page lists. It covers which pages,
 * toolbar title, tray entries and drawer entries appear for the saved profile flags, and how the
 * visible-tabs dialog saves those flags and restarts the activity. It also checks the texts that
 * the midweek, weekend, field-service and attendants pages show for rows inserted before start.
 * Helpers read the pager adapter's titles, the drawer adapter's items, and the visible, non-empty
 * texts of each list row in order. Tests that read pages first dismiss the visible-tabs dialog
 * that opens when no flags are stored.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import data.ScheduleParams;
import settings.SettingsStore;

/** M1 (the main screen opens with its pages, drawer, tray and the visible-tabs dialog) and M2 (each page lists its rows). */
public class MainStartTest extends MainScreenTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Stores the four profile flags before startMain; the pages, tray and drawer entries the
	 * screen builds depend on them.
	 */
	private static void profiles(boolean cbe, boolean ptc, boolean lmmo, boolean so) {
		ActivityHelper.ProfileFlags flags = new ActivityHelper.ProfileFlags(app());
		flags.cbeEnabled = cbe;
		flags.ptcEnabled = ptc;
		flags.lmmoEnabled = lmmo;
		flags.soEnabled = so;
		flags.save(app());
	}
	/**
	 * String.valueOf turns a null page title into "null", so a missing title still yields a
	 * comparable entry.
	 */
	private static List<String> pageTitles(Activity activity) {
		ViewPager pager = activity.findViewById(R.id.pager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
		}
		return titles;
	}

	private static void showPage(Activity activity, int index) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index, false);
		idle();
	}

	/**
	 * Only a fragment of that class whose view exists counts. The list is its view's
	 * android.R.id.list, and the AssertionError names the class when no such fragment is found.
	 */
	private static ListView pageList(Activity activity, Class<? extends Fragment> page) {
		for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (page.isInstance(fragment) && fragment.getView() != null) {
				return fragment.getView().findViewById(android.R.id.list);
			}
		}
		throw new AssertionError(page.getSimpleName() + " is not shown");
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view is skipped together with all its children. Texts come depth-first, so
		// their order matches what a user reads top to bottom.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The texts a user sees in the rows of the page, in order (header rows included). */
	private static List<String> rowTexts(Activity activity, Class<? extends Fragment> page) {
		ListView list = pageList(activity, page);
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<>();
		// The adapter's count includes the footer rows; stopping that many positions before the
		// end leaves only header and data rows.
		for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			collect(adapter.getView(i, null, list), texts);
		}
		return texts;
	}

	/** The empty text of the page when it shows, else null. */
	private static String emptyText(Activity activity, Class<? extends Fragment> page) {
		// The empty view is a sibling of the list, so it is looked up in the list's parent. null
		// means the page has rows or shows no empty message.
		TextView empty = ((View) pageList(activity, page).getParent()).findViewById(android.R.id.empty);
		return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
	}

	private static List<String> drawerTitles(Activity activity) {
		// The drawer fragment's root view is itself the ListView. Each of its items is an
		// AssignmentState whose title is the entry's text.
		ListView drawer = (ListView) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			titles.add(((ScheduleParams.AssignmentState) drawer.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	private static void tapDrawer(Activity activity, String title) {
		ListView drawer = (ListView) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		// The assertion message names the missing title. The click passes the adapter's id for
		// that position, as a tap would.
		int position = drawerTitles(activity).indexOf(title);
		assertTrue("drawer entry " + title, position >= 0);
		drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
		idle();
	}

	/** The visible-tabs dialog on screen, or null. */
	private static AlertDialog visibleTabs() {
		// Looks at every dialog shown so far and returns the first one still showing with the
		// title "Visible tabs".
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && "Visible tabs".contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static void toggle(AlertDialog dialog, int index) {
		// An item click on the dialog's list flips that profile's check mark, as a tap does.
		dialog.getListView().performItemClick(null, index, index);
	}

	/** Another day of the current month, in another week than today. */
	private static CalendarDate otherWeek(CalendarDate today) {
		// Works on a copy, so today is unchanged. Moving 7 days keeps the date in the same month:
		// day 25 gives 18, day 3 gives 10, and day 21 gives 28, which every month has.
		CalendarDate date = today.copy();
		date.addDays(today.day > 21 ? -7 : 7);
		return date;
	}

	@Test
	public void firstStartShowsEveryProfileAndAsksForTheVisibleTabs() {
		// With no flags stored, the dialog opens with all four profiles checked, and all four
		// flags are already saved as enabled.
		Activity main = startMain().get();

		AlertDialog dialog = visibleTabs();
		assertNotNull(dialog);
		for (int i = 0; i < 4; i++) {
			assertTrue(dialog.getListView().isItemChecked(i));
		}
		ActivityHelper.ProfileFlags saved = new ActivityHelper.ProfileFlags(app());
		assertTrue(saved.cbeEnabled && saved.ptcEnabled && saved.lmmoEnabled && saved.soEnabled);

		assertEquals(List.of("Midweek meeting", "Weekend meeting", "Field service", "Attendants"), pageTitles(main));
		List<String> toolbar = new ArrayList<>();
		collect(main.findViewById(R.id.toolbar), toolbar);
		// The toolbar's first visible text is the type title for today with type 1.
		assertEquals(RecordFactory.getTypeTitle(main, RecordFactory.today(), 1).toString(), toolbar.get(0));

		ViewGroup tray = main.findViewById(R.id.action_tray_container);
		assertEquals(View.VISIBLE, tray.getVisibility());
		// The tray's first child is a SettingsStore view; it holds the midweek entries but not
		// Speakers.
		assertTrue(tray.getChildAt(0) instanceof SettingsStore);
		List<String> entries = new ArrayList<>();
		collect(tray.getChildAt(0), entries);
		assertTrue(entries.containsAll(List.of("Schedule", "Students", "Assignment slips")));
		assertFalse(entries.contains("Speakers"));

		List<String> drawer = drawerTitles(main);
		assertTrue(drawer.containsAll(List.of("Program", "Brothers' parts", "Student parts", "All halls", "Visible tabs", "Settings")));
		assertFalse(drawer.contains("Public witnessing"));
		assertNotNull(main.findViewById(R.id.floatingButton));

		// The floating button becomes visible on the field-service page, and only there does the
		// drawer add Public witnessing.
		showPage(main, 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.floatingButton).getVisibility());
		assertTrue(drawerTitles(main).contains("Public witnessing"));
	}

	@Test
	public void aChangedTabIsSavedAndTheScreenRestartsWithoutIt() {
		Activity main = startMain().get();
		AlertDialog dialog = visibleTabs();
		// Index 3 is field service. Confirming the unchecked set saves soEnabled false, finishes
		// the screen and starts MainActivity again.
		toggle(dialog, 3); // field service
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(new ActivityHelper.ProfileFlags(app()).soEnabled);
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The flags are now stored, so the restarted screen builds three pages and does not open
		// the dialog.
		Activity restarted = startMain().get();
		assertEquals(List.of("Midweek meeting", "Weekend meeting", "Attendants"), pageTitles(restarted));
		assertNull(visibleTabs());
	}

	@Test
	public void theDrawerOpensTheVisibleTabsWhichNeverSavesAllOff() {
		// With only the midweek profile on, the dialog does not open by itself, and its checked
		// item is index 2.
		profiles(false, false, true, false);
		Activity main = startMain().get();
		assertNull(visibleTabs());
		assertEquals(List.of("Midweek meeting"), pageTitles(main));

		tapDrawer(main, "Visible tabs");
		AlertDialog dialog = visibleTabs();
		assertNotNull(dialog);
		assertTrue(dialog.getListView().isItemChecked(2));
		// Unchecking the only checked profile disables OK; checking it again enables OK.
		// Confirming the unchanged set neither finishes nor restarts the screen.
		toggle(dialog, 2);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		toggle(dialog, 2);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theSpeakersProfileGivesTheWeekendAndAttendantsPagesAndReopensTheLastTab() {
		// Only the speakers profile, with LastTab 1: the screen has two pages and opens on the
		// second.
		profiles(true, false, false, false);
		app().getSharedPreferences("meeting", 0).edit().putInt("LastTab", 1).commit();
		Activity main = startMain().get();
		assertEquals(List.of("Weekend meeting", "Attendants"), pageTitles(main));
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(drawerTitles(main).contains("Congregation tasks"));
	}

	@Test
	public void theMidweekPageListsTheWeeksTheirPartsAndTheStudentPartsOfEachHall() {
		// Two halls are configured in the default preferences. Carl fills three roles of this
		// week's midweek meeting, one student part is in Hall 1, and a special event of WeekType 2
		// falls in another week.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("PrefHalls", "2").commit();
		CalendarDate today = RecordFactory.today();
		long carl = person("Carl Dahl");
		row("midweek", today, "idChairmanLAMM", carl, "idPrayerO", carl, "idCounselor1", carl, "halls", 2);
		row("assignments", today, "idStudent", person("Anna Berg"), "idAssistant", person("Bea Cole"), "Assignment", 2, "Hall", 1);
		row("specialevents", otherWeek(today), "Title", "Assembly", "WeekType", 2);
		Activity main = startMain().get();
		visibleTabs().dismiss();
		CalendarDate week = today.copy();
		week.normalize();

		List<String> weeks = rowTexts(main, MidweekListFragment.class);
		// at is the week's header row. The three texts after it are the chairman and prayer line
		// and one line per hall, with Hall 3 still empty.
		int at = weeks.indexOf(week.format(main));
		assertEquals(List.of("Chairman: Carl Dahl\nPrayer: Carl Dahl", "Hall 2: Carl Dahl", "Hall 3: "), weeks.subList(at + 1, at + 4));
		assertTrue(weeks.contains("Circuit assembly"));

		tapDrawer(main, "Student parts");
		// The Hall column is shown one higher, so Hall 1 appears as "Hall 2". Filtering to Hall 3
		// leaves no rows and shows "No items"; going back to Hall 2 gives the header and the
		// student again.
		assertEquals(List.of(week.format(main) + " \u2022 Hall 2", "Anna Berg"), rowTexts(main, MidweekListFragment.class));
		tapDrawer(main, "Hall 3");
		assertEquals(List.of(), rowTexts(main, MidweekListFragment.class));
		assertEquals("No items", emptyText(main, MidweekListFragment.class));
		tapDrawer(main, "Hall 2");
		assertEquals(2, rowTexts(main, MidweekListFragment.class).size());

		tapDrawer(main, "Brothers' parts");
		assertTrue(rowTexts(main, MidweekListFragment.class).contains("Chairman: Carl Dahl\nPrayer: Carl Dahl"));
	}

	@Test
	public void inAWeekTheStudentPartsShowPartHallStudentAndAssistant() {
		app().getSharedPreferences("meeting", 0).edit().putLong("idGroup0", 6).commit();
		CalendarDate today = RecordFactory.today();
		row("assignments", today, "idStudent", person("Anna Berg"), "idAssistant", person("Bea Cole"), "Assignment", 2, "Hall", 0);
		Activity main = startMain().get();
		visibleTabs().dismiss();
		tapDrawer(main, "Student parts");
		CalendarDate week = today.copy();
		week.normalize();
		// Hall 0 is shown as "Main hall", and the assistant follows the student after " / ".
		assertEquals(List.of(week.format(main) + " \u2022 Return visit \u2022 Main hall", "Anna Berg / Bea Cole"),
				rowTexts(main, MidweekListFragment.class));
	}

	@Test
	public void theWeekendPageShowsTheTalkTheSpeakerAndTheChairmanUnderTheMonth() {
		CalendarDate today = RecordFactory.today();
		long paul = row("speakers", null, "FullName", "Paul Speaker");
		// The talk's number follows its title in parentheses, as in "Love one another (12)".
		long talk = row("publictalks", null, "Number", 12, "Title", "Love one another");
		row("weekend", today, "idStudent", paul, "idTalk", talk, "idChairman", person("Carl Dahl"));
		Activity main = startMain().get();
		visibleTabs().dismiss();

		List<String> rows = rowTexts(main, MeetingScheduleFragment3.class);
		int at = rows.indexOf("Love one another (12)");
		assertTrue(rows.toString(), at > 0);
		assertEquals(List.of("Paul Speaker", "Chairman: Carl Dahl"), rows.subList(at + 1, at + 3));
		// The day of the month comes two texts before the talk title. The first adapter item has
		// id 0.
		assertEquals(String.valueOf(today.day), rows.get(at - 2));
		assertEquals(0, pageList(main, MeetingScheduleFragment3.class).getAdapter().getItemId(0));
	}

	@Test
	public void theFieldServicePageShowsMeetingsAndArrangementsWithTheirConductor() {
		CalendarDate today = RecordFactory.today();
		long hall = row("locations", null, "Name", "Kingdom Hall");
		row("fieldservice", today, "idLocation", hall, "idGroup", 1, "HourStart", "09:30", "HourEnd", "11:00",
				"idConductor", person("Carl Dahl"));
		// A weekly Saturday arrangement without a conductor is listed with "Not assigned". The
		// dated meeting's line is followed by today's full date.
		row("arrangements", null, "idLocation", row("locations", null, "Name", "Park"), "idGroup", 1,
				"DayOfWeek", java.util.Calendar.SATURDAY, "HourStart", "10:00", "HourEnd", "11:00");
		Activity main = startMain().get();
		visibleTabs().dismiss();
		showPage(main, 2);

		List<String> rows = rowTexts(main, MeetingScheduleFragment2.class);
		int at = rows.indexOf("Kingdom Hall");
		assertEquals(List.of("09:30", "\u2022 Conductor: Carl Dahl", today.formatFull(main)), rows.subList(at + 1, at + 4));
		at = rows.indexOf("Park");
		assertEquals(List.of("10:00", "\u2022 Conductor: Not assigned"), rows.subList(at + 1, at + 3));

		// The Public witnessing filter matches neither row, so the page shows its empty text.
		tapDrawer(main, "Public witnessing");
		assertEquals("No field service meetings", emptyText(main, MeetingScheduleFragment2.class));
	}

	@Test
	public void theAttendantsPageShowsWhoHasTheCongregationTasksOfEachWeek() {
		CalendarDate today = RecordFactory.today();
		// The task row names Carl in the text after today's week header. A special event of
		// WeekType 3 is listed as "Regional convention".
		row("tasks", today, "idStudent", person("Carl Dahl"), "idTask", 1, "Meeting", 0);
		row("specialevents", otherWeek(today), "Title", "Assembly", "WeekType", 3);
		Activity main = startMain().get();
		visibleTabs().dismiss();
		showPage(main, 3);

		List<String> rows = rowTexts(main, AttendantsListFragment.class);
		assertEquals("Carl Dahl", rows.get(rows.indexOf(today.format(main)) + 1));
		assertTrue(rows.contains("Regional convention"));
	}
}
