/*
 * Checks that files written by the program's own export menus, and copies of its database, can be
 * opened by the program on a fresh installation and bring their data in. Each test fills the
 * database with insert, writes a file through a page or list menu and takes its Uri from the
 * chooser intent, then deletes the database with uninstall. It then starts MainActivity on that
 * Uri with a VIEW or SEND intent and confirms the choice dialog. Finally it reads the stored rows
 * with raw SQL through rows and the shown pages through shown. Every step is followed by idle so
 * that queued main-looper work has run before anything is read.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory;
import com.service.common.preferences.ImportPreferenceBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import export.ExportManager;

/** M11 and the ready-to-import files of L4, S2 and S3: files opened with the program are imported. */
public class ImportTest extends MainScreenTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds ContentValues from alternating column and value arguments, so the count must be even
	 * or the last key throws. Every value is stored as its String form, and a null becomes the
	 * text "null". Rows that name idLocation or idTalk also get today's Year, Month and Day:
	 * values("Name", "North") gives one column, while values("idTalk", 5) gives four.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		RecordFactory.CalendarDate today = RecordFactory.today();
		if (values.containsKey("idLocation") || values.containsKey("idTalk")) {
			values.put("Year", today.year);
			values.put("Month", today.month);
			values.put("Day", today.day);
		}
		return values;
	}

	@Before
	public void storage() {
		// Runs before every test, so the export helpers find write permission on storage already
		// granted.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The file that the menu item of the page writes and hands on to a viewer. */
	private static Uri export(MainActivity activity, int page) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		// Lets the page switch settle before the options menu is used, so the export item acts on
		// the chosen page.
		idle();
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_export_for_import));
		Intent chooser = null;
		// Polls for up to a minute of wall-clock time, running queued work on each pass, until the
		// activity has started the chooser. If none comes, chooser stays null and the line after
		// the loop throws.
		for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
			idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		// The chooser wraps the real intent in EXTRA_INTENT, and that intent's data is the Uri of
		// the written file.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
	}

	/** A fresh installation: the database is gone. */
	private static void uninstall() {
		// Removes only the database, so exported files stay in place and their Uris can still be
		// opened afterwards.
		app().deleteDatabase(DatabaseSession.DATABASE_NAME);
	}

	/** Starts the program on the file as a viewer of it would. */
	private static MainActivity open(Uri uri) {
		// setup drives the activity through create, start and resume with a VIEW intent of type
		// text/html, as a file viewer would send it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/html")).setup().get();
		idle();
		return activity;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The texts of the rows of the lists that the pages show. */
	private static String shown(View view) {
		// Walks the view tree depth first. A TextView adds its text followed by "|", so a row
		// reads "Love one another (12)|Paul Berg ➔ North|".
		StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
		for (int i = 0; view instanceof ListView && i < ((ListView) view).getCount(); i++) {
			// ListView rows are built through the adapter with no recycled view, so all rows count
			// even if none is laid out.
			text.append(shown(((ListView) view).getAdapter().getView(i, null, (ListView) view)));
		}
		// Children of a ListView are skipped here, because their rows have already been read
		// through the adapter and would otherwise appear twice.
		for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(shown(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	private static List<String> items(AlertDialog dialog) {
		ListView list = dialog.getListView();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// An unchecked entry gets " (off)", so a dialog with its first item cleared reads
			// "[Brothers (off), Weekend meeting schedule]".
			items.add(list.getItemAtPosition(i) + (list.isItemChecked(i) ? "" : " (off)"));
		}
		return items;
	}

	private static String rows(String sql) {
		// Opens the database file directly with flags 0, apart from any DatabaseSession, and
		// closes it after the query.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(DatabaseSession.DATABASE_NAME).getPath(), null, 0);
		Cursor cursor = db.rawQuery(sql, null);
		StringBuilder text = new StringBuilder();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Columns are joined by spaces and each row ends with ";". A null column appends
				// the text "null", as in "Hall 1 09:30 null Carl Dahl;".
				text.append(i == 0 ? "" : " ").append(cursor.getString(i));
			}
			text.append(';');
		}
		cursor.close();
		db.close();
		return text.toString();
	}

	/** A shift from 10:00 to 11:00 of the meeting, as its form saves one. */
	private static void shift(long meeting, String publisherIds) {
		DatabaseSession session = new DatabaseSession(app(), false);
		session.open();
		ServiceAssignmentDetailSave.AssignmentDetail shift = new ServiceAssignmentDetailSave.AssignmentDetail();
		shift.hourStart = "10:00";
		shift.hourEnd = "11:00";
		shift.selection = new ActivityHelper.IdSelection();
		shift.selection.ids = publisherIds;
		// Stores one 10:00 to 11:00 shift for the meeting. publisherIds is a comma-separated list
		// of student ids, such as "3,5".
		session.saveAssignmentShifts(meeting, Collections.singletonList(shift), false);
		session.close();
	}

	@Test
	public void theWeekendAndFieldServiceFilesBringTheirPeopleAndSchedulesIntoAFreshInstallation() {
		long carl = insert("students", values("FullName", "Carl Dahl", "SexMF", 1, "Chairman", 1));
		long north = insert("congregations", values("Name", "North"));
		long paul = insert("students", values("FullName", "Paul Berg", "Speaker", 1, "SexMF", 1, "idCongregation", north));
		long talk = insert("publictalks", values("Number", 12, "Title", "Love one another"));
		// A weekend meeting that links a talk, a speaker from North, his congregation and a
		// chairman, so the import has to rebuild all four references.
		insert("weekend", values("idTalk", talk, "idStudent", paul, "idCongregation", north, "idChairman", carl, "Song", 33));
		long hall = insert("locations", values("Name", "Hall"));
		insert("fieldservice", values("idLocation", hall, "idGroup", 1, "HourStart", "09:30", "idConductor", carl));
		// A second meeting at Square in group 2, with one shift for Carl and Paul together.
		shift(insert("fieldservice", values("idLocation", insert("locations", values("Name", "Square", "idGroup", 2)),
				"idGroup", 2, "HourStart", "10:00", "HourEnd", "12:00")), carl + "," + paul);
		MainActivity activity = startMain().get();
		// Page 1 is taken as the weekend page and page 2 as the field-service page. Both files are
		// written before the database is deleted.
		Uri weekend = export(activity, 1);
		Uri fieldService = export(activity, 2);
		uninstall();

		MainActivity imported = open(weekend);
		AlertDialog dialog = dialog();
		assertEquals("[Brothers, Weekend meeting schedule]", items(dialog).toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Both men arrive with ChairmanLAMM 0, and only Carl keeps his Chairman flag.
		assertEquals("Carl Dahl 1 0 1;Paul Berg 1 0 0;", rows("SELECT FullName, SexMF, ChairmanLAMM, Chairman FROM students"
				+ " ORDER BY FullName"));
		assertEquals("33 12 Love one another Paul Berg North Carl Dahl;", rows("SELECT w.Song, t.Number, t.Title, s.FullName,"
				+ " c.Name, h.FullName FROM weekend w JOIN publictalks t ON t._id = w.idTalk JOIN students s ON s._id = w.idStudent"
				+ " JOIN congregations c ON c._id = w.idCongregation JOIN students h ON h._id = w.idChairman"));

		String pages = shown(imported.findViewById(R.id.pager));
		assertTrue(pages, pages.contains("|Love one another (12)|Paul Berg ➔ North|★|Chairman: Carl Dahl|"));

		imported = open(fieldService);
		dialog = dialog();
		assertEquals("[Field service meeting, Public witnessing]", items(dialog).toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Square is expected to end at 11:00, the end of its shift, rather than the 12:00 it was
		// inserted with. Joining on idGroup checks that each location kept its meeting's group.
		assertEquals("Hall 1 09:30 null Carl Dahl;Square 2 10:00 11:00 null;", rows("SELECT l.Name, m.idGroup, m.HourStart,"
				+ " m.HourEnd, p.FullName FROM fieldservice m JOIN locations l ON l._id = m.idLocation AND l.idGroup = m.idGroup"
				+ " LEFT JOIN students p ON p._id = m.idConductor ORDER BY m.HourStart"));
		assertEquals("10:00 11:00 Carl Dahl;10:00 11:00 Paul Berg;", rows("SELECT s.HourStart, s.HourEnd, p.FullName"
				+ " FROM fieldservice_shifts s JOIN students p ON p._id = s.idPublisher ORDER BY p.FullName"));
		((ViewPager) imported.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		pages = shown(imported.findViewById(R.id.pager));
		assertTrue(pages, pages.contains("Hall") && pages.contains("Square"));
	}

	/** The file of a list, as its menu writes it. */
	private static Uri exportList(int tab) {
		StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class,
				new Intent(app(), StudentListActivity.class).putExtra("IdTab", tab)).setup().get();
		idle();
		list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.export_sort_default));
		Intent chooser = null;
		// Same one-minute polling for the chooser as in export.
		for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
			idle();
			chooser = shadowOf(list).getNextStartedActivity();
		}
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
	}

	@Test
	public void thePublishersFileBringsThePublishersWithTheirGroupAndRoles() {
		long group = insert("groups", values("Name", "North group"));
		insert("students", values("FullName", "Anna Maria Berg", "SexMF", 0, "Status", 1, "idGroup", group,
				"PublicWitnessing", 1, "Pioneer", 1, "PhoneMobile", "555 123"));
		Uri publishers = exportList(1);
		uninstall();
		open(publishers);
		assertEquals("[Publishers]", items(dialog()).toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The expected text shows that the import splits the full name: FirstName is "Anna Maria"
		// and LastName "Berg". The group is matched by name, and FieldServiceMeeting arrives as 0.
		assertEquals("Anna Maria Berg Anna Maria Berg 0 1 0 1 1 555 123 North group;", rows("SELECT FullName, FirstName,"
				+ " LastName, SexMF, Status, FieldServiceMeeting, PublicWitnessing, Pioneer, PhoneMobile, g.Name FROM students"
				+ " JOIN groups g ON g._id = idGroup"));
	}

	@Test
	public void theChoiceSurvivesARotationAndGoesOnWhenTheReadingIsAllowed() {
		long carl = insert("students", values("FullName", "Carl Dahl", "SexMF", 1, "Chairman", 1));
		insert("weekend", values("idTalk", insert("publictalks", values("Number", 12)), "idChairman", carl));
		Uri weekend = export(startMain().get(), 1);
		uninstall();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(weekend, "text/html")).setup();
		idle();
		// Clicking the first entry clears Brothers before the activity is recreated, so the choice
		// has to outlive the rotation.
		dialog().getListView().performItemClick(null, 0, 0);
		controller.recreate();
		idle();
		// Reports read permission as granted for the import request, after which the dialog is
		// expected to show again with the earlier choice.
		controller.get().onRequestPermissionsResult(ImportPreferenceBase.REQUEST_IMPORT,
				new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		assertEquals("[Brothers (off), Weekend meeting schedule]", items(dialog()).toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// With Brothers off, Carl is still stored as the weekend's chairman, but his Chairman flag
		// stays 0.
		assertEquals("Carl Dahl 1 0;", rows("SELECT FullName, SexMF, Chairman FROM students"));
		assertEquals("12;", rows("SELECT t.Number FROM weekend w JOIN publictalks t ON t._id = w.idTalk"));
	}

	@Test
	public void anUnreadableFileGetsItsMessageAndChangesNothing() throws Exception {
		insert("students", values("FullName", "Carl Dahl"));
		// A file that does not exist yields a toast starting with "Error: ".
		open(Uri.fromFile(new File(app().getFilesDir(), "gone.html")));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		File page = new File(ExportManager.folder(app()), "page.html");
		page.getParentFile().mkdirs();
		// A readable page that holds no exported data yields the nothing-to-import message
		// instead. Carl's row stays as it was.
		Files.write(page.toPath(), "<p>Carl Dahl</p>".getBytes("UTF-8"));
		open(ExportManager.uriFor(app(), page));
		assertEquals(app().getString(R.string.msg_import_nothing), ShadowToast.getTextOfLatestToast());
		assertEquals("Carl Dahl;", rows("SELECT FullName FROM students"));
	}

	/** Starts the program on a file sent to it, as a backup of its database. */
	private static void send(File file) {
		// A SEND intent with the SQLite type and the file as EXTRA_STREAM. The confirmation dialog
		// is accepted straight after.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("application/x-sqlite3")
				.putExtra(Intent.EXTRA_STREAM, ExportManager.uriFor(app(), file))).setup();
		idle();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aBackupOfTheDatabaseSentToTheProgramRestoresIt() throws Exception {
		insert("students", values("FullName", "Carl Dahl"));
		File backup = new File(ExportManager.folder(app()), "backup.db");
		backup.getParentFile().mkdirs();
		// The copy holds only Carl. Anna is inserted after uninstall, so a successful restore has
		// to replace her.
		Files.copy(app().getDatabasePath(DatabaseSession.DATABASE_NAME).toPath(), backup.toPath());
		uninstall();
		insert("students", values("FullName", "Anna Berg"));
		send(backup);
		assertEquals(app().getString(R.string.msg_restore_done), ShadowToast.getTextOfLatestToast());
		assertEquals("Carl Dahl;", rows("SELECT FullName FROM students"));
		// Plain text under the same name is refused with the invalid message, and the database
		// restored before is left unchanged.
		Files.write(backup.toPath(), "Carl Dahl".getBytes("UTF-8"));
		send(backup);
		assertEquals(app().getString(R.string.msg_restore_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals("Carl Dahl;", rows("SELECT FullName FROM students"));
	}
}
