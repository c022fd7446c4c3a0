/*
 * Robolectric tests of the main screen's edit forms. Each test seeds rows, starts the main screen
 * on a page, opens a form from the options menu or by tapping a row, fills it in, and saves it
 * with saveAndReturn; the page's row text must then show the new values. Person fields are filled
 * with pickFor. The list pickFor returns is searched by the tests both for names that must be
 * offered and for names that must be left out. menuItem calls onOptionsItemSelected directly and
 * hands the started-for-result intent to run, which yields the form.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.common.widgets.EditTextDate;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** M6, M8, L3 (issue 17): the editors of the main screen take what their rows show; person fields open the picker. */
public class EditorsTest extends PageRowsTestBase {

	/** Picks an item of the main screen's options menu and returns the form it starts. */
	private static ShadowActivity.IntentForResult menuItem(MainActivity main, int id) {
		// The item comes from the shadow's options menu. idle lets the resulting start-for-result
		// be recorded before getNextStartedActivityForResult reads it.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(id));
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static long brother(String name, String part) {
		// A brother is a students row with SexMF 1 and the given part column set to 1. The column
		// name is passed in, for example "Chairman" or "Treasures", so one helper qualifies a
		// person for any part.
		return row("students", null, "FullName", name, "SexMF", 1, part, 1);
	}

	@Test
	public void aNewStudentPartTakesDatePartAndHallAndShowsOnItsWeek() {
		prefs("meeting").putLong("idGroup0", 6).commit();
		person("Anna Berg");
		MainActivity main = startOn(0);
		tapDrawer(main, "Student parts");

		ShadowActivity.IntentForResult started = menuItem(main, R.id.actionGrantPermissions);
		// The student-part form is started for result with request code 515.
		assertEquals(515, started.requestCode);
		AssignmentDetailSave form = run(started, AssignmentDetailSave.class);
		((EditTextDate) form.findViewById(R.id.form_date)).setDate(RecordFactory.today());
		((Spinner) form.findViewById(R.id.form_part)).setSelection(3);
		((Spinner) form.findViewById(R.id.form_hall)).setSelection(1);
		pickFor(form, R.id.form_student, "Anna Berg");
		// After saving, the student's row must show the choices as text: part spinner position 3
		// as "Bible study" and hall spinner position 1 as "Hall 2".
		saveAndReturn(main, started, form);
		String row = rows(main).get(find(main, "Anna Berg"));
		assertTrue(row, row.contains("Bible study") && row.contains("Hall 2"));

		// the next new part starts from the last one saved
		form = run(menuItem(main, R.id.actionGrantPermissions), AssignmentDetailSave.class);
		// A second new form preselects part 3 and hall 1, the values of the last save.
		assertEquals(3, ((Spinner) form.findViewById(R.id.form_part)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) form.findViewById(R.id.form_hall)).getSelectedItemPosition());
	}

	@Test
	public void aNewWeekendMeetingTakesItsDateAndShowsOnItsWeek() {
		row("speakers", null, "FullName", "Paul Speaker");
		MainActivity main = startOn(1);

		ShadowActivity.IntentForResult started = menuItem(main, R.id.actionConsole);
		assertEquals(525, started.requestCode);
		WeekendAssignmentDetailSave form = run(started, WeekendAssignmentDetailSave.class);
		choose((Spinner) form.findViewById(R.id.form_speaker), "Paul Speaker");
		// a meeting without a date would show on no page: the date is required
		shadowOf(form).clickMenuItem(R.id.form_save);
		// A first save with no date sets "Required" on the date field and leaves the form open; a
		// Sunday of this week is set only afterwards.
		assertEquals("Required", String.valueOf(((EditText) form.findViewById(R.id.form_date)).getError()));
		assertFalse(form.isFinishing());
		CalendarDate sunday = RecordFactory.today();
		sunday.setWeekday(CalendarDate.Weekday.sunday);
		((EditTextDate) form.findViewById(R.id.form_date)).setDate(sunday);
		saveAndReturn(main, started, form);
		String row = rows(main).get(find(main, "Paul Speaker"));
		// The day number must sit on its own line between newlines, so a day such as 7 cannot be
		// matched inside 17 or 27.
		assertTrue(row, row.contains("\n" + sunday.day + "\n"));
	}

	@Test
	public void theWeekendFormChangesTalkChairmanReaderSongAndNotes() {
		long paul = row("speakers", null, "FullName", "Paul Speaker");
		long love = row("publictalks", null, "Number", 12, "Title", "Love one another");
		long wise = row("publictalks", null, "Number", 20, "Title", "Be wise");
		// The speaker's weekend row for this week holds talk 12, and another week holds an
		// invitation with talk 20. The form shows a talk as title then number in brackets, so the
		// saved row is found as "Be wise (20)".
		row("publictalks_assignments", otherWeek(RecordFactory.today()), "idStudent", paul, "idTalk", wise);
		row("weekend", RecordFactory.today(), "idStudent", paul, "idTalk", love);
		brother("Carl Dahl", "Chairman");
		brother("Ed Fox", "ReaderW");
		row("students", null, "FullName", "Eva Gray", "SexMF", 0, "Chairman", 1);
		MainActivity main = startOn(1);

		ShadowActivity.IntentForResult started = tap(main, "Love one another (12)");
		WeekendAssignmentDetailSave form = run(started, WeekendAssignmentDetailSave.class);
		assertEquals("Love one another (12)", ((TextView) form.findViewById(R.id.form_talk)).getText().toString());
		pickFor(form, R.id.form_talk, "Be wise");
		List<String> chairmen = pickFor(form, R.id.form_chairman, "Carl Dahl");
		// The chairman picker must leave out both the sister flagged for Chairman and the brother
		// who has only ReaderW, so sex and the part column both count.
		assertFalse(chairmen.toString(), chairmen.toString().contains("Eva Gray") || chairmen.toString().contains("Ed Fox"));
		pickFor(form, R.id.form_reader, "Ed Fox");
		((EditText) form.findViewById(R.id.form_song)).setText("7");
		((EditText) form.findViewById(R.id.form_notes)).setText("Circuit visit");
		saveAndReturn(main, started, form);
		String row = rows(main).get(find(main, "Be wise (20)"));
		assertTrue(row, row.contains("Paul Speaker") && row.contains("Carl Dahl") && row.contains("Ed Fox")
				&& row.contains("7") && row.contains("Circuit visit"));
	}

	@Test
	public void theMidweekFormChangesTheWeeksPartsAmongTheBrothersWhoTakeThem() {
		row("midweek", RecordFactory.today(), "idChairmanLAMM", brother("Carl Dahl", "ChairmanLAMM"));
		brother("Dan Eck", "Treasures");
		brother("Fred Gil", "ReaderBS");
		row("students", null, "FullName", "Eva Gray", "SexMF", 0, "Treasures", 1);
		MainActivity main = startOn(0);

		ShadowActivity.IntentForResult started = tap(main, "Carl Dahl");
		MidweekAssignmentDetailSave form = run(started, MidweekAssignmentDetailSave.class);
		assertEquals("Carl Dahl", ((TextView) form.findViewById(R.id.form_chairman)).getText().toString());
		List<String> offered = pickFor(form, R.id.form_treasures, "Dan Eck");
		// Offered for Treasures are the brothers with that column set; a sister with Treasures and
		// a brother with only ReaderBS must both be absent.
		assertFalse(offered.toString(), offered.toString().contains("Eva Gray") || offered.toString().contains("Fred Gil"));
		pickFor(form, R.id.form_reader_bs, "Fred Gil");
		saveAndReturn(main, started, form);
		String row = rows(main).get(find(main, "Carl Dahl"));
		assertTrue(row, row.contains("Dan Eck") && row.contains("Fred Gil"));
	}

	@Test
	public void aPersonFieldOpensThePickerOfItsPartAndIsRequired() {
		CalendarDate last = RecordFactory.today();
		last.addDays(-7);
		// A student had part 2 a week ago, and a second student has no parts. The form is set to
		// part 5 with no student chosen.
		row("assignments", last, "idStudent", person("Anna Berg"), "Assignment", 2);
		person("Bea Cole");
		MainActivity main = startOn(0);
		AssignmentDetailSave form = run(menuItem(main, R.id.actionGrantPermissions), AssignmentDetailSave.class);
		((EditTextDate) form.findViewById(R.id.form_date)).setDate(RecordFactory.today());
		((Spinner) form.findViewById(R.id.form_part)).setSelection(5);

		shadowOf(form).clickMenuItem(R.id.form_save);
		assertFalse(form.isFinishing());
		// Saving without a person shows the studentList_selectNone_emsg toast and keeps the form
		// open.
		assertEquals(form.getString(R.string.studentList_selectNone_emsg), ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.form_student).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		// The picker's intent carries IdItem -2000 and, in its "Assistant" bundle, the part chosen
		// in the form, 5, under "Assignment".
		assertEquals(-2000, picker.intent.getIntExtra("IdItem", 0));
		assertEquals(5, picker.intent.getBundleExtra("Assistant").getInt("Assignment"));
		List<String> students = pickFor(form, R.id.form_student, "Bea Cole");
		// The picker's list shows the earlier student together with the text "Return visit".
		assertTrue(students.toString(), students.toString().contains("Anna Berg") && students.toString().contains("Return visit"));
		assertEquals("Bea Cole", ((TextView) form.findViewById(R.id.form_student)).getText().toString());
		shadowOf(form).clickMenuItem(R.id.form_save);
		// Once a student is picked, the same save finishes the form.
		assertTrue(form.isFinishing());
	}
}
