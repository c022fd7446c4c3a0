/*
 * Exercises the people pickers: the assignment picker with its header, last and next assignment
 * and partner columns, multi-choice selection handed back to a caller, and the e-mail selection
 * that drops people without an address. meeting() and shift() write field-service meetings and
 * their shifts into the database before the screens start. Results are read from the picker's
 * result intent, then passed to the caller with answer() or handleSelectionResult.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** L3: single and multi choice, the picker results, the assignment picker and the e-mail selection. */
public class PickerTest extends PeopleTestBase {

	/**
	 * Inserts a field-service meeting on the given day of a fixed month and returns its row id.
	 */
	private static long meeting(int day, String hour, long conductor) {
		ContentValues values = new ContentValues();
		values.put("Year", 2030);
		values.put("Month", 3);
		values.put("Day", day);
		values.put("HourStart", hour);
		values.put("idConductor", conductor);
		return insert("fieldservice", values);
	}

	/**
	 * Writes the shift row through a database handle of its own, opened on the app's database
	 * file; flag 0 is OPEN_READWRITE.
	 */
	private static void shift(long meeting, String hour, long publisher) {
		ContentValues values = new ContentValues();
		values.put("idMeeting", meeting);
		values.put("HourStart", hour);
		values.put("idPublisher", publisher);
		// The handle is closed right away so the screen's own session is the only one left open.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(DatabaseSession.DATABASE_NAME).getPath(), null, 0);
		db.insert("fieldservice_shifts", null, values);
		db.close();
	}

	@Test
	public void assignmentPickerShowsHeaderLastNextAndPartner() throws Exception {
		// Only people with the FieldServiceMeeting flag are listed, so the third person stays out
		// of the picker.
		long anna = person("Anna Berg", "Status", 1, "FieldServiceMeeting", 1, "Transport", 1);
		long bo = person("Bo Zeller", "Status", 3, "FieldServiceMeeting", 1);
		person("Cy Adams", "Status", 1);
		// An earlier meeting with both people in the same shift makes each the other's partner;
		// the later meeting conducted by the first gives her a next assignment.
		long before = meeting(1, "09:30", 0);
		shift(before, "09:30", anna);
		shift(before, "09:30", bo);
		meeting(20, "10:00", anna);
		MainActivity main = startPeople();
		Bundle args = new Bundle();
		args.putInt("Year", 2030);
		args.putInt("Month", 3);
		args.putInt("Day", 13);
		args.putInt("idGroup", 1);
		args.putString("HourStart", "09:30");
		args.putBoolean("ShowHeader", true);
		args.putString("Hint", "Conductor");
		// The arguments name the meeting being filled, and ShowHeader with Hint puts a header row
		// above the people.
		ActivityHelper.openStudentSelectionPublisher(main, args, 600);
		StudentListActivity picker = open(shadowOf(main).getNextStartedActivity());
		assertEquals("[Mar 13, 2030 (Wednesday 09:30) - Conductor, Anna Berg | Baptized | Mar 1, 2030 (Friday 09:30)"
				+ " | Mar 20, 2030 (Wednesday 10:00) | Partner Bo Zeller and 1, Bo Zeller | Appointed"
				+ " | Mar 1, 2030 (Friday 09:30) | Partner Anna Berg and 1]", rows(picker).toString());
		// Who has waited longest since the last (7) or the nearest (6) assignment comes first
		menu(picker, 7);
		assertTrue(rows(picker).get(1).startsWith("Bo Zeller"));
		menu(picker, 11);
		menu(picker, 6);
		assertTrue(rows(picker).get(1).startsWith("Bo Zeller"));

		// Tapping a row in single choice ends the picker with that person's id and name.
		tap(picker, 1);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(String.valueOf(bo), result.getStringExtra("ListIds"));
		assertEquals("Bo Zeller", result.getStringExtra("FullName"));
	}

	@Test
	public void multiChoiceHandsTheCheckedIdsToItsCaller() throws Exception {
		long anna = person("Anna Berg", "Status", 1);
		long bo = person("Bo Zeller", "Status", 1);
		person("Cy Adams");
		// The location form's publishers: only publishers, the ones picked before are checked
		LocationDetailSave location = Robolectric.buildActivity(LocationDetailSave.class).setup().get();
		// the publishers button is bound once the form's loader has read the location's publishers
		idle();
		Button publishers = location.findViewById(R.id.location_publisher_button);
		publishers.performClick();
		StudentListActivity picker = open(shadowOf(location).getNextStartedActivity());
		assertEquals("[Anna Berg, Bo Zeller]", names(picker));
		tap(picker, 1);
		picker.findViewById(R.id.fab_select).performClick();
		// ListIds holds the checked ids joined as text; here a single id.
		assertEquals(String.valueOf(bo), shadowOf(picker).getResultIntent().getStringExtra("ListIds"));
		answer(location, picker);
		assertEquals("Bo Zeller", publishers.getText().toString());
		publishers.performClick();
		picker = open(shadowOf(location).getNextStartedActivity());
		// Reopening the picker pre-checks the publishers the form already holds.
		assertTrue(list(picker).isItemChecked(1));
		assertFalse(list(picker).isItemChecked(0));

		// A caller that names a parent (a service group) gets it back for handleSelectionResult
		long group = group("North");
		// The picker hands IdParent back unchanged, and handleSelectionResult with request 1016
		// puts every checked person in that group.
		Intent intent = new Intent(location, StudentListActivity.class).putExtra("ForMultiSelection", true)
				.putExtra("ForSelection", true).putExtra("IdParent", group);
		picker = open(intent);
		tap(picker, 0);
		tap(picker, 1);
		picker.findViewById(R.id.fab_select).performClick();
		ActivityHelper.handleSelectionResult(1016, Activity.RESULT_OK, shadowOf(picker).getResultIntent(), location);
		assertEquals(group, ActivityHelper.loadStudentBundle(anna, app()).getLong("idGroup"));
		assertEquals(group, ActivityHelper.loadStudentBundle(bo, app()).getLong("idGroup"));
	}

	@Test
	public void emailSelectionLeavesOutRowsWithoutAddress() throws Exception {
		person("Anna Berg", "Email", "anna@example.org");
		person("Bo Zeller");
		person("Cy Adams", "Email", "cy@example.org");
		MainActivity main = startPeople();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.actionView));
		StudentListActivity contacts = open(shadowOf(main).getNextStartedActivity());
		contacts.findViewById(R.id.fab_select).performClick();
		// Confirming with nothing checked only shows a toast.
		assertEquals(app().getString(R.string.studentList_selectNone_emsg), ShadowToast.getTextOfLatestToast());
		tap(contacts, 0);
		tap(contacts, 1);
		tap(contacts, 2);
		contacts.findViewById(R.id.fab_select).performClick();
		idle();
		// Checked people without an address are named in a dialog and unchecked, and the mail goes
		// to the rest.
		assertEquals("No e-mail address: Bo Zeller", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(list(contacts).isItemChecked(1));
		Intent mail = shadowOf(contacts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mailto URI joins the remaining addresses with commas, in row order.
		assertEquals("mailto:anna@example.org,cy@example.org", mail.getDataString());
	}
}
