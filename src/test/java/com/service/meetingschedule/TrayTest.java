/*
 * Checks the action tray of the main screen's four pages through MainActivity run under
 * Robolectric. entries() gathers the tray entries a user can tap, and open() taps one and returns
 * the activity it started for a result. The first test seeds rows dated today, visits each page,
 * opens every entry and checks the extras it passes. It also builds the opened screen to check it
 * lists something, renames a student in the database, hands RESULT_OK back to the main screen and
 * expects the new name on the page. The other tests follow an edit made on the schedule screen,
 * and a page that was out of view when the result came.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** M5: the action tray of each page opens its screens on the page's period and mode; their result reloads the page. */
public class TrayTest extends PageRowsTestBase {

	/**
	 * Expected entry titles in tray order, indexed by page number 0 to 3; compared at the end of
	 * each page's loop with the titles actually found.
	 */
	private static final String[][] ENTRIES = {{"Schedule", "Students", "Assignment slips", "Arrangements"},
			{"Invitations", "Students", "Speakers", "Public talks", "Arrangements"},
			{"Special events", "Students", "Locations", "Arrangements"}, {"Students", "Arrangements"}};

	/** The entries of the tray that can be used, the drawer's own left out. */
	private static List<TextView> entries(MainActivity main) {
		ViewGroup tray = (ViewGroup) ((ViewGroup) main.findViewById(R.id.action_tray_container)).getChildAt(0);
		List<TextView> entries = new ArrayList<>();
		// Starts at 1 so child 0 is left out; disabled or hidden children are skipped as well, so
		// the list holds only what can be tapped.
		for (int i = 1; i < tray.getChildCount(); i++) {
			if (tray.getChildAt(i).isEnabled() && tray.getChildAt(i).getVisibility() == View.VISIBLE) {
				entries.add((TextView) tray.getChildAt(i));
			}
		}
		return entries;
	}

	/**
	 * Idles after the click so posted work has run; the result is null when the click started no
	 * activity, as the last check of the first test expects.
	 */
	private static ShadowActivity.IntentForResult open(MainActivity main, TextView entry) {
		entry.performClick();
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	@Test
	public void eachEntryOpensItsScreenOnThePeriodAndItsResultReloadsThePage() throws Exception {
		CalendarDate today = RecordFactory.today();
		long carl = person("Carl Dahl");
		long paul = row("speakers", null, "FullName", "Paul Speaker");
		row("midweek", today, "idChairmanLAMM", carl);
		row("assignments", today, "idStudent", carl, "Assignment", 2);
		row("weekend", today, "idChairman", carl, "idStudent", paul, "idTalk", row("publictalks", null, "Number", 5, "Title", "Hope"));
		row("fieldservice", today, "idLocation", row("locations", null, "Name", "Park"), "idGroup", 1, "idConductor", carl);
		row("arrangements", null, "idLocation", 1, "DayOfWeek", 7, "HourStart", "10:00");
		row("tasks", today, "idStudent", carl, "idTask", 1);
		row("specialevents", otherWeek(today), "Title", "Assembly", "WeekType", 2);
		// The normalized copy's day is the value the opened screens must receive in the "Day"
		// extra.
		CalendarDate period = today.copy();
		period.normalize();
		// Expected "IdTab" extra of the Students entry per page; null on pages 0 and 1 means the
		// intent has no such extra, or no extras at all.
		Integer[] tabs = {null, null, 1, 2};
		for (int page = 0; page < 4; page++) {
			MainActivity main = startOn(page);
			List<String> titles = new ArrayList<>();
			for (TextView entry : entries(main)) {
				titles.add(entry.getText().toString());
				ShadowActivity.IntentForResult started = open(main, entry);
				String title = titles.get(titles.size() - 1);
				// "Option" and "Day" are checked only when present, so entries that pass neither
				// still pass.
				if (started.intent.hasExtra("Option")) {
					assertEquals(title, 1, started.intent.getIntExtra("Option", 0));
				}
				if (started.intent.hasExtra("Day")) {
					assertEquals(title, period.day, started.intent.getIntExtra("Day", 0));
					assertEquals(title, 1, started.intent.getIntExtra("Unit", 0));
				}
				if (title.equals("Students")) {
					assertEquals(tabs[page], started.intent.getExtras() == null ? null : started.intent.getExtras().get("IdTab"));
				}
				// The screen is built from the very intent the tray sent, and the seeded rows must
				// give it at least one listed row.
				Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
				assertTrue(title, listed(Robolectric.buildActivity(screen, started.intent).setup().get()) > 0);
				// Unique per page and entry, e.g. page 2's third entry gives "Carl Dahl 23", so
				// the reload check can only pass on this round's rename.
				String name = "Carl Dahl " + page + titles.size();
				ContentValues values = new ContentValues();
				values.put("FullName", name);
				DatabaseSession session = new DatabaseSession(main, false);
				session.open();
				session.saveRow("students", carl, values); // a change made there
				session.close();
				// Only the returned result can bring the renamed student onto the page, since the
				// page itself was not touched.
				shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
				idle();
				assertTrue(title + " " + rows(main), rows(main).toString().contains(name));
			}
			assertEquals(List.of(ENTRIES[page]), titles);
		}

		// After the loop, the third usable entry on "Brothers' parts" starts no activity and
		// instead shows a dialog titled "Report".
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = startOn(0);
		tapDrawer(main, "Brothers' parts");
		assertEquals(null, open(main, entries(main).get(2)));
		assertEquals("Report", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void theScheduleListsThePeriodsStudentPartsAndAChangeThereShowsOnThePage() {
		CalendarDate today = RecordFactory.today();
		CalendarDate other = today.copy(), later = today.copy();
		other.normalize();
		// Moves one week back or forward so the day stays within 1 to 24, e.g. day 3 becomes 10
		// and day 20 becomes 13; later lies 70 days out and is not listed.
		other.addDays(other.day > 7 ? -7 : 7);
		later.addDays(70);
		row("assignments", today, "idStudent", person("Anna Berg"), "Assignment", 2);
		row("assignments", other, "idStudent", person("Bea Cole"), "Assignment", 2);
		row("assignments", later, "idStudent", person("Carl Dahl"), "Assignment", 2);
		MainActivity main = startOn(0);
		tapDrawer(main, "Student parts");

		ShadowActivity.IntentForResult started = open(main, entries(main).get(0));
		ScheduleActivity schedule = run(started, ScheduleActivity.class);
		ListView list = (ListView) ((ViewGroup) schedule.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getCount());
		// Taking the list in date order, Anna (today) is first when the other week comes after
		// today, otherwise second.
		int anna = other.isAfter(today) ? 0 : 1;
		list.performItemClick(null, anna, list.getItemIdAtPosition(anna));
		ShadowActivity.IntentForResult edit = shadowOf(schedule).getNextStartedActivityForResult();
		AssignmentDetailSave form = run(edit, AssignmentDetailSave.class);
		pickFor(form, R.id.form_student, "Carl Dahl");
		saveAndReturn(schedule, edit, form);
		schedule.finish();
		// The schedule's own result code is passed back, so the page reloads only if saving the
		// form set RESULT_OK there.
		shadowOf(main).receiveResult(started.intent, shadowOf(schedule).getResultCode(), null);
		idle();
		String rows = rows(main).toString();
		assertTrue(rows, rows.contains("Carl Dahl") && !rows.contains("Anna Berg"));
	}

	@Test
	public void aChangeFromATrayScreenShowsOnThePagesOutOfViewToo() {
		long carl = person("Carl Dahl");
		row("tasks", RecordFactory.today(), "idStudent", carl, "idTask", 1);
		MainActivity main = startOn(3);
		showPage(main, 0); // the attendants page's view is gone
		// Entry 1 on page 3 is "Arrangements", per ENTRIES[3].
		ShadowActivity.IntentForResult started = open(main, entries(main).get(1));
		DatabaseSession session = new DatabaseSession(main, false);
		session.open();
		ContentValues values = new ContentValues();
		values.put("FullName", "Carl Berg");
		session.saveRow("students", carl, values);
		session.close();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		idle();
		// Showing the page again must show the change received while its view was gone.
		showPage(main, 3);
		assertTrue(rows(main).toString(), rows(main).toString().contains("Carl Berg"));
	}
}
