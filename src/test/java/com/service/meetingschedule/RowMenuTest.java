/*
 * Checks, through the PageRowsTestBase helpers, what each page's rows offer when long-pressed and
 * what their hall and header taps do. Each test stores rows, starts the main screen on a page and
 * reads a row's context menu titles in order. It then picks entries and checks, via assertOpens,
 * the target class and one identifying extra of the started intent. Delete entries go through
 * confirm, which accepts the question dialog and runs pending work before the rows are counted.
 * The last test reads the period title in the action bar to see whether a tap switched between a
 * month and a single week.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** M9: the context menu of each page's rows; the hall and header taps bound in the row layouts. */
public class RowMenuTest extends PageRowsTestBase {

	/**
	 * Compares only the target class name and one extra, so a screen opened by id and one opened
	 * by name or day are checked the same way.
	 */
	private static void assertOpens(Class<?> screen, String key, Object value, ShadowActivity.IntentForResult started) {
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(value, started.intent.getExtras().get(key));
	}

	/** Picks the entry and confirms the question it asks. */
	private static void confirm(MainActivity main, String part, String entry) {
		// The pick shows a question dialog rather than acting at once, so the positive button must
		// be clicked before idle lets the page reload.
		pick(main, part, entry);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aStudentPartEditsLikeItsTapShowsItsDetailsAndOpensTheStudent() {
		// Stored before startOn, so the value is already in place when the main screen first
		// builds its pages.
		prefs("meeting").putLong("idGroup0", 6).commit();
		long anna = person("Anna Berg");
		long part = row("assignments", RecordFactory.today(), "idStudent", anna, "Assignment", 2);
		// A part with no student; its row shows only the two bullets searched for below, and its
		// menu offers nothing but deletion.
		row("assignments", RecordFactory.today(), "Assignment", -1);
		MainActivity main = startOn(0);
		tapDrawer(main, "Student parts");

		assertEquals(List.of("Modify assignment", "Details", "Anna Berg"), menu(main, "Anna Berg"));
		ShadowActivity.IntentForResult edit = pick(main, "Anna Berg", "Modify assignment");
		assertOpens(AssignmentDetailSave.class, "_id", part, edit);
		// A plain tap on the row must start the same extras as the Modify entry, compared through
		// the bundles' text.
		assertEquals(edit.intent.getExtras().toString(), tap(main, "Anna Berg").intent.getExtras().toString());
		RecordDetailActivity details = run(pick(main, "Anna Berg", "Details"), RecordDetailActivity.class);
		assertTrue(RecordDetailActivity.describe(details.getIntent().getExtras()).contains("StudentName: Anna Berg"));
		assertOpens(StudentDetailActivity.class, "_id", anna, pick(main, "Anna Berg", "Anna Berg"));

		assertEquals(List.of("Delete assignment"), menu(main, "\u2022  \u2022"));
		confirm(main, "\u2022  \u2022", "Delete assignment");
		// After the student-less part is deleted, only one row is left on the page.
		assertEquals(1, rows(main).size());
	}

	@Test
	public void theSlipViewOpensTheWeekSlipsAndDeletesAHallsParts() {
		// The storage write permission is granted before the main screen starts, ahead of opening
		// the slip view.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		row("assignments", RecordFactory.today(), "idStudent", person("Anna Berg"), "Assignment", 2, "Hall", 1);
		MainActivity main = startOn(0);
		tapDrawer(main, "Student parts");

		// The part stored with Hall 1 gets a different menu from a plain part: week details, the
		// student and slip deletion, with no Modify or Details entries.
		assertEquals(List.of("Week details", "Anna Berg", "Delete S-89 slips"), menu(main, "Anna Berg"));
		ShadowActivity.IntentForResult slips = pick(main, "Anna Berg", "Week details");
		// The slip list is opened for the hall, so the Hall extra carries 1 rather than a record
		// id.
		assertOpens(S89ListActivity.class, "Hall", 1, slips);
		assertEquals(1, listed(run(slips, S89ListActivity.class)));
		confirm(main, "Anna Berg", "Delete S-89 slips");
		// Deleting the hall's slips removes the only stored part, so the page has no rows at all.
		assertEquals(List.of(), rows(main));
	}

	@Test
	public void aWeekEditsLikeItsTapAndOpensItsBrothersAndItsEvent() {
		long week = row("midweek", RecordFactory.today(), "idChairmanLAMM", person("Carl Dahl"), "idPrayerO", person("Dan Eck"));
		long event = row("specialevents", otherWeek(RecordFactory.today()), "Title", "Assembly", "WeekType", 2);
		MainActivity main = startOn(0);

		// Each person named on the week, chairman first, gets their own menu entry after Modify.
		assertEquals(List.of("Modify schedule", "Carl Dahl", "Dan Eck"), menu(main, "Carl Dahl"));
		assertOpens(MidweekAssignmentDetailSave.class, "_id", week, pick(main, "Carl Dahl", "Modify schedule"));
		// Brothers on the week are opened by FullName, not by _id as students are on the
		// student-parts page.
		assertOpens(StudentDetailActivity.class, "FullName", "Dan Eck", pick(main, "Carl Dahl", "Dan Eck"));
		// The event stored with WeekType 2 on another week shows as a row titled Circuit assembly,
		// and its menu's single entry carries the same title.
		assertOpens(SpecialEventsDetailSave.class, "_id", event, pick(main, "Circuit assembly", "Circuit assembly"));
	}

	@Test
	public void aWeekendRowOpensItsFormItsTalkItsSpeakerAndItsChairman() {
		long paul = row("speakers", null, "FullName", "Paul Speaker");
		long talk = row("publictalks", null, "Number", 12, "Title", "Love one another");
		// The speaker and the talk get the same id, so the checks below tell them apart by the
		// screen opened and by the Title extra instead of _id.
		assertEquals(paul, talk);
		row("weekend", RecordFactory.today(), "idStudent", paul, "idTalk", talk, "idChairman", person("Carl Dahl"));
		MainActivity main = startOn(1);

		assertEquals(List.of("Modify assignment", "Details", "Talk 12", "Paul Speaker", "Carl Dahl"), menu(main, "Paul Speaker"));
		assertEquals(525, pick(main, "Paul Speaker", "Modify assignment").requestCode);
		assertOpens(PublicTalkDetailActivity.class, "Title", "Love one another", pick(main, "Paul Speaker", "Talk 12"));
		assertOpens(SpeakerDetailActivity.class, "_id", paul, pick(main, "Paul Speaker", "Paul Speaker"));
		assertOpens(StudentDetailActivity.class, "FullName", "Carl Dahl", pick(main, "Paul Speaker", "Carl Dahl"));
	}

	@Test
	public void fieldServiceAndAttendantsRowsOpenTheirFormsAndTheirPeople() {
		CalendarDate today = RecordFactory.today();
		long carl = person("Carl Dahl");
		long meeting = row("fieldservice", today, "idLocation", row("locations", null, "Name", "Park"), "idConductor", carl);
		row("tasks", today, "idStudent", carl, "idTask", 1);
		long visit = row("specialevents", otherWeek(today), "Title", "Visit", "WeekType", 1);
		MainActivity main = startOn(2);
		assertEquals(List.of("Modify field service meeting", "Carl Dahl"), menu(main, "Park"));
		assertOpens(ServiceAssignmentDetailSave.class, "_id", meeting, pick(main, "Park", "Modify field service meeting"));

		main = startOn(3);
		assertEquals(List.of("Modify attendants", "Carl Dahl"), menu(main, "Carl Dahl"));
		// The attendants form is keyed by the day of the row, passed as the Day extra, not by a
		// record id.
		assertOpens(TaskAssignmentDetailSave.class, "Day", today.day, pick(main, "Carl Dahl", "Modify attendants"));
		assertOpens(StudentDetailActivity.class, "_id", carl, pick(main, "Carl Dahl", "Carl Dahl"));
		// WeekType 1 shows as Circuit overseer visit, and that entry opens the event's own form.
		assertOpens(SpecialEventsDetailSave.class, "_id", visit, pick(main, "Circuit overseer visit", "Circuit overseer visit"));
	}

	/**
	 * The period title is the text of the first child of the action bar's custom view.
	 */
	private static String period(MainActivity main) {
		return ((TextView) ((ViewGroup) main.getSupportActionBar().getCustomView()).getChildAt(0)).getText().toString();
	}

	@Test
	public void aHallTapShowsThatHallsWeekAndAHeaderTapItsWeekOrMonth() {
		prefs(null).putString("PrefHalls", "1").commit();
		CalendarDate today = RecordFactory.today();
		row("midweek", today, "idChairmanLAMM", person("Carl Dahl"), "halls", 1);
		row("assignments", today, "idStudent", person("Anna Berg"), "Assignment", 2, "Hall", 1);
		row("assignments", today, "idStudent", person("Bea Cole"), "Assignment", 2);
		row("fieldservice", today, "idLocation", row("locations", null, "Name", "Park"), "idGroup", 1);
		MainActivity main = startOn(0);
		// The title for type 1 is the one expected at start and after Back; the one for type 6 is
		// expected after a hall tap or a field-service header tap.
		String month = RecordFactory.getTypeTitle(main, today, 1).toString();
		String week = RecordFactory.getTypeTitle(main, today, 6).toString();

		// Tapping the left hall label of the week row narrows the page to that week's hall view.
		rowView(main, find(main, "Carl Dahl")).findViewById(R.id.HallLeft).performClick();
		idle();
		assertEquals(week, period(main));
		String rows = rows(main).toString();
		// The part stored with Hall 1 appears under the heading Hall 2, while Bea Cole's part,
		// which has no Hall value, is left out.
		assertTrue(rows, rows.contains("Hall 2\nAnna Berg") && !rows.contains("Bea Cole"));
		// A back press is sent as a key down followed by a key up; together they return the page
		// from the week view to the month.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(month, period(main));

		showPage(main, 2);
		// Row 0 of the field-service page is a header, and tapping it sets the period to the week.
		rowView(main, 0).performClick();
		idle();
		assertEquals(week, period(main));
		showPage(main, 1);
		// On the weekend page, row 0 is the month header, and tapping it sets the month period
		// again.
		rowView(main, 0).performClick();
		idle();
		assertEquals(month, period(main));
	}
}
