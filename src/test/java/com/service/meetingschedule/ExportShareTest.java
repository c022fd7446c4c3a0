/*
 * Robolectric tests of the main screen's export actions. Each test seeds rows dated today, starts
 * the main screen on a page, picks an options-menu item after checking its title, then waits in
 * written for the chooser the export starts. written checks the inner intent's action and that it
 * points at the only file in ExportManager's folder, then deletes that file and returns its text
 * without markup. The folder is thus empty before every later export in the same test. The report
 * test drives a dialog of checkboxes, and the last tests cover an export without rows and a
 * refused storage permission.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import export.ExportManager;

/** M10 and the prints of S2 and S3: each export of the main screen writes its file and hands it on. */
public class ExportShareTest extends MainScreenTestBase {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Both are set by people() before each test and used as foreign keys in the rows the tests
	 * insert.
	 */
	private long carl;
	private long talk;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A row dated today, the day of the current period. */
	private static long today(String table, Object... pairs) {
		// Only Year, Month and Day are taken from today. pairs is read two at a time, key then
		// value, so it must have an even length. Every value is stored as its String form, so 10
		// goes in as "10".
		RecordFactory.CalendarDate date = RecordFactory.today();
		ContentValues values = new ContentValues();
		values.put("Year", date.year);
		values.put("Month", date.month);
		values.put("Day", date.day);
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return insert(table, values);
	}

	@Before
	public void people() {
		// Every test starts with storage granted; the permission test denies it again itself.
		shadowOf(app()).grantPermissions(STORAGE);
		ContentValues values = new ContentValues();
		values.put("FullName", "Carl Dahl");
		values.put("Speaker", 1);
		values.put("PhoneMobile", "555 123");
		carl = insert("students", values);
		values = new ContentValues();
		values.put("Number", 12);
		values.put("Title", "Love one another");
		talk = insert("publictalks", values);
	}

	private static MainActivity onPage(int page) {
		MainActivity activity = startMain().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		idle();
		return activity;
	}

	/** Picks an item of the options menu; its title must name the export. */
	private static void select(MainActivity activity, int id, String title) {
		// The title is asserted before the click, so a wrong id fails on the menu title rather
		// than later on the exported text.
		assertEquals(title, shadowOf(activity).getOptionsMenu().findItem(id).getTitle().toString());
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		idle();
	}

	private static void drawer(MainActivity activity, long id) {
		// find locates the ListView inside the drawer's view. Every position with the id is
		// clicked, with a null view, and idle runs once after the loop.
		ListView list = find(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == id) {
				list.performItemClick(null, i, id);
			}
		}
		idle();
	}
	private static File[] files() {
		// File.listFiles returns null when the folder does not exist or cannot be listed, so that
		// case is mapped to an empty array and length checks read 0.
		File[] files = ExportManager.folder(app()).listFiles();
		return files == null ? new File[0] : files;
	}

	/**
	 * Waits for the export thread, checks that the file was handed on as the action says (a viewer
	 * for Export, the share intent for Share) and returns the text of the file without its markup.
	 */
	private static String written(MainActivity activity, boolean share) throws Exception {
		Intent chooser = null;
		// The loop polls for up to 60 seconds of wall time, idling the looper each round, until
		// some activity has been started. The intent caught is a chooser, and the real intent is
		// read from its EXTRA_INTENT.
		for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
			idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW, intent.getAction());
		File[] files = files();
		assertEquals(1, files.length);
		// Share passes the file as EXTRA_STREAM and Export as the intent's data; either way, the
		// URI's last path segment must be the file's name.
		assertEquals(files[0].getName(), ((Uri) (share ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData())).getLastPathSegment());
		String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		// Deleting the file keeps the next written call in the same test finding exactly one file.
		files[0].delete();
		// Style blocks go first, then every tag becomes a space and runs of whitespace collapse to
		// one space. For example, "<td>12</td><td>Love one another</td>" becomes " 12 Love one
		// another ", the form the tests match.
		return text.replaceAll("<style.*</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
	}

	private static void assertHolds(String text, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in " + text, text.contains(part));
		}
	}

	@Test
	public void theMidweekPageSharesItsScheduleAndTheStudents() throws Exception {
		// The same page exports twice: the schedule is shared (ACTION_SEND), and the students list
		// is viewed (ACTION_VIEW).
		today("midweek", "idChairmanLAMM", carl);
		today("assignments", "Assignment", 10, "idStudent", carl);
		MainActivity activity = onPage(0);
		select(activity, R.id.actionDeleteAll, "Schedule Midweek meeting");
		assertHolds(written(activity, true), "Midweek meeting", "Chairman: Carl Dahl");
		select(activity, R.id.action_export_students, "Students");
		assertHolds(written(activity, false), "Bible reading", "Main hall", "Carl Dahl");
	}

	@Test
	public void theWeekendPrintSheetHoldsTheMeetingAndTheTasksTable() throws Exception {
		today("weekend", "idStudent", carl, "idTalk", talk, "idChairman", carl, "Song", 33);
		today("tasks", "idStudent", insert("students", values("FullName", "Nils Berg")), "idTask", 1);
		// a talk kept by its number alone
		today("weekend", "idStudent", carl, "idTalk", insert("publictalks", values("Number", 7)));
		MainActivity activity = onPage(1);
		select(activity, R.id.actionCreateCopy, "Schedule Weekend meeting");
		assertHolds(written(activity, false), "Weekend meeting schedule", "Chairman: Carl Dahl", "Love one another (12)",
				"Song: 33", "No. (7)", "Congregation tasks", "Nils Berg");
	}

	@Test
	public void theWeekendSpeakersFilterPrintsTheStudentsTable() throws Exception {
		today("weekend", "idStudent", carl, "idTalk", talk, "Confirmed", 1);
		MainActivity activity = onPage(1);
		// With drawer entry -10 on page 1, the schedule export must print the speakers table, with
		// number, title and speaker on one line.
		drawer(activity, -10);
		select(activity, R.id.actionDeleteAll, "Schedule Weekend meeting");
		String text = written(activity, true);
		assertHolds(text, "Speakers", "12 Love one another Carl Dahl");
	}

	@Test
	public void theOutgoingSpeakersFilterPrintsTheInvitationsTable() throws Exception {
		long congregation = insert("congregations", values("Name", "North", "Coordinator", "Nils Berg", "Contact", "555 777"));
		today("publictalks_assignments", "idStudent", carl, "idTalk", talk, "idCongregation", congregation, "Confirmed", 1);
		MainActivity activity = onPage(1);
		drawer(activity, -11);
		select(activity, R.id.actionCreateCopy, "Schedule Weekend meeting");
		// The congregation's coordinator and contact are expected joined by " - ", after the
		// speaker and the congregation name.
		assertHolds(written(activity, false), "Invitations", "Carl Dahl North Nils Berg - 555 777 12 Love one another");
	}

	private static ContentValues values(Object... pairs) {
		// Like today, this reads key and value pairs and stores every value as a String.
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return values;
	}

	/** A meeting for field service (group 1) led by Carl and a public witnessing (group 2) shift of his. */
	private void fieldService() {
		long place = insert("locations", values("Name", "Kingdom Hall"));
		// The group 1 meeting has a conductor at 09:30. The group 2 arrangement runs 10:00-12:00
		// and gets one shift of the same person through shift().
		today("fieldservice", "idLocation", place, "idGroup", 1, "HourStart", "09:30", "idConductor", carl);
		shift(today("fieldservice", "idLocation", place, "idGroup", 2, "HourStart", "10:00", "HourEnd", "12:00"), carl);
	}

	/** Stores the shift 10:00-11:00 of the meeting with the publisher. */
	private static void shift(long meeting, long publisher) {
		// The session is closed in finally, so a failing save does not leave it open.
		DatabaseSession session = new DatabaseSession(app(), false);
		session.open();
		try {
			ServiceAssignmentDetailSave.AssignmentDetail shift = new ServiceAssignmentDetailSave.AssignmentDetail();
			shift.hourStart = "10:00";
			shift.hourEnd = "11:00";
			shift.selection = new ActivityHelper.IdSelection();
			// The selection's ids is the publisher's row id as text, and the shift 10:00-11:00
			// lies inside the meeting's 10:00-12:00.
			shift.selection.ids = String.valueOf(publisher);
			session.saveAssignmentShifts(meeting, Collections.singletonList(shift), false);
		}
		finally {
			session.close();
		}
	}

	@Test
	public void theFieldServicePageWritesTheScheduleTheWeeklyAndTheDetailedGrid() throws Exception {
		fieldService();
		MainActivity activity = onPage(2);
		select(activity, R.id.actionCreateCopy, "Schedule Field service");
		assertHolds(written(activity, false), "Field service schedule", "Hour 09:30 Place Kingdom Hall Conductor: Carl Dahl",
				"Participants Carl Dahl");
		// The weekly grid of -16 must list the 09:30 meeting and contain no "10:00" at all, while
		// the detailed grid of -17 must show the 10:00-11:00 shift.
		drawer(activity, -16);
		select(activity, R.id.actionImport, "All arrangements");
		String weekly = written(activity, true);
		assertHolds(weekly, "Weekly schedule", "Kingdom Hall 09:30 Carl Dahl");
		assertTrue(!weekly.contains("10:00"));
		drawer(activity, -17);
		select(activity, R.id.actionExport, "All arrangements");
		assertHolds(written(activity, false), "Detailed schedule", "Kingdom Hall 10:00-11:00 Carl Dahl");
	}

	@Test
	public void theAttendantsAreExportedFromTheFieldServicePage() throws Exception {
		// A tasks row of today with idTask 1 is what the attendants export must list.
		today("tasks", "idStudent", carl, "idTask", 1);
		MainActivity activity = onPage(2);
		select(activity, R.id.action_print, "All Attendants");
		assertHolds(written(activity, true), "Attendants", "Carl Dahl");
	}

	@Test
	public void speakersPublicTalksAndTheSpecialEventsOfThePeriodAreExported() throws Exception {
		today("specialevents", "WeekType", 1, "Title", "Circuit visit");
		// One event is dated today and one in 2001; only the current period's event may appear in
		// the export.
		insert("specialevents", values("Year", 2001, "Month", 1, "Day", 1, "WeekType", 2, "Title", "Old convention"));
		MainActivity activity = onPage(0);
		select(activity, R.id.action_export_speakers, "Speakers");
		assertHolds(written(activity, false), "Speakers", "Carl Dahl", "555 123");
		select(activity, R.id.action_delete, "All public talks");
		assertHolds(written(activity, false), "Public talks", "12 Love one another");
		select(activity, R.id.action_send_log, "Special events");
		String events = written(activity, true);
		assertHolds(events, "Special events", "Circuit visit");
		assertTrue(!events.contains("Old convention"));
	}

	/** Each box of the report dialog: its label and the parts (table.column) that it lists. */
	private static final Object[][] BOXES = {{R.id.chk_event_school, "Student parts", "assignments.idStudent"},
			{R.id.chk_event_rmc, "Chairman", "midweek.idChairmanLAMM"},
			{R.id.chk_event_cbs, "Congregation Bible study", "midweek.idCongregationBS"},
			{R.id.chk_event_co, "Counselors", "midweek.idCounselor1", "midweek.idCounselor2"},
			{R.id.chk_event_ass, "Assistants", "assignments.idAssistant"},
			{R.id.chk_event_mon, "Opening prayer", "midweek.idPrayerO"},
			{R.id.chk_event_lit, "Living as Christians", "midweek.idLiving1", "midweek.idLiving2", "midweek.idLiving3"},
			{R.id.chk_event_pgm, "Treasures from God's Word", "midweek.idTreasures"},
			{R.id.chk_event_sym, "Symposium", "weekend.idSymposium"},
			{R.id.chk_event_fbs, "Bible study reader", "midweek.idReaderBS"},
			{R.id.chk_event_dem, "Spiritual gems", "midweek.idGems"},
			{R.id.chk_event_cms, "Closing prayer", "midweek.idPrayerC"},
			{R.id.chk_weekend_speakers, "Speakers", "weekend.idStudent"},
			{R.id.chk_weekend_arrangements, "Chairman, reader and prayer", "weekend.idChairman", "weekend.idReader",
					"weekend.idPrayerC"},
			{R.id.chk_weekend_hosts, "Talks given elsewhere", "publictalks_assignments.idStudent"},
			{R.id.chk_other_special, "Field service conductors", "fieldservice.idConductor"},
			{R.id.chk_other_special_talks, "Public witnessing shifts", "fieldservice_shifts.idPublisher"}};

	/** Opens the report dialog with only the box (none: 0) checked, and presses OK. */
	private static void report(MainActivity activity, int box) {
		// The four "all" boxes are cleared first, so the export covers only the one box checked
		// afterwards; box 0 leaves every box unchecked.
		select(activity, R.id.action_share_report, "Report…");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int all : new int[] {R.id.chk_all_midweek, R.id.chk_all_weekend, R.id.chk_all_others, R.id.chk_all_tasks}) {
			((CheckBox) dialog.findViewById(all)).setChecked(false);
		}
		if (box != 0) {
			((CheckBox) dialog.findViewById(box)).setChecked(true);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void eachBoxOfTheReportListsThePeopleOfThePartItsLabelNames() throws Exception {
		ActivityHelper.ProfileFlags flags = new ActivityHelper.ProfileFlags(app());
		// Four profile flags are set and saved before the activity starts.
		flags.cbeEnabled = flags.ptcEnabled = flags.lmmoEnabled = flags.soEnabled = true;
		flags.save(app());
		// For each part, a student named after the "table.column" string itself is inserted, and
		// that student's id is put into the table's row under the column. For example,
		// "midweek.idGems" becomes a student with that name whose id fills midweek's idGems, so
		// the export text can be searched for the string.
		Map<String, ContentValues> rows = new TreeMap<>();
		for (Object[] box : BOXES) {
			for (int i = 2; i < box.length; i++) {
				String[] part = ((String) box[i]).split("\\.");
				rows.computeIfAbsent(part[0], table -> new ContentValues())
						.put(part[1], insert("students", values("FullName", box[i])));
			}
		}
		// The two field-service entries are taken out of the map and written through shift(),
		// since a shift is stored against a meeting row; only the other tables get a plain insert
		// below.
		shift(today("fieldservice", "idConductor", rows.remove("fieldservice").get("idConductor")),
				rows.remove("fieldservice_shifts").getAsLong("idPublisher"));
		for (String table : rows.keySet()) {
			// Each remaining table gets exactly one row, dated today, that holds all of its parts.
			RecordFactory.today().fillValues(rows.get(table));
			insert(table, rows.get(table));
		}
		MainActivity activity = onPage(0);
		for (Object[] box : BOXES) {
			report(activity, (Integer) box[0]);
			String text = written(activity, true);
			// The box's label is read from the latest dialog after the export, and it must equal
			// the label listed in BOXES.
			assertEquals(box[1], ((CheckBox) ShadowDialog.getLatestDialog().findViewById((Integer) box[0])).getText().toString());
			for (Object[] other : BOXES) {
				for (int i = 2; i < other.length; i++) {
					// Each box's file must contain its own parts' names and none of the other
					// boxes'. Names are matched between spaces, which the tag stripping in written
					// provides.
					assertEquals(box[1] + ": " + text, other == box, text.contains(" " + other[i] + " "));
				}
			}
		}
		// With no box checked, the report must behave like an empty export.
		report(activity, 0);
		assertNothingExported(activity);
	}

	/** Waits for the export's message: "Nothing to export", with no file written or handed on. */
	private static void assertNothingExported(MainActivity activity) {
		// Polling stops at the first toast or after 50 idles, whichever comes first.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			idle();
		}
		assertEquals(activity.getString(R.string.export_nothing), ShadowToast.getTextOfLatestToast());
		assertEquals(0, files().length);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anExportWithoutRowsSaysSoAndWritesNothing() {
		MainActivity activity = onPage(0);
		select(activity, R.id.action_send_log, "Special events");
		assertNothingExported(activity);
	}

	@Test
	public void theStoragePermissionIsAskedAndARefusalWritesNothing() throws Exception {
		shadowOf(app()).denyPermissions(STORAGE);
		MainActivity activity = onPage(0);
		select(activity, R.id.action_delete, "All public talks");
		assertEquals(ExportManager.REQUEST_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Whatever activity was already recorded is taken off the queue, so the later assertNull
		// sees only what follows the refusal.
		shadowOf(activity).getNextStartedActivity();
		activity.onRequestPermissionsResult(ExportManager.REQUEST_STORAGE, new String[] {STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		// Twenty idles give queued work time to run before the test checks that nothing was
		// written.
		for (int i = 0; i < 20; i++) {
			idle();
		}
		assertEquals(0, files().length);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Granting afterwards, with the same request code, runs the export and writes the talks
		// file.
		activity.onRequestPermissionsResult(ExportManager.REQUEST_STORAGE, new String[] {STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertHolds(written(activity, false), "Love one another");
	}
}
