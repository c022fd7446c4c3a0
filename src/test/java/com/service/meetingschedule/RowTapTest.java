/*
 * Checks that tapping a row on each page of the main screen starts that row's editor with the
 * row's data, and that a change saved there shows on the page. Each test stores rows, starts on a
 * page, taps a row by its text and runs the started form. It then checks the extras and fields the
 * form was given, changes one field and uses saveAndReturn to finish the form and hand its result
 * back. Finally it reads the page's rows again.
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

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** M8: a row tap on each page opens its editor with the row's data; the saved change shows on the page. */
public class RowTapTest extends PageRowsTestBase {

	@Test
	public void aStudentPartOpensTheAssignmentFormAndTheNewStudentShowsOnThePage() {
		prefs("meeting").putLong("idGroup0", 6).commit();
		// Hall 1 is passed on to the form as the Hall extra and shown on the page under the
		// heading Hall 2.
		long part = row("assignments", RecordFactory.today(), "idStudent", person("Anna Berg"), "Assignment", 2, "Hall", 1);
		// A second student is stored so the form's student picker has someone to change to.
		person("Bea Cole");
		MainActivity main = startOn(0);
		tapDrawer(main, "Student parts");

		ShadowActivity.IntentForResult started = tap(main, "Anna Berg");
		AssignmentDetailSave form = run(started, AssignmentDetailSave.class);
		assertEquals(part, started.intent.getLongExtra("_id", 0));
		assertEquals(1, started.intent.getIntExtra("Hall", 0));
		assertEquals("Anna Berg", ((TextView) form.findViewById(R.id.form_student)).getText().toString());
		pickFor(form, R.id.form_student, "Bea Cole");
		saveAndReturn(main, started, form);
		String rows = rows(main).toString();
		// The saved change replaces the student in the same hall rather than adding a second part.
		assertTrue(rows, rows.contains("Hall 2\nBea Cole") && !rows.contains("Anna Berg"));
	}

	@Test
	public void aWeekOfTheProgramOpensTheWeekFormOfItsRow() {
		long week = row("midweek", RecordFactory.today(), "idChairmanLAMM", person("Carl Dahl"));
		// Dan Eck is stored with these columns set, and the chairman picker below offers him.
		row("students", null, "FullName", "Dan Eck", "SexMF", 1, "ChairmanLAMM", 1);
		MainActivity main = startOn(0);

		ShadowActivity.IntentForResult started = tap(main, "Carl Dahl");
		assertEquals(week, started.intent.getLongExtra("_id", 0));
		MidweekAssignmentDetailSave form = run(started, MidweekAssignmentDetailSave.class);
		assertEquals("Carl Dahl", ((TextView) form.findViewById(R.id.form_chairman)).getText().toString());
		pickFor(form, R.id.form_chairman, "Dan Eck");
		saveAndReturn(main, started, form);
		String rows = rows(main).toString();
		assertTrue(rows, rows.contains("Chairman: Dan Eck") && !rows.contains("Carl Dahl"));
	}

	@Test
	public void aWeekendRowOpensTheWeekendFormWithItsTalkAndSpeaker() {
		long paul = row("speakers", null, "FullName", "Paul Speaker");
		row("speakers", null, "FullName", "Sam Speaker");
		long talk = row("publictalks", null, "Number", 12, "Title", "Love one another");
		row("weekend", RecordFactory.today(), "idStudent", paul, "idTalk", talk);
		MainActivity main = startOn(1);

		ShadowActivity.IntentForResult started = tap(main, "Paul Speaker");
		// The weekend form is started with request code 525, and the talk is passed by its Title
		// extra.
		assertEquals(525, started.requestCode);
		assertEquals("Love one another", started.intent.getStringExtra("Title"));
		WeekendAssignmentDetailSave form = run(started, WeekendAssignmentDetailSave.class);
		Spinner speaker = form.findViewById(R.id.form_speaker);
		assertEquals("Paul Speaker", chosen(speaker));
		choose(speaker, "Sam Speaker");
		saveAndReturn(main, started, form);
		// The saved row is found by the talk title followed by its number in brackets, here Love
		// one another (12).
		assertTrue(rows(main).get(find(main, "Love one another (12)")).contains("Sam Speaker"));

		// The invitation row is added after the page started; switching to Invitations shows it.
		row("publictalks_assignments", RecordFactory.today(), "idStudent", paul, "idTalk", talk);
		tapDrawer(main, "Invitations");
		form = run(tap(main, "Paul Speaker"), WeekendAssignmentDetailSave.class);
		assertEquals("Paul Speaker", chosen((Spinner) form.findViewById(R.id.form_speaker)));
		// From an invitation the form opens with the speaker preselected but with no _id extra.
		assertFalse(form.getIntent().hasExtra("_id"));
	}

	@Test
	public void aFieldServiceRowOpensItsFormWhichWantsTheStartHour() {
		CalendarDate today = RecordFactory.today();
		// The stored start hour 09:30 must come back in the form's start-hour field.
		row("fieldservice", today, "idLocation", row("locations", null, "Name", "Kingdom Hall"), "idGroup", 1, "HourStart", "09:30",
				"HourEnd", "11:00");
		row("students", null, "FullName", "Carl Dahl", "SexMF", 1, "Status", 1, "FieldServiceMeeting", 1);
		MainActivity main = startOn(2);

		ShadowActivity.IntentForResult started = tap(main, "Kingdom Hall");
		ServiceAssignmentDetailSave form = run(started, ServiceAssignmentDetailSave.class);
		EditText start = form.findViewById(R.id.form_hour_start);
		assertEquals("09:30", start.getText().toString());
		// A single space counts as empty: saving is refused, the form stays open and the field
		// carries the required-field error.
		start.setText(" ");
		shadowOf(form).clickMenuItem(R.id.form_save);
		assertFalse(form.isFinishing());
		assertEquals(form.getString(R.string.msg_required_field), String.valueOf(start.getError()));

		// With a real hour and a conductor picked, the same form saves and the row shows both.
		start.setText("10:15");
		pickFor(form, R.id.form_conductor, "Carl Dahl");
		saveAndReturn(main, started, form);
		String row = rows(main).get(find(main, "Kingdom Hall"));
		assertTrue(row, row.contains("10:15") && row.contains("Carl Dahl"));
	}

	@Test
	public void anAttendantsRowOpensTheTaskFormWhichAddsThePersonPicked() {
		// The task list is a JSON preference: task id 1, named Attendant, with 2 participants,
		// which the stored row's idTask points at.
		prefs(null).putString("PrefCongregationTasks", "[{\"id\":1,\"name\":\"Attendant\",\"participants\":2}]").commit();
		row("tasks", RecordFactory.today(), "idStudent", person("Carl Dahl"), "idTask", 1);
		person("Dan Eck");
		MainActivity main = startOn(3);

		ShadowActivity.IntentForResult started = tap(main, "Carl Dahl");
		TaskAssignmentDetailSave form = run(started, TaskAssignmentDetailSave.class);
		// The form is keyed by the row's day through the Day extra, not by a record id.
		assertEquals(RecordFactory.today().day, started.intent.getIntExtra("Day", 0));
		assertEquals("Attendant", String.valueOf(((Spinner) form.findViewById(R.id.form_task)).getSelectedItem()));
		choose((Spinner) form.findViewById(R.id.form_student), "Dan Eck");
		saveAndReturn(main, started, form);
		// After saving, both attendants of task 1 share one row, shown as the date line and then
		// Carl Dahl, Dan Eck on the next line.
		assertTrue(rows(main).contains(RecordFactory.today().format(main) + "\nCarl Dahl, Dan Eck\n"));
	}

	@Test
	public void aSpecialEventWeekOpensTheEventForm() {
		// Stored on another week with WeekType 2, the event shows on the first page as a row
		// titled Circuit assembly.
		long event = row("specialevents", otherWeek(RecordFactory.today()), "Title", "Assembly", "WeekType", 2);
		MainActivity main = startOn(0);

		ShadowActivity.IntentForResult started = tap(main, "Circuit assembly");
		assertEquals(event, started.intent.getLongExtra("_id", 0));
		SpecialEventsDetailSave form = run(started, SpecialEventsDetailSave.class);
		assertEquals("Assembly", ((TextView) form.findViewById(R.id.form_title)).getText().toString());
	}

	@Test
	public void theMonthHeaderOfTheWeekendPageShowsItsMonth() {
		MainActivity main = startOn(1);
		// The header text uses the default locale's full month name and year, for example the
		// month followed by a four-digit year.
		String month = new SimpleDateFormat("MMMM yyyy").format(RecordFactory.today().date);
		// The first row of the weekend page is that month header, followed by a line break.
		assertEquals(month + "\n", rows(main).get(0));
	}
}
