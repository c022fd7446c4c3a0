/*
 * Tests the dialog that fills or clears a month's assignments. Each test writes rows straight into
 * the database, starts the main screen, runs the dialog with some boxes checked and the fill
 * (positive) or clear (neutral) button, then reads the stored names back with read-only SQL.
 * Fixture dates are placed relative to week, which is today's date normalized, so every run lands
 * inside the dialog's month whatever the current date. The local helpers build ContentValues from
 * name/value pairs, create people with ability columns set to 1, and turn person-id columns into
 * full names. The base class supplies run, row, shows, insert and startMain.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** M7: the configure-assignments dialog (options item actionFilter) fills and clears the parts of its month. */
public class AssignmentFillTest extends MainScreenTestBase {

	/** The dialog's date: the Monday of this week, in the month that the dialog fills. */
	private CalendarDate week;

	@Before
	public void profiles() {
		// The four profile flags are committed synchronously to the "meeting" preferences before
		// any screen starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("meeting", 0).edit().putBoolean("PROFILE_CBE", true)
				.putBoolean("PROFILE_PTC", true).putBoolean("PROFILE_LMMO", true).putBoolean("PROFILE_SO", true).commit();
		week = RecordFactory.today();
		week.normalize();
	}

	private static CalendarDate plus(CalendarDate date, int days) {
		// Works on a copy, because addDays changes the date in place and week must stay fixed.
		CalendarDate result = date.copy();
		result.addDays(days);
		return result;
	}

	/** The values of a row dated date (none when null), with the others given as name/value pairs. */
	private static ContentValues values(CalendarDate date, Object... pairs) {
		ContentValues values = new ContentValues();
		if (date != null) {
			// The date columns are written first, so a pair with the same column name replaces
			// them. Every pair value is stored as its string form.
			date.fillValues(values);
		}
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return values;
	}
	/** Sets the values given as name/value pairs in the row, as its form saves them. */
	private static void update(String table, long id, Object... pairs) {
		// Saves through DatabaseSession.saveRow, the same path the forms use, with no date columns
		// set.
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		session.open();
		session.saveRow(table, id, values(null, pairs));
		session.close();
	}

	/** A local person; abilities are the students' columns set to 1. */
	private static long person(String name, int sex, String... abilities) {
		ContentValues values = new ContentValues();
		values.put("FullName", name);
		values.put("SexMF", sex);
		for (String ability : abilities) {
			values.put(ability, 1);
		}
		return insert("students", values);
	}

	/** The first value of the query, null when there is none. */
	private static String value(String sql, Object... args) {
		// The arguments are turned into strings for rawQuery. Each call opens its own read-only
		// connection to the app's database file and closes it, so it reads only what the screens
		// have committed.
		String[] texts = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			texts[i] = String.valueOf(args[i]);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath(DatabaseSession.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The cursor is closed by try-with-resources before the finally block closes the database.
		try (Cursor cursor = db.rawQuery(sql, texts)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally {
			db.close();
		}
	}

	/** The names in the columns of the row, comma-joined, "-" for an empty column. */
	private static String names(String table, long id, String... columns) {
		StringBuilder text = new StringBuilder();
		for (String column : columns) {
			// Each column is joined to students by id, and an empty or unmatched column yields
			// null. For example, idA empty and idB set give "-,Name". Column and table names are
			// pasted into the SQL as written.
			String name = value("SELECT s.FullName FROM " + table + " t JOIN students s ON s._id = t." + column
					+ " WHERE t._id = ?", id);
			text.append(text.length() == 0 ? "" : ",").append(name == null ? "-" : name);
		}
		return text.toString();
	}

	/**
	 * The buttons run passes to the dialog: positive fills, neutral clears.
	 */
	private static final int FILL = DialogInterface.BUTTON_POSITIVE, CLEAR = DialogInterface.BUTTON_NEUTRAL;

	@Test
	public void fillsTheMidweekBrothersPartsAndKeepsTheFilledOnes() {
		// A student part dated a week after week, already assigned.
		long part = row("assignments", plus(week, 7), "Assignment", 10, "idStudent", person("Sue", 0));
		// a meeting without parts, whose id is that of the student part, and no hall to counsel in
		long meeting = row("midweek", week, "halls", 0);
		// The meeting and the student part have the same id in their own tables. This check makes
		// sure that filling the meeting does not touch the part with the same id.
		assertEquals(part, meeting);
		person("Aaron", 1, "Prayers", "ChairmanLAMM");
		person("Boris", 1, "Prayers", "Treasures", "CongregationBS");
		person("Cyril", 1, "Gems", "Counselor");
		person("Dan", 1, "Counselor", "ReaderBS", "Treasures");
		person("Anna", 0, "Prayers", "Gems");
		MainActivity activity = startMain().get();
		// With only this box checked, the counselor and opening-prayer slots stay empty, and the
		// part's day is unchanged.
		run(activity, FILL, R.id.chk_b3);
		assertEquals("-,-", names("midweek", meeting, "idCounselor1", "idPrayerO"));
		assertEquals(String.valueOf(plus(week, 7).day), value("SELECT Day FROM assignments WHERE _id = ?", part));

		// Two halls make a second counselor slot possible. A chairman and the first Living part
		// are set beforehand, as a form would save them.
		update("midweek", meeting, "halls", 2, "idChairmanLAMM", person("Zed", 1, "ChairmanLAMM"), "idLiving1",
				person("Lars", 1, "Living"));
		run(activity, FILL, R.id.chk_all);
		// a slot already filled stays; the reader leaves out the conductor, the treasures the
		// conductor, the closing prayer the opening one
		assertEquals("Zed,Aaron,Dan,Cyril,Cyril,Dan,Boris,Dan,Boris", names("midweek", meeting, "idChairmanLAMM",
				"idPrayerO", "idTreasures", "idGems", "idCounselor1", "idCounselor2", "idCongregationBS", "idReaderBS",
				"idPrayerC"));
		// the Living parts, written as -1, keep what they held
		assertEquals("Lars,-,-", names("midweek", meeting, "idLiving1", "idLiving2", "idLiving3"));
		// Page 0, the midweek list, now shows one of the filled names.
		assertTrue(shows(activity, 0, MidweekListFragment.class, "Boris", true));
	}

	@Test
	public void fillsTheStudentPartsOfTypes10And5() {
		person("Anna", 0);
		person("Beth", 0);
		// A person with the Disabled column set, who is not chosen although free.
		person("Dora", 0, "Disabled");
		// The reading part is marked Absent and has no student. Filling it also resets Absent to
		// 0.
		long reading = row("assignments", week, "Assignment", 10, "Absent", 1);
		long talk = row("assignments", week, "Assignment", 5);
		long kept = row("assignments", week, "Assignment", 10, "idStudent", person("Cara", 0));
		// A part of type 2, which the checked boxes do not cover, so it stays empty.
		long other = row("assignments", week, "Assignment", 2);
		// the midweek page shows the student parts (drawer item -4)
		RuntimeEnvironment.getApplication().getSharedPreferences("meeting", 0).edit().putInt("Midweek", -4).commit();
		MainActivity activity = startMain().get();
		run(activity, FILL, R.id.chk_b1, R.id.chk_b2);
		assertEquals("Anna", names("assignments", reading, "idStudent"));
		assertEquals("0", value("SELECT Absent FROM assignments WHERE _id = ?", reading));
		// the week's other part goes to one who has no part yet
		assertEquals("Beth", names("assignments", talk, "idStudent"));
		assertEquals("Cara", names("assignments", kept, "idStudent"));
		assertEquals("-", names("assignments", other, "idStudent"));
		assertTrue(shows(activity, 0, MidweekListFragment.class, "Anna", true));
	}

	@Test
	public void fillsTheWeekendChairmanReaderAndPrayerInsertingMissingWeeks() {
		person("Carl", 1, "Chairman");
		person("Dave", 1, "Chairman");
		person("Rick", 1, "ReaderW");
		person("Pete", 1, "Prayers");
		// The stored weekend row is dated six days after week's Monday. Its Prayer 1 and its
		// reader are set beforehand.
		long stored = row("weekend", plus(week, 6), "idStudent", person("Abe", 1), "Prayer", 1,
				"idReader", person("Ron", 1, "ReaderW"));
		// another week of the dialog's month, which has no row yet
		CalendarDate other = plus(week, 7);
		// If a week later falls in the next month, the week before is used, so the second week
		// stays inside the dialog's month. For example, a Monday on the 28th of a 31-day month
		// gives the 21st.
		other = other.month == week.month ? other : plus(week, -7);
		MainActivity activity = startMain().get();
		run(activity, FILL, R.id.chk_all2);
		// the speaker's congregation says the closing prayer (Prayer 1); the reader was there
		assertEquals("Ron,-", names("weekend", stored, "idReader", "idPrayerC"));
		// The inserted weekend row is keyed by its week's Monday date, while its Day column holds
		// the date six days later.
		long added = Long.parseLong(value("SELECT _id FROM weekend WHERE YearWeek = ? AND MonthWeek = ? AND DayWeek = ?",
				other.year, other.month, other.day));
		assertEquals(String.valueOf(plus(other, 6).day), value("SELECT Day FROM weekend WHERE _id = ?", added));
		assertEquals("Pete", names("weekend", added, "idPrayerC"));
		// Either of the two people with ReaderW may be chosen, so only the shared initial is
		// checked.
		assertTrue(names("weekend", added, "idReader").startsWith("R"));
		// week by week the chairman is the one who has not had the part for longer
		String chairmen = names("weekend", stored, "idChairman") + "," + names("weekend", added, "idChairman");
		// The test cannot know which chairman went to which week, so it accepts either order.
		assertTrue(chairmen, chairmen.equals("Carl,Dave") || chairmen.equals("Dave,Carl"));
		assertTrue(shows(activity, 1, MeetingScheduleFragment3.class, "Pete", true));
	}

	@Test
	public void fillsTheFieldServiceConductorsAndShiftPublishers() {
		// A null date leaves out the date columns, as these rows are not tied to one week.
		long square = row("locations", null, "Name", "Square", "idGroup", 2);
		long hall = row("locations", null, "Name", "Hall", "idGroup", 1);
		long park = row("locations", null, "Name", "Park", "idGroup", 2);
		// DayOfWeek 2 is Calendar.MONDAY, the weekday of week. Each arrangement starts and ends on
		// week's day, so it applies to that day only.
		for (Object[] arrangement : new Object[][] {{square, 2, "09:00", "11:00"}, {hall, 1, "18:00", "19:00"},
				{park, 2, "14:00", "16:00"}}) {
			row("arrangements", null, "idLocation", arrangement[0], "idGroup", arrangement[1], "DayOfWeek", 2,
					"HourStart", arrangement[2], "HourEnd", arrangement[3], "shifts", 2, "publishers", 2,
					"YearStart", week.year, "MonthStart", week.month, "DayStart", week.day,
					"YearEnd", week.year, "MonthEnd", week.month, "DayEnd", week.day);
		}
		// Five publishers able to do PublicWitnessing, more than the shifts below use.
		for (String name : new String[] {"Pam", "Quin", "Rosa", "Sara", "Amy"}) {
			row("students", null, "FullName", name, "Status", 1, "PublicWitnessing", 1);
		}
		// The only person with FieldServiceMeeting, so the one conductor available for the group 1
		// hall.
		row("students", null, "FullName", "Tom", "SexMF", 1, "Status", 1, "FieldServiceMeeting", 1);
		// this day's park shift asks for one publisher of the two that its arrangement asks for
		row("fieldservice", week, "idLocation", park, "idGroup", 2, "HourStart", "14:00", "HourEnd", "16:00", "shifts", 1,
				"publishers", 1);
		// A conducted meeting at another hour at the hall. Its conductor must be kept.
		long kept = row("fieldservice", week, "idLocation", hall, "idGroup", 1, "HourStart", "20:00", "HourEnd", "21:00", "idConductor", row("students", null, "FullName", "Vic", "Status", 1));
		MainActivity activity = startMain().get();
		run(activity, FILL, R.id.chk_all3);
		// Lists each shift's hour and publisher for a location, ordered by hour and then by shift
		// id.
		String shifts = "SELECT GROUP_CONCAT(HourStart || ' ' || p.FullName, ', ') FROM (SELECT s.HourStart, s.idPublisher"
				+ " FROM fieldservice_shifts s JOIN fieldservice m ON m._id = s.idMeeting WHERE m.idLocation = ?"
				+ " ORDER BY s.HourStart, s._id) AS s JOIN students p ON p._id = s.idPublisher";
		// The square's 09:00–11:00 in two shifts gives 09:00 and 10:00 with two publishers each.
		// Together with the park's one, five publishers are used, exactly the five available.
		assertEquals("09:00 Amy, 09:00 Pam, 10:00 Quin, 10:00 Rosa", value(shifts, square));
		assertEquals("14:00 Sara", value(shifts, park));
		assertEquals("Tom", value("SELECT p.FullName FROM fieldservice m JOIN students p ON p._id = m.idConductor"
				+ " WHERE m.HourStart = '18:00' AND m.idLocation = ?", hall));
		assertEquals("Vic", names("fieldservice", kept, "idConductor"));
		// with the shift count that its form keeps, a second run keeps the publishers already there
		update("fieldservice", Long.parseLong(value("SELECT _id FROM fieldservice WHERE idLocation = ?", square)), "shifts", 2);
		run(activity, FILL, R.id.chk_absences);
		assertEquals("09:00 Amy, 09:00 Pam, 10:00 Quin, 10:00 Rosa", value(shifts, square));
		// The three arrangements plus the kept meeting make 4, so the second run adds no rows.
		assertEquals("4", value("SELECT COUNT(*) FROM fieldservice"));
		assertTrue(shows(activity, 2, MeetingScheduleFragment2.class, "Tom", true));
	}

	@Test
	public void fillsTheCheckedCongregationTasksAndNothingWithoutABox() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PrefCongregationTasks", "[{id: 1, name: 'Sound', participants: 2}, {id: 2, name: 'Doors'}]")
				.commit();
		for (String name : new String[] {"Ivy", "Jon", "Kim"}) {
			row("students", null, "FullName", name, "Status", 1);
		}
		MainActivity activity = startMain().get();
		// Run with no box checked, the fill writes no service row at all.
		run(activity, FILL);
		assertEquals("0", value("SELECT COUNT(*) FROM services"));

		run(activity, FILL, "Sound");
		// The service row is keyed by week's date.
		String service = value("SELECT _id FROM services WHERE YearWeek = ? AND MonthWeek = ? AND DayWeek = ?",
				week.year, week.month, week.day);
		String tasks = "SELECT COUNT(DISTINCT idAssigned) FROM tasks_assignments WHERE idService = ? AND idTask = ?";
		// Sound gets two different people, while the unchecked Doors gets none.
		assertEquals("2", value(tasks, service, 1));
		assertEquals("0", value(tasks, service, 2));
		String sound = value("SELECT p.FullName FROM tasks_assignments t JOIN students p ON p._id = t.idAssigned"
				+ " WHERE t.idService = ? ORDER BY t._id", service);
		assertTrue(shows(activity, 3, AttendantsListFragment.class, sound, true));
	}

	@Test
	public void anErrorShowsItsMessageAndKeepsWhatWasWrittenBefore() {
		person("Aaron", 1, "Prayers");
		// A midweek meeting of this week with every part empty.
		long meeting = row("midweek", week);
		// an hour that cannot be split into shifts
		row("arrangements", null, "idGroup", 2, "DayOfWeek", 2, "HourStart", "9", "HourEnd", "11", "shifts", 2,
				"publishers", 1);
		row("students", null, "FullName", "Pam", "Status", 1, "PublicWitnessing", 1);
		MainActivity activity = startMain().get();
		run(activity, FILL, R.id.chk_specialEvent, R.id.chk_absences);
		// Two messages are shown as toasts. Even so, the prayer filled before the failing step is
		// kept, and no field service row is written.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Aaron", names("midweek", meeting, "idPrayerO"));
		assertEquals("0", value("SELECT COUNT(*) FROM fieldservice"));
	}

	@Test
	public void clearsTheCheckedPartsOfTheMonthOnly() {
		long[] brothers = new long[4];
		for (int i = 0; i < brothers.length; i++) {
			brothers[i] = person("Brother " + i, 1);
		}
		long meeting = row("midweek", week, "idChairmanLAMM", brothers[0], "idPrayerO", brothers[1], "idPrayerC",
				brothers[2], "idTreasures", brothers[3], "idLiving1", brothers[3]);
		// Forty-two days later always falls in another month, since no month has more than 31
		// days, so clearing must leave this row alone.
		long later = row("midweek", plus(week, 42), "idChairmanLAMM", brothers[0]);
		long reading = row("assignments", week, "Assignment", 10, "idStudent", brothers[1]);
		long talk = row("assignments", week, "Assignment", 5, "idStudent", brothers[2]);
		long weekend = row("weekend", plus(week, 6), "idChairman", brothers[0], "idReader", brothers[1]);
		long conducted = row("fieldservice", week, "idGroup", 1, "idConductor", brothers[0]);
		long shift = row("fieldservice", week, "idGroup", 2);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PrefCongregationTasks", "[{id: 1, name: 'Sound'}, {id: 2, name: 'Doors'}]").commit();
		long service = row("services", week);
		// A 09:00 shift with one publisher is saved on the second meeting through
		// saveAssignmentShifts.
		ServiceAssignmentDetailSave.AssignmentDetail detail = new ServiceAssignmentDetailSave.AssignmentDetail();
		detail.hourStart = "09:00";
		detail.selection = new ActivityHelper.IdSelection();
		detail.selection.ids = String.valueOf(brothers[1]);
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		session.open();
		session.saveAssignmentShifts(shift, Collections.singletonList(detail), false);
		// Task 1 (Sound) goes to the second brother and task 2 (Doors) to the third.
		for (int task = 1; task <= 2; task++) {
			session.insertTaskAssignment(service, task, false, brothers[task]);
		}
		session.close();
		MainActivity activity = startMain().get();
		// Before clearing, the midweek list shows a name that the clear is about to remove.
		assertTrue(shows(activity, 0, MidweekListFragment.class, "Brother 1", true));
		run(activity, CLEAR, R.id.chk_specialEvent, R.id.chk_studentAssignment, R.id.chk_b1, R.id.chk_Songs,
				R.id.chk_attendance, "Sound");
		// The chairman and both prayers are cleared. Treasures and the Living part, which none of
		// the boxes cover, keep their person.
		assertEquals("-,-,-,Brother 3,Brother 3", names("midweek", meeting, "idChairmanLAMM", "idPrayerO", "idPrayerC",
				"idTreasures", "idLiving1"));
		assertEquals("Brother 0", names("midweek", later, "idChairmanLAMM"));
		// The reading, of type 10, is cleared, while the talk, of type 5, keeps its student.
		assertEquals("-,Brother 2", names("assignments", reading, "idStudent") + "," + names("assignments", talk, "idStudent"));
		assertEquals("-,Brother 1", names("weekend", weekend, "idChairman", "idReader"));
		assertEquals("-", names("fieldservice", conducted, "idConductor"));
		// The field service conductor is cleared, but the shift's publisher remains.
		assertEquals("Brother 1", value("SELECT p.FullName FROM fieldservice_shifts s JOIN students p ON p._id = s.idPublisher"));
		// Only the unchecked task 2 still has someone assigned.
		assertEquals("2", value("SELECT GROUP_CONCAT(idTask) FROM tasks_assignments WHERE idAssigned IS NOT NULL"));
		assertTrue(shows(activity, 0, MidweekListFragment.class, "Brother 1", false));
	}
}
