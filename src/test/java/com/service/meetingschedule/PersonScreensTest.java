/*
 * Exercises the people screens: the person form from the lists, the person's own screen with parts
 * and absences, the absence form, the family picker and the slip picker's export. Rows are seeded
 * straight into the database with person(), assignment() and insert() before the first screen
 * starts. Each flow starts an activity, opens the intent it launched with open(), acts on the new
 * screen, then calls answer(caller, callee) so the caller receives the result as it would from
 * startActivityForResult. pickDate drives the platform DatePickerDialog for the absence dates.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** L5: the person form, the person's screen with parts and absences, the absence form and the S-89 picker. */
public class PersonScreensTest extends PeopleTestBase {

	/**
	 * An assistant id of 0 or less is stored as null, meaning the part has no assistant.
	 */
	private static void assignment(int type, long student, long assistant, CalendarDate date) {
		ContentValues values = new ContentValues();
		values.put("Assignment", type);
		values.put("idStudent", student);
		values.put("idAssistant", assistant > 0 ? assistant : null);
		values.put("Year", date.year);
		values.put("Month", date.month);
		values.put("Day", date.day);
		insert("assignments", values);
	}

	/**
	 * DatePicker months count from 0, so month 2 is March, the month the absence rows are checked
	 * against.
	 */
	private static void pickDate(RecordFormActivity form, int field, int day) {
		form.findViewById(field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2030, 2, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void personFormAddsEditsAndDeletes() throws Exception {
		// A midweek meeting this week chaired by a sister (SexMF 0) makes her name appear on the
		// main screen's pages.
		CalendarDate monday = RecordFactory.today();
		monday.normalize();
		ContentValues week = new ContentValues();
		week.put("Year", monday.year);
		week.put("Month", monday.month);
		week.put("Day", monday.day);
		week.put("idChairmanLAMM", person("Eva Lund", "SexMF", 0));
		insert("midweek", week);
		MainActivity main = startPeople();
		StudentListActivity list = openList(main, 0);
		list.findViewById(R.id.fab).performClick();
		StudentDetailSaveActivity form = open(shadowOf(list).getNextStartedActivity());
		EditText name = form.findViewById(R.id.form_full_name);
		// Saving with an empty name sets an error on the field and keeps the form open.
		menu(form, R.id.form_save);
		assertEquals(app().getString(R.string.msg_required_field), name.getError());
		assertFalse(form.isFinishing());
		name.setText("Fred Ek");
		menu(form, R.id.form_save);
		answer(list, form);
		assertEquals("[Eva Lund, Fred Ek]", names(list));

		// A sister (SexMF 0, as the README's example puts one in) opens in the form and stays a sister
		contextItem(list, 0, 0);
		form = open(shadowOf(list).getNextStartedActivity());
		assertEquals("Sister", ((Spinner) form.findViewById(R.id.form_sex)).getSelectedItem().toString());
		((EditText) form.findViewById(R.id.form_full_name)).setText("Eva Ek");
		((CheckBox) form.findViewById(R.id.form_pioneer)).setChecked(true);
		menu(form, R.id.form_save);
		answer(list, form);
		assertEquals("[Eva Ek, Fred Ek]", names(list));
		// The saved record keeps SexMF 0 after the edit.
		assertEquals(0, ActivityHelper.loadStudentBundle(shadowOf(form).getResultIntent().getLongExtra("_id", 0), app())
				.getInt("SexMF"));

		// Context item 1 on the second row deletes that person once the dialog is confirmed.
		contextItem(list, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[Eva Ek]", names(list));
		// The main screen's pages show the change when the list returns
		answer(main, list);
		StringBuilder page = new StringBuilder();
		// cells() collects the pager's text, so the edited name must show there once the list's
		// result is handed back.
		cells(main.findViewById(R.id.pager), page);
		assertTrue(page.toString(), page.toString().contains("Eva Ek"));

		// A caller's status (5: regular pioneer) and flag, as for a new brother for the prayers
		ActivityHelper.startStudentDetailForm(list, 5, "Prayers", 0, 510);
		form = open(shadowOf(list).getNextStartedActivity());
		assertTrue(((CheckBox) form.findViewById(R.id.form_pioneer)).isChecked());
		((EditText) form.findViewById(R.id.form_full_name)).setText("Gus Ek");
		menu(form, R.id.form_save);
		Bundle gus = ActivityHelper.loadStudentBundle(shadowOf(form).getResultIntent().getLongExtra("_id", 0), app());
		assertEquals("Gus Ek 2 1 1", gus.getString("FullName") + " " + gus.getInt("Status") + " " + gus.getInt("Pioneer")
				+ " " + gus.getInt("Prayers"));
	}

	@Test
	public void personScreenShowsDataPartsAndAbsences() throws Exception {
		long eva = person("Eva Lund", "Email", "eva@example.org");
		long bo = person("Bo Zeller");
		// Part type 10 shows as a Bible reading and type 1 as an initial call; the person is the
		// student of the first and the assistant of the second.
		assignment(10, eva, 0, new CalendarDate(2030, 3, 13));
		assignment(1, bo, eva, new CalendarDate(2030, 3, 20));
		StudentListActivity list = openList(startPeople(), 0);

		// A new absence from the list; picking spinner position 1 sets the person and pickDate
		// sets the first and last days.
		ActivityHelper.openAbsenceNew(list, 7);
		AbsenceDetailSave absence = open(shadowOf(list).getNextStartedActivity());
		((Spinner) absence.findViewById(R.id.form_student)).setSelection(1);
		pickDate(absence, R.id.form_date, 1);
		pickDate(absence, R.id.form_date_end, 8);
		menu(absence, R.id.form_save);
		assertEquals(StudentListActivity.RESULT_OK, shadowOf(absence).getResultCode());

		tap(list, 1);
		StudentDetailActivity detail = open(shadowOf(list).getNextStartedActivity());
		assertEquals("Eva Lund", detail.getTitle());
		StringBuilder text = new StringBuilder();
		cells(detail.getWindow().getDecorView(), text);
		assertTrue(text.toString(), text.toString().contains("Email: eva@example.org"));
		// Parts are listed newest first, and a part where the person assists is marked as such.
		assertTrue(text.toString(), text.toString().contains("Assignments: \nMar 20, 2030 Initial call (Assistant)\nMar 13, 2030 Bible reading"));
		assertTrue(rows(detail).contains("Mar 1, 2030 - Mar 8, 2030"));
	}

	/** Adds a person from the list's add button with the name, the flag boxes checked and the group position. */
	private static StudentDetailSaveActivity add(StudentListActivity list, String name, int group, int... flags)
			throws Exception {
		// Returns the form so a caller can check which spinner values the list preset.
		list.findViewById(R.id.fab).performClick();
		StudentDetailSaveActivity form = open(shadowOf(list).getNextStartedActivity());
		((EditText) form.findViewById(R.id.form_full_name)).setText(name);
		((Spinner) form.findViewById(R.id.form_group)).setSelection(group);
		for (int flag : flags) {
			((CheckBox) form.findViewById(flag)).setChecked(true);
		}
		menu(form, R.id.form_save);
		answer(list, form);
		return form;
	}

	@Test
	public void aPersonAddedFromAListShowsThereAndTheFillChoosesByTheFormsFlags() throws Exception {
		group("North");
		MainActivity main = startPeople();
		StudentListActivity brothers = openList(main, 3);
		// From the brothers' list the form presets the sex spinner to position 1.
		StudentDetailSaveActivity form = add(brothers, "Carl Dahl", 0, R.id.form_can_chairman_weekend);
		assertEquals(1, ((Spinner) form.findViewById(R.id.form_sex)).getSelectedItemPosition());
		assertEquals("[Carl Dahl]", names(brothers));
		StudentListActivity publishers = openList(main, 2);
		// From the publishers' list the form presets the status spinner to position 1, and group
		// position 1 picks the group added first.
		form = add(publishers, "Dora Lund", 1, R.id.form_can_field_service_meeting);
		assertEquals(1, ((Spinner) form.findViewById(R.id.form_status)).getSelectedItemPosition());
		String dora = row(publishers, "Dora Lund");
		assertTrue(dora, dora.contains("North") && dora.contains(app().getString(R.string.service_meeting)));

		// The fill of the weekend meetings takes the weekend chairman that the form made
		run(main, DialogInterface.BUTTON_POSITIVE, R.id.chk_all2);
		assertTrue(shows(main, 1, MeetingScheduleFragment3.class, "Carl Dahl", true));
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void thePersonScreenAddsAndEditsAnAbsenceAndPicksTheFamily() throws Exception {
		person("Carl Dahl", "Status", 1);
		person("Dora Dahl", "Status", 1);
		StudentListActivity list = openList(startPeople(), 2);
		tap(list, 0);
		StudentDetailActivity detail = open(shadowOf(list).getNextStartedActivity());
		// Menu item 2 of the person's screen adds an absence, which then shows as the second row.
		menu(detail, 2);
		AbsenceDetailSave absence = open(shadowOf(detail).getNextStartedActivity());
		pickDate(absence, R.id.form_date, 1);
		pickDate(absence, R.id.form_date_end, 8);
		menu(absence, R.id.form_save);
		answer(detail, absence);
		assertEquals("[Mar 1, 2030 - Mar 8, 2030]", rows(detail).subList(1, 2).toString());
		// Context item 0 on that row opens the absence again; only the end day changes.
		contextItem(detail, 1, 0);
		absence = open(shadowOf(detail).getNextStartedActivity());
		pickDate(absence, R.id.form_date_end, 15);
		menu(absence, R.id.form_save);
		answer(detail, absence);
		assertEquals("[Mar 1, 2030 - Mar 15, 2030]", rows(detail).subList(1, 2).toString());

		// Menu item 4 opens a picker for the family; the third row is checked and the list's own
		// button confirms.
		menu(detail, 4);
		StudentListActivity pick = open(shadowOf(detail).getNextStartedActivity());
		list(pick).setItemChecked(2, true);
		pick.findViewById(R.id.fab_select).performClick();
		answer(detail, pick);
		StudentListActivity family = open(shadowOf(detail).getNextStartedActivity());
		assertEquals("[Family of Carl Dahl, Carl Dahl | None, Dora Dahl | None]", rows(family).toString());
		// The family view only shows the family: leaving it keeps it, and the next pick starts from its members
		assertEquals(View.GONE, family.findViewById(R.id.fab_select).getVisibility());
		family.onBackPressed();
		answer(detail, family);
		menu(detail, 4);
		pick = open(shadowOf(detail).getNextStartedActivity());
		assertTrue(list(pick).isItemChecked(2));
		pick.findViewById(R.id.fab_select).performClick();
		answer(detail, pick);
		assertEquals("[Family of Carl Dahl, Carl Dahl | None, Dora Dahl | None]",
				rows(open(shadowOf(detail).getNextStartedActivity())).toString());
	}

	@Test
	public void slipPickerHandsTheCheckedAssignmentsOn() throws Exception {
		CalendarDate today = RecordFactory.today();
		assignment(10, person("Anna Berg"), 0, today);
		assignment(1, person("Bo Zeller"), person("Cy Adams"), today);
		// The slip picker lists a student with an assistant before a student without one.
		S89ListActivity slips = open(tapTray(startPeople(), 0, R.string.lbl_modificationTitle));
		assertEquals("[Bo Zeller | Cy Adams, Anna Berg]", rows(slips).toString());
		menu(slips, R.id.menu_export);
		// Exporting with nothing checked only shows a toast.
		assertEquals(app().getString(R.string.studentList_selectNone_emsg), ShadowToast.getTextOfLatestToast());
		tap(slips, 0);
		menu(slips, R.id.menu_export);
		String file = exported(slips);
		// Only the checked row is exported, as a table row with student, assistant, the date in
		// the app's format and the part.
		assertTrue(file, file.contains("<td>Bo Zeller</td><td>Cy Adams</td><td>" + today.format(app()) + "</td><td>Initial call</td>"));
		assertFalse(file, file.contains("Anna Berg"));
	}
}
