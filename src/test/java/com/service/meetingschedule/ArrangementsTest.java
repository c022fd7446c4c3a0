/*
 * Tests the arrangements list reached from the main screen's tray: its search, sorting, grouping
 * and group filter, its two HTML prints, the arrangement form opened from the list and from the
 * field-service page's add button, and a person's available-times form. Before each test, putIn
 * stores the profile flags, three locations, one group, two people and three arrangements. Each
 * test starts the main screen and follows the intents that screens record, launching each recorded
 * intent as the next activity. Rows are read as a user sees them by joining the visible texts of
 * each item view. Prints are read from the file the export writes, once its chooser has been
 * started.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import export.ExportManager;

/** S1: the arrangements screen (MeetingScheduleFragment), its prints, the arrangement form and a publisher's times. */
public class ArrangementsTest extends MainScreenTestBase {
	/**
	 * Row ids stored by putIn, used to link rows and to check the selections shown in forms.
	 */
	private long hall, market, north, carl, anna;

	/**
	 * Pairs alternate column name and value. Each value is stored as its string form, so numbers
	 * such as the day of the week are written as text. An odd count throws on pairs[i + 1]. The
	 * method returns the id that insert gives the new row.
	 */
	private static long row(String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return insert(table, values);
	}

	@Before
	public void putIn() {
		// Turns on all four profile flags and saves them before any test starts the main screen.
		ActivityHelper.ProfileFlags flags = new ActivityHelper.ProfileFlags(RuntimeEnvironment.getApplication());
		flags.cbeEnabled = flags.ptcEnabled = flags.lmmoEnabled = flags.soEnabled = true;
		flags.save(RuntimeEnvironment.getApplication());
		// The locations carry group 1 or 2, matching the arrangement groups the list shows as
		// Field service meeting and Public witnessing.
		hall = row("locations", "Name", "Kingdom Hall", "idGroup", 1);
		market = row("locations", "Name", "Market", "idGroup", 2);
		north = row("groups", "Name", "North");
		carl = row("students", "FullName", "Carl Dahl", "SexMF", 1, "Status", 1, "idGroup", north);
		anna = row("students", "FullName", "Anna Berg", "SexMF", 0, "Status", 1, "idGroup", north);
		// WeekOrder 2 appears in the row as "Second week of the month" under the day and hour.
		long meeting = row("arrangements", "idLocation", hall, "idGroup", 1, "DayOfWeek", Calendar.TUESDAY, "WeekOrder", 2,
				"HourStart", "09:30");
		// The meeting's group and conductor are written through
		// DatabaseSession.saveArrangementLinks rather than as plain rows. The session is opened
		// and closed around that one call.
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		session.open();
		session.saveArrangementLinks(meeting, String.valueOf(north), String.valueOf(carl));
		session.close();
		// Two shifts of three publishers and a start date appear in the row, and Rewinder set to 1
		// appears as "(Reminder)" on its own line.
		row("arrangements", "idLocation", market, "idGroup", 2, "DayOfWeek", Calendar.SATURDAY, "HourStart", "10:00",
				"HourEnd", "12:00", "shifts", 2, "publishers", 3, "Rewinder", 1, "YearStart", 2099, "MonthStart", 1, "DayStart", 5);
		// The location row is created inline. This Monday arrangement has only hours, so it lists
		// first in the default day order, Monday before Tuesday before Saturday.
		row("arrangements", "idLocation", row("locations", "Name", "Zoo Park", "idGroup", 2), "idGroup", 2,
				"DayOfWeek", Calendar.MONDAY, "HourStart", "16:00", "HourEnd", "18:00");
	}

	/** The screen that the main screen's tray entry Arrangements starts (request 535). */
	private static ArrangementListActivity openList(MainActivity main) {
		// Finds the tray entry by its visible text among the touchable views. If none matches,
		// nothing is clicked, the next started intent is null, and reading requestCode throws.
		View tray = main.findViewById(R.id.action_tray_container);
		for (View view : tray.getTouchables()) {
			if (view instanceof TextView && "Arrangements".contentEquals(((TextView) view).getText())) {
				view.performClick();
				break;
			}
		}
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Request code 535 is the same one the field-service page's add button uses for its form.
		assertEquals(535, started.requestCode);
		return start(ArrangementListActivity.class, started.intent);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Checks that the recorded intent targets the expected class, then builds the activity
		// through setup and idles, so that work posted while loading has run before the test reads
		// the views.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The rows of a list as the user reads them, each row's visible texts joined by " | ". */
	private static List<String> rows(ListView view) {
		List<String> rows = new ArrayList<>();
		// Footer views are counted by the adapter but are left out, so only data and group-heading
		// rows are read.
		for (int i = 0; i < view.getAdapter().getCount() - view.getFooterViewsCount(); i++) {
			StringBuilder text = new StringBuilder();
			cells(view.getAdapter().getView(i, null, view), text);
			// Drops the three characters of the " | " separator that is written before the first
			// text. A row with no visible text throws here.
			rows.add(text.substring(3));
		}
		return rows;
	}

	private static List<String> rows(ArrangementListActivity list) {
		return rows((ListView) list.findViewById(android.R.id.list));
	}

	private static void pick(Activity activity, int id) {
		// An id that is not in the options menu gives a null item from findItem.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The file that a print hands on, once its thread has written it. */
	private static String printed(Activity activity, String name) throws Exception {
		// Polls up to 200 times, 10 ms apart, for about two seconds, idling the main looper on
		// each pass. The print writes its file on another thread and starts the chooser
		// afterwards, and any other started intents are skipped along the way. If no chooser comes
		// in time, getParcelableExtra throws on null.
		Intent chooser = null;
		for (int i = 0; i < 200 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
			Thread.sleep(10);
			idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The wrapped view intent must name the printed file, which is then read from the export
		// folder as UTF-8.
		assertEquals(name, view.getData().getLastPathSegment());
		File file = new File(ExportManager.folder(activity), name);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The rows of the file's table that hold text, each row's cells joined by "|". */
	private static List<String> table(String html) {
		List<String> rows = new ArrayList<>();
		for (String row : html.split("<tr")) {
			// The text after the first '>' drops the rest of the tr tag, cell boundaries become
			// "|", line breaks become "/", and the remaining tags are removed. For example,
			// "<tr><td>A</td> <td>B<br>C</td></tr>" becomes "A|B/C".
			String cells = row.substring(row.indexOf('>') + 1).replaceAll("</td>\\s*<td[^>]*>", "|").replace("<br>", "/").replaceAll("<[^>]*>", "").trim();
			// Parts without a cell, such as the document head, are skipped, and so are rows whose
			// cells are all empty.
			if (row.contains("<td") && !cells.replace("|", "").isEmpty()) {
				rows.add(cells);
			}
		}
		return rows;
	}

	@Test
	public void theListSearchesSortsGroupsAndFiltersTheArrangements() {
		ArrangementListActivity list = openList(startMain().get());
		List<String> rows = rows(list);
		// Each row reads location, group, then day and hours, with the end hour after an arrow and
		// the week order or start date on a following line.
		assertEquals(3, rows.size());
		assertEquals("Zoo Park | Public witnessing | Monday 16:00\u279d 18:00", rows.get(0));
		assertEquals("Kingdom Hall | Field service meeting | Tuesday 09:30\nSecond week of the month | \u2022 North \u2022 Carl Dahl",
				rows.get(1));
		assertEquals("Market | Public witnessing | Saturday 10:00\u279d 12:00\n (From Jan 5, 2099) |  \u2022 2 shifts x 3 publishers"
				+ "\n\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0(Reminder)", rows.get(2));

		// The search term is lower case yet matches "Market", so the search ignores case.
		search(list, "mark");
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("Market"));
		search(list, "");

		pick(list, 2);
		rows = rows(list);
		// After this menu choice the rows are ordered by location name instead of by day.
		assertTrue(rows.get(0).startsWith("Kingdom Hall") && rows.get(1).startsWith("Market") && rows.get(2).startsWith("Zoo Park"));

		pick(list, R.id.menu_group_by);
		rows = rows(list);
		assertEquals(List.of("Field service meeting", "Public witnessing"), List.of(rows.get(0), rows.get(2)));
		// Grouping adds a heading per group: 2 headings plus 3 arrangements give 5 rows, with
		// headings at positions 0 and 2.
		assertEquals(5, rows.size());

		// The action bar's custom view opens the group filter. Its item 1 keeps only Public
		// witnessing, leaving one heading and its two arrangements.
		list.getSupportActionBar().getCustomView().performClick();
		dialog().getListView().performItemClick(null, 1, 1);
		idle();
		rows = rows(list);
		assertEquals(3, rows.size());
		assertEquals("Public witnessing", rows.get(0));
		assertTrue(rows.get(1).startsWith("Market") && rows.get(2).startsWith("Zoo Park"));
	}

	@Test
	public void groupPrintWritesTheListedArrangementsToAFileAndHandsItOn() throws Exception {
		// This extra arrangement has an end date long past. It is still listed, giving 4 rows, but
		// the print below holds only the header and the three current ones.
		row("arrangements", "idLocation", market, "idGroup", 2, "DayOfWeek", Calendar.FRIDAY, "HourStart", "08:00",
				"YearEnd", 2001, "MonthEnd", 1, "DayEnd", 1);
		ArrangementListActivity list = openList(startMain().get());
		assertEquals(4, rows(list).size());

		pick(list, R.id.menu_export_list);
		// Week order sits in the same cell as the day, after a line break, which table turns into
		// "/".
		assertEquals(List.of("Group|Location|Day of the week|From|Until|Shifts|Publishers|Starts|Groups|Conductors|Notes",
				"Public witnessing|Zoo Park|Monday|16:00|18:00||||||",
				"Field service meeting|Kingdom Hall|Tuesday/Second week of the month|09:30|||||North|Carl Dahl|",
				"Public witnessing|Market|Saturday|10:00|12:00|2|3|From Jan 5, 2099|||"), table(printed(list, "Group All.html")));
	}

	@Test
	public void aPublishersTimesFromTheFormFillThePublishersByTimesSheet() throws Exception {
		// The first person already has a Monday time from 15:00 to 18:30.
		row("publisherschedules", "idPublisher", carl, "DayOfWeek", Calendar.MONDAY, "HourStart", "15:00", "HourEnd", "18:30");
		// A person with no group, who is printed under "Others".
		row("students", "FullName", "Eve Ng", "Status", 1);
		ArrangementListActivity list = openList(startMain().get());
		// The person screen (a tap on Anna in a list) opens her available times from its menu
		ActivityHelper.openStudentDetail(list, anna, "Anna Berg", 0, 1);
		StudentDetailActivity person = start(StudentDetailActivity.class, shadowOf(list).getNextStartedActivity());
		person.onOptionsItemSelected(new RoboMenuItem(3));
		PublisherScheduleDetailSave form = start(PublisherScheduleDetailSave.class, shadowOf(person).getNextStartedActivity());
		// The form's title is the chosen person's name.
		assertEquals("Anna Berg", form.getTitle());
		((Spinner) form.findViewById(R.id.form_day_of_week)).setSelection(Calendar.SATURDAY - 1);
		((EditText) form.findViewById(R.id.form_hour_start)).setText("09:00");
		((EditText) form.findViewById(R.id.form_hour_end)).setText("13:00");
		form.onOptionsItemSelected(new RoboMenuItem(R.id.form_save));
		assertTrue(form.isFinishing());
		// The person screen lists the time; a tap opens it again with its day and hours, and a change is saved
		shadowOf(person).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
		ListView times = person.findViewById(android.R.id.list);
		// The first row of the person screen is skipped, and the saved time is the second row,
		// with its hours joined by " - ".
		assertEquals("[Saturday 09:00 - 13:00]", rows(times).subList(1, 2).toString());
		// The click passes the row's item id, so the form opens on that stored time.
		times.performItemClick(null, 1, times.getItemIdAtPosition(1));
		form = start(PublisherScheduleDetailSave.class, shadowOf(person).getNextStartedActivity());
		assertEquals(Calendar.SATURDAY - 1, ((Spinner) form.findViewById(R.id.form_day_of_week)).getSelectedItemPosition());
		EditText start = form.findViewById(R.id.form_hour_start), end = form.findViewById(R.id.form_hour_end);
		assertEquals("09:00 13:00", start.getText() + " " + end.getText());
		// Clearing the start hour makes save put a "Required" error on that field.
		start.setText("");
		form.onOptionsItemSelected(new RoboMenuItem(R.id.form_save));
		assertEquals("Required", String.valueOf(start.getError()));
		((Spinner) form.findViewById(R.id.form_day_of_week)).setSelection(Calendar.MONDAY - 1);
		start.setText("16:00");
		end.setText("18:00");
		form.onOptionsItemSelected(new RoboMenuItem(R.id.form_save));
		assertTrue(form.isFinishing());

		pick(list, R.id.menu_export_publishers);
		// The sheet has one column per arrangement that has an end hour, here the two Public
		// witnessing ones, and counts the people whose times cover each slot. Both people cover
		// Monday 16:00–18:00. The edited time left no one on Saturday, so the total row reads 3
		// people, 2 and 0.
		assertEquals(List.of("Publishers|Monday/16:00-18:00|Saturday/10:00-12:00", "North", "Anna Berg|1|", "Carl Dahl|1|",
				"Others", "Eve Ng||", "Total (3)|2|0"), table(printed(list, "Groups.html")));
	}

	@Test
	public void theAddButtonOfTheFieldServicePageAddsAnArrangementThroughTheForm() {
		MainActivity main = startMain().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
		idle();
		main.findViewById(R.id.floatingButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(535, started.requestCode);
		ArrangementDetailSave form = start(ArrangementDetailSave.class, started.intent);
		// The location spinner lists the three locations that putIn stored.
		assertEquals(3, ((Spinner) form.findViewById(R.id.form_location)).getCount());
		((Spinner) form.findViewById(R.id.form_day_of_week)).setSelection(Calendar.THURSDAY - 1);
		EditText hour = form.findViewById(R.id.form_hour_start);
		EditText start = form.findViewById(R.id.form_date_start);
		// Month 13 makes the date invalid.
		start.setText("2099-13-01");
		form.onOptionsItemSelected(new RoboMenuItem(R.id.form_save));
		// With both errors present, the first save reports only the missing hour.
		assertEquals("Required", String.valueOf(hour.getError()));
		hour.setText("19:00");
		form.onOptionsItemSelected(new RoboMenuItem(R.id.form_save));
		// Once the hour is given, the bad date is reported and the form stays open. An empty date
		// is then accepted.
		assertEquals("Enter the date as yyyy-mm-dd", String.valueOf(start.getError()));
		assertFalse(form.isFinishing());
		start.setText("");

		form.findViewById(R.id.form_groups).performClick();
		// Item 0 of the groups dialog is checked and confirmed with the positive button.
		dialog().getListView().performItemClick(null, 0, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		form.findViewById(R.id.form_conductors).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(StudentListActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The conductor picker's result is supplied directly: "ListIds" holds the chosen person's
		// id as a string.
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(carl)));
		assertEquals("North", ((TextView) form.findViewById(R.id.form_groups)).getText().toString());
		assertEquals("Carl Dahl", ((TextView) form.findViewById(R.id.form_conductors)).getText().toString());
		form.onOptionsItemSelected(new RoboMenuItem(R.id.form_save));
		assertTrue(form.isFinishing());
		Intent result = shadowOf(form).getResultIntent();
		Bundle saved = ActivityHelper.loadArrangementBundle(result.getLongExtra("_id", 0), form);
		// The location was left at the spinner's initial choice. Day 5 is Calendar.THURSDAY, and
		// the group and conductor names come back through the saved links.
		assertEquals("Kingdom Hall|1|5|19:00|North|Carl Dahl", saved.getString("LocationName") + "|" + saved.getLong("idGroup") + "|"
				+ saved.getInt("DayOfWeek") + "|" + saved.getString("HourStart") + "|" + saved.getString("GroupListNames") + "|"
				+ saved.getString("ConductorListNames"));

		// The form's result is handed to the main screen under the original request, so the
		// field-service page reloads.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		idle();
		ListView page = null;
		// Looks for the field-service page among the main screen's fragments. If it is absent,
		// page stays null and rows throws.
		for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MeetingScheduleFragment2) {
				page = fragment.getView().findViewById(android.R.id.list);
			}
		}
		assertTrue(String.join("\n", rows(page)).contains("Kingdom Hall | 19:00"));
	}

	@Test
	public void aRowOfTheListOpensItsFormLoadedAndTheEditIsListed() {
		ArrangementListActivity list = openList(startMain().get());
		ListView view = list.findViewById(android.R.id.list);
		// Position 1 is the Tuesday arrangement, the second row in the default day order.
		view.performItemClick(null, 1, view.getItemIdAtPosition(1));
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		ArrangementDetailSave form = start(ArrangementDetailSave.class, started.intent);
		assertEquals("09:30", ((EditText) form.findViewById(R.id.form_hour_start)).getText().toString());
		// The spinner's selected item id equals the location's row id, so its adapter ids are row
		// ids.
		assertEquals(hall, ((Spinner) form.findViewById(R.id.form_location)).getSelectedItemId());
		// Day spinner positions are Calendar days minus one, so Sunday is position 0. Week order
		// position 2 matches the stored WeekOrder 2.
		assertEquals(Calendar.TUESDAY - 1, ((Spinner) form.findViewById(R.id.form_day_of_week)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) form.findViewById(R.id.form_week_order)).getSelectedItemPosition());
		assertEquals("North", ((TextView) form.findViewById(R.id.form_groups)).getText().toString());
		assertEquals("Carl Dahl", ((TextView) form.findViewById(R.id.form_conductors)).getText().toString());
		((EditText) form.findViewById(R.id.form_notes)).setText("Bring tracts");
		form.onOptionsItemSelected(new RoboMenuItem(R.id.form_save));

		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		idle();
		// The saved notes appear as the last cell of the edited row.
		assertEquals("Kingdom Hall | Field service meeting | Tuesday 09:30\nSecond week of the month | \u2022 North \u2022 Carl Dahl"
				+ " | Bring tracts", rows(list).get(1));
		// After an edit, the list hands RESULT_OK on to its own caller.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}
}
