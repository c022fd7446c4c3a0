package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.placepicker.EditTextPlace;

import data.ScheduleParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The program's SQLite database. A session is opened with open() and closed with close(); every
 * query returns a cursor that stays readable after close(). Dates are stored as Year/Month/Day
 * (month 1-12) and each dated row also keeps the Monday of its week as YearWeek/MonthWeek/DayWeek.
 * Rows marked "generated" (negative _id) are weeks or meetings of the period that have no stored
 * row yet; header rows have _id 0.
 */
public class DatabaseSession {

	/** Cursor columns read by name through RecordFactory.CalendarDate(cursor, suffix). */
	public static final String BIRTH_COLUMN = "YearBirth";
	public static final String BAPT_COLUMN = "YearBapt";
	public static final String LAST_COLUMN = "YearLast";
	public static final String PREV_COLUMN = "YearPrev";
	public static final String NEXT_COLUMN = "YearNext";
	/** Column 19 of the schedule cursor, the year of the arrangement's first day. */
	public static final String DATE_RANGE_COLUMN = "YearStart";

	public static final String DATABASE_NAME = "meetingschedule.db";
	private static final int DATABASE_VERSION = 1;
	/** Last day of an open-ended period. */
	private static final int NO_END = 99991231;

	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS congregations (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Coordinator TEXT,"
			+ " Contact TEXT, Address TEXT, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS students (_id INTEGER PRIMARY KEY AUTOINCREMENT, IdContact TEXT, thumbnailUri TEXT,"
			+ " FullName TEXT, FirstName TEXT, LastName TEXT, PhoneMobile TEXT, Email TEXT, Notes TEXT, idGroup INTEGER,"
			+ " idCongregation INTEGER, idFamily INTEGER, SexMF INTEGER DEFAULT 0, Status INTEGER DEFAULT 0,"
			+ " Pioneer INTEGER DEFAULT 0, Disabled INTEGER DEFAULT 0, Favorite INTEGER DEFAULT 0, Speaker INTEGER DEFAULT 0,"
			+ " Visiting INTEGER DEFAULT 0, Symposium INTEGER DEFAULT 0,"
			+ " YearBirth INTEGER, MonthBirth INTEGER, DayBirth INTEGER, YearBapt INTEGER, MonthBapt INTEGER, DayBapt INTEGER,"
			+ " Assistant INTEGER DEFAULT 0, InitialCall INTEGER DEFAULT 0, ReturnVisits INTEGER DEFAULT 0,"
			+ " Explaining INTEGER DEFAULT 0, BibleStudy INTEGER DEFAULT 0, BibleReading INTEGER DEFAULT 0,"
			+ " Talk INTEGER DEFAULT 0, Frequency INTEGER DEFAULT 100,"
			+ " Prayers INTEGER DEFAULT 0, PrayersFrequency INTEGER DEFAULT 100, ChairmanLAMM INTEGER DEFAULT 0, ChairmanLAMMFrequency INTEGER DEFAULT 100,"
			+ " Treasures INTEGER DEFAULT 0, TreasuresFrequency INTEGER DEFAULT 100, Gems INTEGER DEFAULT 0, GemsFrequency INTEGER DEFAULT 100,"
			+ " discussion INTEGER DEFAULT 0, DiscussionFrequency INTEGER DEFAULT 100, Counselor INTEGER DEFAULT 0, CounselorFrequency INTEGER DEFAULT 100,"
			+ " Living INTEGER DEFAULT 0, LivingFrequency INTEGER DEFAULT 100, CongregationBS INTEGER DEFAULT 0, CongregationBSFrequency INTEGER DEFAULT 100,"
			+ " ReaderBS INTEGER DEFAULT 0, ReaderBSFrequency INTEGER DEFAULT 100, Chairman INTEGER DEFAULT 0, ChairmanFrequency INTEGER DEFAULT 100,"
			+ " ReaderW INTEGER DEFAULT 0, ReaderWFrequency INTEGER DEFAULT 100,"
			+ " FieldServiceMeeting INTEGER DEFAULT 0, FieldServiceMeetingFrequency INTEGER DEFAULT 100, PublicWitnessing INTEGER DEFAULT 0,"
			+ " PublicWitnessingFrequency INTEGER DEFAULT 100, PublicMetropolitan INTEGER DEFAULT 0, Transport INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS absences (_id INTEGER PRIMARY KEY AUTOINCREMENT, idStudent INTEGER, Year INTEGER,"
			+ " Month INTEGER, Day INTEGER, YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER, YearEnd INTEGER,"
			+ " MonthEnd INTEGER, DayEnd INTEGER, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS publictalks_subjects (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT)",
		"CREATE TABLE IF NOT EXISTS publictalks (_id INTEGER PRIMARY KEY AUTOINCREMENT, Number INTEGER, Title TEXT,"
			+ " idGroup INTEGER, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS specialevents (_id INTEGER PRIMARY KEY AUTOINCREMENT, WeekType INTEGER, Title TEXT,"
			+ " Year INTEGER, Month INTEGER, Day INTEGER, YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS midweek (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER, Day INTEGER,"
			+ " YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER, halls INTEGER DEFAULT 0, idChairmanLAMM INTEGER,"
			+ " idPrayerO INTEGER, idTreasures INTEGER, idGems INTEGER, idCounselor1 INTEGER, idCounselor2 INTEGER,"
			+ " idLiving1 INTEGER, idLiving2 INTEGER, idLiving3 INTEGER, idCongregationBS INTEGER, idReaderBS INTEGER,"
			+ " idPrayerC INTEGER, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS assignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, Assignment INTEGER, Number INTEGER,"
			+ " idStudent INTEGER, idAssistant INTEGER, Year INTEGER, Month INTEGER, Day INTEGER, YearWeek INTEGER,"
			+ " MonthWeek INTEGER, DayWeek INTEGER, Hall INTEGER DEFAULT 0, Absent INTEGER DEFAULT 0, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS weekend (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER, Day INTEGER,"
			+ " YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER, idStudent INTEGER, idCongregation INTEGER,"
			+ " idSymposium INTEGER, idTalk INTEGER,"
			+ " idChairman INTEGER, idReader INTEGER, idPrayerC INTEGER, idWatchtowerSubstitute INTEGER,"
			+ " Prayer INTEGER DEFAULT 0, Confirmed INTEGER DEFAULT 0, Song INTEGER, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS publictalks_assignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, idStudent INTEGER,"
			+ " idCongregation INTEGER, idTalk INTEGER, Year INTEGER, Month INTEGER, Day INTEGER, YearWeek INTEGER,"
			+ " MonthWeek INTEGER, DayWeek INTEGER, Confirmed INTEGER DEFAULT 0, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, idGroup INTEGER DEFAULT 1,"
			+ " Disabled INTEGER DEFAULT 0, Address TEXT, Latitude REAL, Longitude REAL, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS location_publishers (_id INTEGER PRIMARY KEY AUTOINCREMENT, idLocation INTEGER,"
			+ " idPublisher INTEGER)",
		"CREATE TABLE IF NOT EXISTS arrangements (_id INTEGER PRIMARY KEY AUTOINCREMENT, idLocation INTEGER, idGroup INTEGER DEFAULT 1,"
			+ " DayOfWeek INTEGER, WeekOrder INTEGER DEFAULT 0, HourStart TEXT, HourEnd TEXT, shifts INTEGER, publishers INTEGER,"
			+ " Rewinder INTEGER DEFAULT 0, Transition INTEGER DEFAULT 0, Audio INTEGER DEFAULT 0, Video INTEGER DEFAULT 0,"
			+ " Sound INTEGER DEFAULT 0, DayStart INTEGER, MonthStart INTEGER, YearStart INTEGER, DayEnd INTEGER,"
			+ " MonthEnd INTEGER, YearEnd INTEGER, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS arrangement_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, idArrangement INTEGER, idGroup INTEGER)",
		"CREATE TABLE IF NOT EXISTS arrangement_conductors (_id INTEGER PRIMARY KEY AUTOINCREMENT, idArrangement INTEGER,"
			+ " idStudent INTEGER)",
		"CREATE TABLE IF NOT EXISTS fieldservice (_id INTEGER PRIMARY KEY AUTOINCREMENT, idLocation INTEGER, idGroup INTEGER,"
			+ " Year INTEGER, Month INTEGER, Day INTEGER, YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER,"
			+ " HourStart TEXT, HourEnd TEXT, shifts INTEGER, publishers INTEGER, idConductor INTEGER, Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS fieldservice_shifts (_id INTEGER PRIMARY KEY AUTOINCREMENT, idMeeting INTEGER,"
			+ " HourStart TEXT, HourEnd TEXT, idPublisher INTEGER)",
		"CREATE TABLE IF NOT EXISTS publisherschedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, idPublisher INTEGER,"
			+ " DayOfWeek INTEGER, HourStart TEXT, HourEnd TEXT)",
		"CREATE TABLE IF NOT EXISTS services (_id INTEGER PRIMARY KEY AUTOINCREMENT, Year INTEGER, Month INTEGER, Day INTEGER,"
			+ " YearWeek INTEGER, MonthWeek INTEGER, DayWeek INTEGER, Meeting INTEGER DEFAULT 0, Flag INTEGER DEFAULT 0,"
			+ " Notes TEXT)",
		"CREATE TABLE IF NOT EXISTS tasks_assignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, idService INTEGER,"
			+ " idTask INTEGER, ServiceGroups INTEGER DEFAULT 0, idAssigned INTEGER)",
		// Every part a person held, one row each: Role is the student part type (>= 0) or the
		// brothers' role code (-250 prayer ... -460 symposium).
		"CREATE VIEW IF NOT EXISTS history AS"
			+ " SELECT idStudent AS idPerson, Assignment AS Role, Year*10000+Month*100+Day AS DateKey, Hall, 0 AS Assistant, _id AS idSource FROM assignments WHERE idStudent IS NOT NULL"
			+ " UNION ALL SELECT idAssistant, Assignment, Year*10000+Month*100+Day, Hall, 1, _id FROM assignments WHERE idAssistant IS NOT NULL"
			+ " UNION ALL SELECT idPrayerO, -250, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idPrayerO IS NOT NULL"
			+ " UNION ALL SELECT idPrayerC, -250, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idPrayerC IS NOT NULL"
			+ " UNION ALL SELECT idChairmanLAMM, -260, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idChairmanLAMM IS NOT NULL"
			+ " UNION ALL SELECT idTreasures, -270, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idTreasures IS NOT NULL"
			+ " UNION ALL SELECT idGems, -280, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idGems IS NOT NULL"
			+ " UNION ALL SELECT idCounselor1, -290, Year*10000+Month*100+Day, 1, 0, _id FROM midweek WHERE idCounselor1 IS NOT NULL"
			+ " UNION ALL SELECT idCounselor2, -290, Year*10000+Month*100+Day, 2, 0, _id FROM midweek WHERE idCounselor2 IS NOT NULL"
			+ " UNION ALL SELECT idLiving1, -310, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idLiving1 IS NOT NULL"
			+ " UNION ALL SELECT idLiving2, -310, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idLiving2 IS NOT NULL"
			+ " UNION ALL SELECT idLiving3, -310, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idLiving3 IS NOT NULL"
			+ " UNION ALL SELECT idCongregationBS, -410, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idCongregationBS IS NOT NULL"
			+ " UNION ALL SELECT idReaderBS, -420, Year*10000+Month*100+Day, 0, 0, _id FROM midweek WHERE idReaderBS IS NOT NULL"
			+ " UNION ALL SELECT idPrayerC, -250, Year*10000+Month*100+Day, 0, 0, _id FROM weekend WHERE idPrayerC IS NOT NULL"
			+ " UNION ALL SELECT idChairman, -430, Year*10000+Month*100+Day, 0, 0, _id FROM weekend WHERE idChairman IS NOT NULL"
			+ " UNION ALL SELECT idReader, -440, Year*10000+Month*100+Day, 0, 0, _id FROM weekend WHERE idReader IS NOT NULL"
			+ " UNION ALL SELECT idStudent, -450, Year*10000+Month*100+Day, 0, 0, _id FROM weekend WHERE idStudent IS NOT NULL"
			+ " UNION ALL SELECT idSymposium, -460, Year*10000+Month*100+Day, 0, 0, _id FROM weekend WHERE idSymposium IS NOT NULL",
		// Field service held by a person: conducting a meeting or a place in a shift.
		"CREATE VIEW IF NOT EXISTS service_history AS"
			+ " SELECT idConductor AS idPerson, _id AS idMeeting, Year*10000+Month*100+Day AS DateKey, HourStart, Year, Month, Day FROM fieldservice WHERE idConductor IS NOT NULL"
			+ " UNION ALL SELECT s.idPublisher, m._id, m.Year*10000+m.Month*100+m.Day, s.HourStart, m.Year, m.Month, m.Day"
			+ " FROM fieldservice_shifts s JOIN fieldservice m ON m._id = s.idMeeting WHERE s.idPublisher IS NOT NULL"
	};

	/** Brothers' role codes (the "Assignment" of a candidate bundle) with their ability and frequency columns. */
	private static final Object[][] ROLES = {
		{-250, "Prayers", "PrayersFrequency"},
		{-260, "ChairmanLAMM", "ChairmanLAMMFrequency"},
		{-270, "Treasures", "TreasuresFrequency"},
		{-280, "Gems", "GemsFrequency"},
		{-290, "Counselor", "CounselorFrequency"},
		{-300, "discussion", "DiscussionFrequency"},
		{-310, "Living", "LivingFrequency"},
		{-410, "CongregationBS", "CongregationBSFrequency"},
		{-420, "ReaderBS", "ReaderBSFrequency"},
		{-430, "Chairman", "ChairmanFrequency"},
		{-440, "ReaderW", "ReaderWFrequency"},
	};

	/** Midweek parts: id column, name prefix of its Name/Favorite columns. */
	private static final String[][] MIDWEEK_PARTS = {
		{"idChairmanLAMM", "ChairmanLAMMName", "ChairmanLAMMFavorite"},
		{"idPrayerO", "PrayerName_O", "PrayerFavorite_O"},
		{"idTreasures", "TreasuresName", "TreasuresFavorite"},
		{"idGems", "GemsName", "GemsFavorite"},
		{"idCounselor1", "Counselor1Name", "Counselor1Favorite"},
		{"idCounselor2", "Counselor2Name", "Counselor2Favorite"},
		{"idLiving1", "Living1Name", "Living1Favorite"},
		{"idLiving2", "Living2Name", "Living2Favorite"},
		{"idLiving3", "Living3Name", "Living3Favorite"},
		{"idCongregationBS", "CongregationBSName", "CongregationBSFavorite"},
		{"idReaderBS", "ReaderBSName", "ReaderBSFavorite"},
		{"idPrayerC", "PrayerName_C", "PrayerFavorite_C"},
	};

	private static final class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String statement : SCHEMA) {
				db.execSQL(statement);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	/** SQL text with its "?" arguments, built in step. */
	private static final class Sql {
		final StringBuilder text = new StringBuilder();
		final List<String> args = new ArrayList<>();

		Sql add(String part, Object... values) {
			text.append(part);
			for (Object value : values) {
				args.add(String.valueOf(value));
			}
			return this;
		}

		String[] args() {
			return args.toArray(new String[0]);
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	/** Rows copied out of a cursor, to be merged, sorted and handed back as one cursor. */
	private static final class Rows {
		final String[] columns;
		final List<Object[]> data = new ArrayList<>();

		Rows(String[] columns) {
			this.columns = columns;
		}

		int index(String column) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].equals(column)) {
					return i;
				}
			}
			throw new IllegalArgumentException(column);
		}

		Object[] add() {
			Object[] row = new Object[columns.length];
			data.add(row);
			return row;
		}

		static Rows of(Cursor cursor) {
			Rows rows = new Rows(cursor.getColumnNames());
			try {
				while (cursor.moveToNext()) {
					Object[] row = rows.add();
					for (int i = 0; i < row.length; i++) {
						switch (cursor.getType(i)) {
							case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
							case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
							case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
							case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
							default: row[i] = cursor.getString(i); break;
						}
					}
				}
			} finally {
				cursor.close();
			}
			return rows;
		}

		long getLong(Object[] row, String column) {
			Object value = row[index(column)];
			return value instanceof Number ? ((Number) value).longValue() : 0L;
		}

		String getString(Object[] row, String column) {
			Object value = row[index(column)];
			return value == null ? null : value.toString();
		}

		MatrixCursor toCursor() {
			MatrixCursor cursor = new MatrixCursor(columns, data.size());
			for (Object[] row : data) {
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	private final OpenHelper helper;
	private final boolean readOnly;
	private final Context context;
	private SQLiteDatabase db;

	public DatabaseSession(Context context, boolean readOnly) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.helper = new OpenHelper(this.context);
		this.readOnly = readOnly;
	}

	public void open() {
		db = readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
	}

	/** Safe to call when open() failed or was never called. Cursors already returned stay readable. */
	public void close() {
		helper.close();
		db = null;
	}

	// ---------------------------------------------------------------- week types

	/** Week types 2 and above are events that replace the meeting of the week (assemblies and the like). */
	public static boolean isSkippedWeekType(int weekType) {
		return weekType >= 2;
	}

	public static boolean isExcludedWeekType(int weekType) {
		return isSkippedWeekType(weekType);
	}

	public static boolean isReadOnlyWeek(int weekType) {
		return isSkippedWeekType(weekType);
	}

	/** A special event's week type: 1 to 6 (weektype_list). */
	public static boolean isWeekTypeValid(int weekType) {
		return weekType > 0 && weekType <= 6;
	}

	/** A week whose meeting is held (no event or an event that keeps the meeting) and that has a date. */
	public static boolean isEditableWeek(int weekType, CalendarDate date) {
		return !isSkippedWeekType(weekType) && date != null && !date.isEmpty();
	}

	/** ORDER BY text for the dated rows of table: column (when given) then the date. */
	public static String sortOrderFor(String table, String column, boolean ascending) {
		String direction = ascending ? " ASC" : " DESC";
		StringBuilder order = new StringBuilder();
		if (column != null && column.length() > 0) {
			order.append(table).append('.').append(column).append(direction).append(", ");
		}
		order.append(table).append(".Year").append(direction).append(", ")
				.append(table).append(".Month").append(direction).append(", ")
				.append(table).append(".Day").append(direction);
		return order.toString();
	}

	// ---------------------------------------------------------------- dates

	private static int key(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

	private static int key(CalendarDate date) {
		return date == null ? 0 : key(date.year, date.month, date.day);
	}

	private static GregorianCalendar calendar(int key) {
		return new GregorianCalendar(key / 10000, (key / 100) % 100 - 1, key % 100);
	}

	private static int key(Calendar calendar) {
		return key(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}

	/** The Monday of the week of the date key. */
	private static int monday(int key) {
		if (key <= 0) {
			return 0;
		}
		GregorianCalendar calendar = calendar(key);
		calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		return key(calendar);
	}

	private static int addDays(int key, int days) {
		GregorianCalendar calendar = calendar(key);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return key(calendar);
	}

	/** Calendar.DAY_OF_WEEK numbering: 1 Sunday ... 7 Saturday. */
	private static int dayOfWeek(int key) {
		return calendar(key).get(Calendar.DAY_OF_WEEK);
	}

	/** First and last day key of the period; the last is NO_END for "from date on". */
	private static int[] range(RecordFactory.MeetingQuery query) {
		CalendarDate first = RecordFactory.firstDate(query);
		CalendarDate last = RecordFactory.lastDate(query);
		int from = first == null || first.isEmpty() ? 0 : key(first);
		int to = last == null || last.isEmpty() ? NO_END : key(last);
		return new int[] {from, to};
	}

	private static int[] range(CalendarDate date, int option) {
		return range(new RecordFactory.MeetingQuery(date, option));
	}

	/** The Mondays of the weeks of the period (at most a year of them when it has no end). */
	private static List<Integer> weeks(int[] range) {
		List<Integer> weeks = new ArrayList<>();
		if (range[0] <= 0) {
			return weeks;
		}
		int last = range[1] == NO_END ? addDays(range[0], 365) : range[1];
		for (int week = monday(range[0]); week <= last; week = addDays(week, 7)) {
			weeks.add(week);
		}
		return weeks;
	}

	private static final String WEEK_KEY = "(%1$sYearWeek*10000+%1$sMonthWeek*100+%1$sDayWeek)";
	private static final String DATE_KEY = "(%1$sYear*10000+%1$sMonth*100+%1$sDay)";

	private static String weekKey(String alias) {
		return String.format(WEEK_KEY, alias == null ? "" : alias + ".");
	}

	private static String dateKey(String alias) {
		return String.format(DATE_KEY, alias == null ? "" : alias + ".");
	}

	/** Sets the week columns from Year/Month/Day when these are given. */
	private static ContentValues withWeek(ContentValues values) {
		if (values.containsKey("Year") && values.containsKey("Month") && values.containsKey("Day")
				&& values.getAsInteger("Year") != null) {
			int week = monday(key(values.getAsInteger("Year"), values.getAsInteger("Month"), values.getAsInteger("Day")));
			values.put("YearWeek", week / 10000);
			values.put("MonthWeek", (week / 100) % 100);
			values.put("DayWeek", week % 100);
		}
		return values;
	}

	private static void putDate(ContentValues values, CalendarDate date) {
		values.put("Year", date.year);
		values.put("Month", date.month);
		values.put("Day", date.day);
		withWeek(values);
	}

	private static void putDate(Object[] row, Rows rows, int key, String suffix) {
		row[rows.index("Year" + suffix)] = (long) (key / 10000);
		row[rows.index("Month" + suffix)] = (long) ((key / 100) % 100);
		row[rows.index("Day" + suffix)] = (long) (key % 100);
	}

	/** Special events by the Monday of their week: {_id, WeekType, Title}. */
	private Map<Integer, Object[]> specialEvents() {
		Map<Integer, Object[]> events = new HashMap<>();
		Cursor cursor = db.rawQuery("SELECT _id, WeekType, Title, " + weekKey(null) + " FROM specialevents", null);
		try {
			while (cursor.moveToNext()) {
				events.put(cursor.getInt(3), new Object[] {cursor.getLong(0), (long) cursor.getInt(1), cursor.getString(2)});
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	// ---------------------------------------------------------------- small SQL helpers

	/** "(?,?,?)" for the numbers of a comma-joined id list; ids that are not numbers are left out. */
	private static String inList(String ids, Sql sql) {
		StringBuilder list = new StringBuilder("(");
		if (ids != null) {
			for (String part : ids.split(",")) {
				try {
					long id = Long.parseLong(part.trim());
					if (list.length() > 1) {
						list.append(',');
					}
					list.append('?');
					sql.args.add(String.valueOf(id));
				} catch (NumberFormatException e) {
					// not an id
				}
			}
		}
		if (list.length() == 1) {
			list.append("NULL");
		}
		return list.append(')').toString();
	}

	private Cursor query(Sql sql) {
		return db.rawQuery(sql.toString(), sql.args());
	}

	private Cursor queryById(String sql, long id) {
		return db.rawQuery(sql, new String[] {String.valueOf(id)});
	}

	private long countOf(Sql sql) {
		Cursor cursor = query(sql);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
		} finally {
			cursor.close();
		}
	}

	private boolean update(String table, long id, ContentValues values) {
		return db.update(table, values, "_id = ?", new String[] {String.valueOf(id)}) > 0;
	}

	private boolean delete(String table, long id) {
		return db.delete(table, "_id = ?", new String[] {String.valueOf(id)}) > 0;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Adds "AND column LIKE %text%" for a search text. */
	private static void search(Sql sql, String column, String text) {
		if (!isEmpty(text)) {
			sql.add(" AND " + column + " LIKE ?", "%" + text.trim() + "%");
		}
	}

	private static String orderBy(String sortOrder, String fallback) {
		return " ORDER BY " + (isEmpty(sortOrder) ? fallback : sortOrder);
	}

	/**
	 * Copies the rows, already ordered by the group column, and puts a header row (_id 0, the group
	 * columns set, "Others" for rows without a group) before each group.
	 */
	private Cursor withGroupHeaders(Cursor cursor, String labelColumn, String idColumn) {
		Rows rows = Rows.of(cursor);
		Rows result = new Rows(rows.columns);
		int label = rows.index(labelColumn);
		int id = idColumn == null ? -1 : rows.index(idColumn);
		boolean first = true;
		Object current = null;
		for (Object[] row : rows.data) {
			if (first || !equal(current, row[label])) {
				Object[] header = result.add();
				header[rows.index("_id")] = 0L;
				header[label] = row[label] == null ? context.getString(R.string.header_others) : row[label];
				if (id >= 0) {
					header[id] = row[id];
				}
				current = row[label];
				first = false;
			}
			result.data.add(row);
		}
		return result.toCursor();
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** A numeric "?" argument, usable against expressions as well as columns. */
	private static final String N = "CAST(? AS INTEGER)";

	// ---------------------------------------------------------------- people

	private static final int BROTHERS = 1, PUBLISHERS = 2, STUDENTS = 3, CONTACTS = 4;

	private static final String PERSON = "SELECT students.*, groups.Name AS GroupDesc FROM students"
			+ " LEFT JOIN groups ON groups._id = students.idGroup";

	/** The Monday of the week the candidate bundle is for, and the bundle's day key (today without a date). */
	private static int targetKey(Bundle args) {
		CalendarDate date = args == null ? null : new CalendarDate(args);
		if (date == null || date.isEmpty()) {
			date = RecordFactory.today();
		}
		return key(date);
	}

	private static Object[] role(int code) {
		for (Object[] role : ROLES) {
			if ((Integer) role[0] == code) {
				return role;
			}
		}
		return null;
	}

	/** The midweek parts that the assignment picker names beside a person. */
	private static final String[] WEEK_PARTS = {"idChairmanLAMM", "idTreasures", "idGems", "idCounselor1", "idCounselor2",
			"idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS"};

	/** The part flags of a person in the week: 1 where the person holds the part. */
	private static void weekFlags(Sql sql, int week) {
		for (String part : WEEK_PARTS) {
			sql.add(", EXISTS (SELECT 1 FROM midweek WHERE " + part + " = students._id AND " + weekKey(null) + " = " + N
					+ ") AS " + part, week);
		}
		String[][] weekend = {{"idChairman", "Chairman"}, {"idStudent", "idStudent"}, {"idSymposium", "idSymposium"},
				{"idReader", "idReader"}};
		for (String[] part : weekend) {
			sql.add(", EXISTS (SELECT 1 FROM weekend WHERE " + part[0] + " = students._id AND " + weekKey(null) + " = " + N
					+ ") AS " + part[1], week);
		}
	}

	/**
	 * One list of persons of the local congregation. In the -2000 mode (picking a person for a part
	 * of the date in args) only active persons that can take the part are listed, with their
	 * previous, next and last parts; otherwise with groupBy each group gets a header row.
	 */
	private Cursor queryPersons(int type, String sortOrder, String search, long idGroup, int option, boolean groupBy,
			Bundle args, String extraWhere, Object... extraArgs) {
		return queryPersons(type, true, sortOrder, search, idGroup, option, groupBy, args, extraWhere, extraArgs);
	}

	private Cursor queryPersons(int type, boolean local, String sortOrder, String search, long idGroup, int option,
			boolean groupBy, Bundle args, String extraWhere, Object... extraArgs) {
		boolean picker = option == -2000;
		Sql sql = new Sql();
		if (picker) {
			sql.add("SELECT *");
			int target = targetKey(args);
			String targetDay = String.format(Locale.US, "%04d-%02d-%02d", target / 10000, target / 100 % 100, target % 100);
			for (String side : new String[] {"Last", "Prev", "Next", "Recent"}) {
				String year = "Date" + side + "/10000", month = "(Date" + side + "/100)%100", day = "Date" + side + "%100";
				// Time: the days between that part and the date picked for, 99999 without one, so
				// that the sorts' descending times put first who has waited longest.
				sql.add(", " + year + " AS Year" + side + ", " + month + " AS Month" + side + ", " + day + " AS Day" + side
						+ ", IfNull(ABS(julianday(printf('%04d-%02d-%02d', " + year + ", " + month + ", " + day
						+ ")) - julianday(?)), 99999) AS Time" + side, targetDay);
			}
			sql.add(" FROM (");
			pickerColumns(sql, type, args);
		} else {
			sql.add("SELECT * FROM (" + PERSON);
		}
		sql.add(local ? " WHERE students.idCongregation IS NULL" : " WHERE 1 = 1");
		switch (type) {
			case BROTHERS: sql.add(" AND students.SexMF = 1"); break;
			case PUBLISHERS: sql.add(" AND students.Status > 0"); break;
			default: break;
		}
		if (idGroup > 0) {
			sql.add(" AND students.idGroup = " + N, idGroup);
		}
		search(sql, "students.FullName", search);
		if (extraWhere != null) {
			sql.add(extraWhere, extraArgs);
		}
		if (picker) {
			pickerFilter(sql, type, args);
		}
		sql.add(") AS students");
		boolean headers = groupBy && !picker;
		String order = isEmpty(sortOrder) ? "students.FullName" : sortOrder;
		sql.add(" ORDER BY " + (headers ? "GroupDesc IS NULL, GroupDesc, " : "") + order);
		Cursor cursor = query(sql);
		return headers ? withGroupHeaders(cursor, "GroupDesc", "idGroup") : cursor;
	}

	private static void pickerColumns(Sql sql, int type, Bundle args) {
		int target = targetKey(args);
		int week = monday(target);
		sql.add("SELECT students._id, students.IdContact, students.thumbnailUri, students.FullName, students.FirstName,"
				+ " students.LastName, students.PhoneMobile, students.Email, students.idGroup, groups.Name AS GroupDesc,"
				+ " students.SexMF, students.Status, students.Pioneer, students.Disabled, students.Favorite,"
				+ " students.Transport, students.Assistant, students.YearBirth, students.MonthBirth, students.DayBirth,"
				+ " students.YearBapt, students.MonthBapt, students.DayBapt");
		if (type == PUBLISHERS) {
			int kind = args == null ? 0 : (int) number(args.get("idGroup"));
			String frequency = kind == 2 ? "PublicWitnessingFrequency" : "FieldServiceMeetingFrequency";
			sql.add(", students." + frequency + " AS Frequency");
			String[][] sides = {{"Prev", "<", "DESC"}, {"Next", ">", "ASC"}, {"Last", "<>", "DESC"}};
			for (String[] side : sides) {
				String from = " FROM service_history h WHERE h.idPerson = students._id AND h.DateKey " + side[1] + " " + N
						+ " ORDER BY h.DateKey " + side[2] + ", h.HourStart " + side[2] + " LIMIT 1)";
				sql.add(", (SELECT h.DateKey" + from + " AS Date" + side[0], side[0].equals("Last") ? 0 : target);
				sql.add(", (SELECT h.HourStart" + from + " AS HourStart" + side[0], side[0].equals("Last") ? 0 : target);
				sql.add(", (SELECT h.idMeeting" + from + " AS _id" + side[0], side[0].equals("Last") ? 0 : target);
				sql.add(", (SELECT CAST(strftime('%w', printf('%04d-%02d-%02d', h.Year, h.Month, h.Day)) AS INTEGER) + 1"
						+ from + " AS DayOfWeek" + side[0], side[0].equals("Last") ? 0 : target);
			}
			sql.add(", NULL AS DateRecent, (SELECT COUNT(*) FROM service_history h WHERE h.idPerson = students._id)"
					+ " AS AssignmentNumber");
			// The four publishers most often in the same shift, as name/count pairs.
			for (int partner = 0; partner < 4; partner++) {
				String from = " FROM fieldservice_shifts a JOIN fieldservice_shifts b ON b.idMeeting = a.idMeeting"
						+ " AND b.HourStart = a.HourStart AND b.idPublisher <> a.idPublisher"
						+ " JOIN students p ON p._id = b.idPublisher WHERE a.idPublisher = students._id"
						+ " GROUP BY b.idPublisher ORDER BY COUNT(*) DESC, p.FullName LIMIT 1 OFFSET " + N + ")";
				sql.add(", (SELECT p.FullName" + from + " AS PartnerName" + (partner + 1), partner);
				sql.add(", IfNull((SELECT COUNT(*)" + from + ", 0) AS PartnerCount" + (partner + 1), partner);
			}
		} else if (type == BROTHERS) {
			Object[] role = role(args == null ? 0 : args.getInt("Assignment"));
			int code = role == null ? 0 : (Integer) role[0];
			sql.add(", " + (role == null ? "NULL" : "students." + role[2]) + " AS Frequency");
			sql.add(", (SELECT MAX(DateKey) FROM history h WHERE h.idPerson = students._id AND h.Role = " + N
					+ ") AS DateLast", code);
			sql.add(", (SELECT COUNT(*) FROM history h WHERE h.idPerson = students._id AND h.Role = " + N
					+ ") AS AssignmentNumber", code);
			sql.add(", NULL AS DatePrev, NULL AS DateNext, NULL AS DateRecent");
			weekFlags(sql, week);
		} else {
			sql.add(", students.Frequency");
			// A part on the date picked for counts as the person's latest, so that a week's next part goes to another.
			String[][] sides = {{"Prev", "h.DateKey <= " + N, "h.DateKey DESC", "1"},
					{"Next", "h.DateKey > " + N, "h.DateKey ASC", "1"},
					{"Recent", "1 = " + N, "h.idSource DESC", "0"}};
			for (String[] side : sides) {
				String from = " FROM history h WHERE h.idPerson = students._id AND h.Role >= 0 AND " + side[1]
						+ " ORDER BY " + side[2] + " LIMIT 1)";
				Object value = side[3].equals("1") ? target : 1;
				sql.add(", (SELECT h.DateKey" + from + " AS Date" + side[0], value);
				sql.add(", (SELECT h.Role" + from + " AS Assignment" + side[0], value);
				sql.add(", (SELECT h.Hall" + from + " AS Hall" + side[0], value);
				sql.add(", (SELECT h.Assistant" + from + " AS Assistant" + side[0], value);
			}
			sql.add(", IfNull((SELECT h.Assistant FROM history h WHERE h.idPerson = students._id AND h.Role >= 0"
					+ " AND h.DateKey < " + N + " ORDER BY h.DateKey DESC LIMIT 1), 0) AS AssignmentAssistant", target);
			sql.add(", (SELECT COUNT(*) FROM history h WHERE h.idPerson = students._id AND h.Role >= 0) AS AssignmentNumber");
			sql.add(", NULL AS DateLast");
			// Each part of the week: the person's own id where the person holds it, as MeetingListFragment reads it.
			for (String part : WEEK_PARTS) {
				sql.add(", (SELECT MAX(m." + part + ") FROM midweek m WHERE " + weekKey("m") + " = " + N + " AND m." + part
						+ " = students._id) AS " + part, week);
			}
		}
		sql.add(" FROM students LEFT JOIN groups ON groups._id = students.idGroup");
	}

	private static void pickerFilter(Sql sql, int type, Bundle args) {
		sql.add(" AND students.Disabled = 0");
		if (args == null) {
			return;
		}
		if (args.containsKey("idStudent")) {
			sql.add(" AND students._id <> " + N, args.getLong("idStudent"));
		}
		if (!isEmpty(args.getString("ExcludedIds"))) {
			sql.text.append(" AND students._id NOT IN ").append(inList(args.getString("ExcludedIds"), sql));
		}
		if (type == BROTHERS) {
			Object[] role = role(args.getInt("Assignment"));
			if (role != null) {
				sql.add(" AND students." + role[1] + " = 1");
			}
		} else if (type == PUBLISHERS) {
			int kind = (int) number(args.get("idGroup"));
			if (kind == 1) {
				sql.add(" AND students.FieldServiceMeeting = 1");
			} else if (kind == 2) {
				sql.add(" AND students.PublicWitnessing = 1");
			}
		} else if (args.getBoolean("AssignmentAssistant")) {
			sql.add(" AND students.Assistant = 1");
		}
	}

	public Cursor queryBrotherAssignments(String sortOrder, String search, long idGroup, int option, boolean groupBy, Bundle args) {
		return queryPersons(BROTHERS, sortOrder, search, idGroup, option, groupBy, args, null);
	}

	public Cursor queryPublisherAssignments(String sortOrder, String search, long idGroup, int option, boolean groupBy, Bundle args) {
		return queryPersons(PUBLISHERS, sortOrder, search, idGroup, option, groupBy, args, null);
	}

	public Cursor queryStudentAssignments(String sortOrder, String search, long idGroup, int option, boolean groupBy, Bundle args) {
		return queryPersons(STUDENTS, sortOrder, search, idGroup, option, groupBy, args, null);
	}

	/** Everyone of the congregation with contact details (the contacts list). */
	public Cursor queryAssignments(String sortOrder, String search, long idGroup, int option, boolean groupBy, Bundle args) {
		return queryPersons(CONTACTS, sortOrder, search, idGroup, option, groupBy, args, null);
	}

	/**
	 * The members of the family of person familyId. In editing mode the persons that can join it
	 * (members and persons without a family); filerParent leaves the person familyId out.
	 */
	public Cursor queryFamily(String sortOrder, String search, long idGroup, int option, boolean groupBy, long familyId,
			boolean filerParent, boolean editingMode) {
		String where = editingMode
				? " AND (students.idFamily IS NULL OR students.idFamily = " + N + " OR students._id = " + N + ")"
				: " AND (students.idFamily = " + N + " OR students._id = " + N + ")";
		if (filerParent) {
			where = where + " AND students._id <> " + N;
			return queryPersons(CONTACTS, sortOrder, search, idGroup, option, groupBy, null, where, familyId, familyId, familyId);
		}
		return queryPersons(CONTACTS, sortOrder, search, idGroup, option, groupBy, null, where, familyId, familyId);
	}

	public Cursor queryBrothers(String sortOrder, String search, long idGroup, int option, boolean groupBy, Bundle args) {
		return queryBrotherAssignments(sortOrder, search, idGroup, option, groupBy, args);
	}

	public Cursor queryPublishers(String sortOrder, String search, long idGroup, int option, boolean groupBy, Bundle args) {
		return queryPublisherAssignments(sortOrder, search, idGroup, option, groupBy, args);
	}

	public Cursor queryStudents(String sortOrder, String search, long idGroup, int option, boolean groupBy, Bundle args) {
		return queryStudentAssignments(sortOrder, search, idGroup, option, groupBy, args);
	}

	public Cursor getPublishers(String sortOrder, String search, int idGroup, int option, boolean groupBy, Bundle args) {
		return queryPublisherAssignments(sortOrder, search, idGroup, option, groupBy, args);
	}

	/**
	 * The export forms: the group comes as a filter. withDisabled keeps inactive persons (the lists
	 * show them too); localOnly leaves out the speakers of other congregations.
	 */
	public Cursor queryBrothers(String sortOrder, String search, AppUtils.GroupFilter filter, int option, boolean groupBy,
			Bundle args, boolean withDisabled, boolean localOnly) {
		return queryPersonsFor(BROTHERS, localOnly, sortOrder, search, filter, option, groupBy, args, withDisabled);
	}

	public Cursor queryPublishers(String sortOrder, String search, AppUtils.GroupFilter filter, int option, boolean groupBy,
			Bundle args, boolean withDisabled, boolean localOnly) {
		return queryPersonsFor(PUBLISHERS, localOnly, sortOrder, search, filter, option, groupBy, args, withDisabled);
	}

	public Cursor queryStudents(String sortOrder, String search, AppUtils.GroupFilter filter, int option, boolean groupBy,
			Bundle args, boolean withDisabled) {
		return queryPersonsFor(STUDENTS, true, sortOrder, search, filter, option, groupBy, args, withDisabled);
	}

	private Cursor queryPersonsFor(int type, boolean local, String sortOrder, String search, AppUtils.GroupFilter filter,
			int option, boolean groupBy, Bundle args, boolean withDisabled) {
		long idGroup = filter == null ? -2L : filter.groupId;
		Rows rows = Rows.of(queryPersons(type, local, sortOrder, search, idGroup, option, groupBy, args,
				withDisabled ? null : " AND students.Disabled = 0"));
		// The forms keep the FullName alone: the first and last name of the file split it at its last space.
		int full = rows.index("FullName"), first = rows.index("FirstName"), last = rows.index("LastName");
		for (Object[] row : rows.data) {
			if (row[first] == null && row[last] == null && row[full] != null) {
				String name = row[full].toString().trim();
				row[first] = name.substring(0, Math.max(0, name.lastIndexOf(' ')));
				row[last] = name.substring(name.lastIndexOf(' ') + 1);
			}
		}
		return rows.toCursor();
	}

	/** _id, FullName, Favorite, Transport, Pioneer, Status and SexMF of the persons of a comma-joined id list. */
	public Cursor queryStudents(String ids) {
		Sql sql = new Sql();
		sql.text.append("SELECT _id, FullName, Favorite, Transport, Pioneer, Status, SexMF FROM students WHERE _id IN ")
				.append(inList(ids, sql))
				.append(" ORDER BY FullName");
		return query(sql);
	}

	/** _id and Name (the FullName) of the persons of a comma-joined id list. */
	public Cursor queryIdsAndNames(String ids) {
		Sql sql = new Sql();
		sql.text.append("SELECT _id, FullName AS Name FROM students WHERE _id IN ").append(inList(ids, sql))
				.append(" ORDER BY FullName");
		return query(sql);
	}

	public Cursor queryFavoriteStudents() {
		return db.rawQuery("SELECT _id, FullName FROM students WHERE Favorite = 1 AND idCongregation IS NULL"
				+ " ORDER BY FullName", null);
	}

	public Cursor queryFavoriteSpeakers() {
		return db.rawQuery("SELECT _id, FullName FROM students WHERE Favorite = 1"
				+ " AND (Speaker = 1 OR idCongregation IS NOT NULL) ORDER BY FullName", null);
	}

	public Cursor loadStudent(long id) {
		return queryById(PERSON + " WHERE students._id = ?", id);
	}

	public Cursor loadPublisher(long id) {
		return loadStudent(id);
	}

	public Cursor loadSpeaker(long id) {
		return queryById("SELECT students.*, congregations.Name AS Congregation FROM students"
				+ " LEFT JOIN congregations ON congregations._id = students.idCongregation WHERE students._id = ?", id);
	}

	public Cursor loadAbsence(long id) {
		return queryById("SELECT absences.*, students.FullName AS StudentName FROM absences"
				+ " LEFT JOIN students ON students._id = absences.idStudent WHERE absences._id = ?", id);
	}

	/** Deletes a person with the parts and links that name it. */
	public boolean deleteById(long id) {
		String[] args = {String.valueOf(id)};
		db.beginTransaction();
		try {
			db.delete("absences", "idStudent = ?", args);
			db.delete("location_publishers", "idPublisher = ?", args);
			db.delete("arrangement_conductors", "idStudent = ?", args);
			db.delete("publisherschedules", "idPublisher = ?", args);
			db.delete("fieldservice_shifts", "idPublisher = ?", args);
			db.delete("publictalks_assignments", "idStudent = ?", args);
			db.delete("tasks_assignments", "ServiceGroups = 0 AND idAssigned = ?", args);
			for (String[] part : MIDWEEK_PARTS) {
				ContentValues values = new ContentValues();
				values.putNull(part[0]);
				db.update("midweek", values, part[0] + " = ?", args);
			}
			for (String column : new String[] {"idStudent", "idSymposium", "idChairman", "idReader", "idPrayerC",
					"idWatchtowerSubstitute"}) {
				ContentValues values = new ContentValues();
				values.putNull(column);
				db.update("weekend", values, column + " = ?", args);
			}
			for (String column : new String[] {"idStudent", "idAssistant"}) {
				ContentValues values = new ContentValues();
				values.putNull(column);
				db.update("assignments", values, column + " = ?", args);
			}
			ContentValues values = new ContentValues();
			values.putNull("idConductor");
			db.update("fieldservice", values, "idConductor = ?", args);
			boolean deleted = delete("students", id);
			db.setTransactionSuccessful();
			return deleted;
		} finally {
			db.endTransaction();
		}
	}

	/** How many parts the person has held or holds. */
	public long countForId(long id) {
		return countOf(new Sql().add("SELECT COUNT(*) FROM history WHERE idPerson = " + N, id));
	}

	/** The parts the person held or holds, newest first: Role (as history), Year, Month, Day, Assistant. */
	public Cursor queryHistory(long id) {
		return queryById("SELECT Role, DateKey / 10000 AS Year, DateKey / 100 % 100 AS Month, DateKey % 100 AS Day,"
				+ " Assistant FROM history WHERE idPerson = ? ORDER BY DateKey DESC", id);
	}

	/** The available times of the publisher by day and hour. */
	public Cursor queryPublisherSchedules(long id) {
		return queryById("SELECT * FROM publisherschedules WHERE idPublisher = ? ORDER BY DayOfWeek, HourStart", id);
	}

	/** The absences of the person by their first day. */
	public Cursor queryAbsences(long id) {
		return queryById("SELECT * FROM absences WHERE idStudent = ? ORDER BY Year, Month, Day", id);
	}

	/** How many persons have this name (to find a double before saving). */
	public long countByName(String name) {
		return countOf(new Sql().add("SELECT COUNT(*) FROM students WHERE FullName = ? COLLATE NOCASE", name.trim()));
	}

	/** How many congregations have this name. */
	public long countCongregationsByName(String name) {
		return countOf(new Sql().add("SELECT COUNT(*) FROM congregations WHERE Name = ? COLLATE NOCASE", name.trim()));
	}

	/** How many rows of the named table (groups, congregations, locations, publictalks_subjects) have this name. */
	public long countMatchingText(String text, String table) {
		String[] named = {"groups", "congregations", "locations", "publictalks_subjects"};
		for (String candidate : named) {
			if (candidate.equals(table)) {
				return countOf(new Sql().add("SELECT COUNT(*) FROM " + candidate + " WHERE Name = ? COLLATE NOCASE", text.trim()));
			}
		}
		throw new IllegalArgumentException(table);
	}

	/** How many other persons (not id) have this name. */
	public long countMatchingTextWithId(String text, long id) {
		return countOf(new Sql().add("SELECT COUNT(*) FROM students WHERE FullName = ? COLLATE NOCASE AND _id <> " + N,
				text.trim(), id));
	}

	/** Puts the listed persons into the service group groupId; replace first empties the group. */
	public boolean addIdsToGroup(long groupId, String ids, boolean replace) {
		if (replace) {
			ContentValues values = new ContentValues();
			values.putNull("idGroup");
			db.update("students", values, "idGroup = ?", new String[] {String.valueOf(groupId)});
		}
		return addToGroupList(ids, groupId);
	}

	/** The comma-joined ids of the members of the person's family, null without any. */
	public String queryFamilyIds(long id) {
		Cursor cursor = queryById("SELECT GROUP_CONCAT(_id) FROM students WHERE idFamily = ?", id);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Makes the listed persons the family of person id; its former members leave it. */
	public boolean setFamily(long id, String ids) {
		ContentValues values = new ContentValues();
		values.putNull("idFamily");
		db.update("students", values, "idFamily = ?", new String[] {String.valueOf(id)});
		return setParent("students", "idFamily", ids, id);
	}

	/** Puts the listed persons into service group parent. */
	public boolean addToGroupList(String ids, long parent) {
		return setParent("students", "idGroup", ids, parent);
	}

	/** Makes the listed persons speakers of congregation parent. */
	public boolean addToCongregationList(String ids, long parent) {
		return setParent("students", "idCongregation", ids, parent);
	}

	/** Puts the listed public talks under subject parent. */
	public boolean addToPublicTalkList(String ids, long parent) {
		return setParent("publictalks", "idGroup", ids, parent);
	}

	private boolean setParent(String table, String column, String ids, long parent) {
		Sql sql = new Sql();
		sql.add("UPDATE " + table + " SET " + column + " = " + N, parent);
		sql.text.append(" WHERE _id IN ").append(inList(ids, sql));
		db.execSQL(sql.toString(), sql.args.toArray());
		return true;
	}

	/** The congregation with this name, or -1. */
	public long selectByText(String text, View view) {
		return idOf("congregations", text);
	}

	/** The public talk subject with this name, or -1. */
	public long selectByName(String name) {
		return idOf("publictalks_subjects", name);
	}

	/** The service group with this name, or -1. */
	public long selectByTitle(String title) {
		return idOf("groups", title);
	}

	private long idOf(String table, String name) {
		if (name == null) {
			return -1L;
		}
		Cursor cursor = db.rawQuery("SELECT _id FROM " + table + " WHERE Name = ? COLLATE NOCASE", new String[] {name.trim()});
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
		} finally {
			cursor.close();
		}
	}

	// ---------------------------------------------------------------- midweek meetings and student parts

	private static final String EVENT_OF = "(SELECT e.%2$s FROM specialevents e WHERE " + String.format(WEEK_KEY, "e.")
			+ " = " + String.format(WEEK_KEY, "%1$s.") + " LIMIT 1)";

	/** Special event columns (WeekType, idSpecialEvent) of the week of the row alias. */
	private static String eventColumns(String alias) {
		return String.format(EVENT_OF, alias, "WeekType") + " AS WeekType, " + String.format(EVENT_OF, alias, "_id")
				+ " AS idSpecialEvent";
	}

	private static String midweekSelect() {
		StringBuilder select = new StringBuilder("SELECT m._id, m.Year, m.Month, m.Day, m.YearWeek, m.MonthWeek, m.DayWeek, ")
				.append(eventColumns("m")).append(", m.halls, m.Notes");
		StringBuilder joins = new StringBuilder(" FROM midweek m");
		for (int i = 0; i < MIDWEEK_PARTS.length; i++) {
			String[] part = MIDWEEK_PARTS[i];
			select.append(", m.").append(part[0]).append(", p").append(i).append(".FullName AS ").append(part[1])
					.append(", p").append(i).append(".Favorite AS ").append(part[2]);
			joins.append(" LEFT JOIN students p").append(i).append(" ON p").append(i).append("._id = m.").append(part[0]);
		}
		return select.append(joins).toString();
	}

	/**
	 * Adds a generated row (negative _id, no parts) for each week of the period that has no row, and
	 * orders the rows by date. dayOffset places the generated date within the week (0 Monday).
	 */
	private static void fillWeeks(Rows rows, int[] range, int dayOffset, Map<Integer, Object[]> events) {
		Map<Integer, Boolean> stored = new HashMap<>();
		for (Object[] row : rows.data) {
			stored.put((int) rows.getLong(row, "YearWeek") * 10000 + (int) rows.getLong(row, "MonthWeek") * 100
					+ (int) rows.getLong(row, "DayWeek"), true);
		}
		long id = -1;
		for (int week : weeks(range)) {
			if (!stored.containsKey(week)) {
				Object[] row = rows.add();
				row[rows.index("_id")] = id--;
				putDate(row, rows, addDays(week, dayOffset), "");
				putDate(row, rows, week, "Week");
				Object[] event = events.get(week);
				if (event != null) {
					row[rows.index("idSpecialEvent")] = event[0];
					row[rows.index("WeekType")] = event[1];
				}
			}
		}
		sortByDate(rows, true);
	}

	private static void sortByDate(final Rows rows, final boolean ascending) {
		final int year = rows.index("Year"), month = rows.index("Month"), day = rows.index("Day");
		Collections.sort(rows.data, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				long ka = dateOf(a), kb = dateOf(b);
				return ascending ? Long.compare(ka, kb) : Long.compare(kb, ka);
			}

			private long dateOf(Object[] row) {
				return number(row[year]) * 10000 + number(row[month]) * 100 + number(row[day]);
			}
		});
	}

	private static long number(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/** Inserts a header row (_id 0, date of the first of the month) before each month. */
	private static Rows withMonthHeaders(Rows rows) {
		Rows result = new Rows(rows.columns);
		long current = -1;
		for (Object[] row : rows.data) {
			long month = rows.getLong(row, "Year") * 100 + rows.getLong(row, "Month");
			if (month != current) {
				Object[] header = result.add();
				header[rows.index("_id")] = 0L;
				header[rows.index("Year")] = month / 100;
				header[rows.index("Month")] = month % 100;
				header[rows.index("Day")] = 1L;
				current = month;
			}
			result.data.add(row);
		}
		return result;
	}

	/**
	 * Midweek meetings of the period, one row per week with its parts (id, name, favourite). With
	 * showAll weeks without a stored meeting come as generated rows. The hall does not narrow the
	 * rows: a meeting row holds the parts of every hall.
	 */
	public Cursor queryMidweekMeetings(int hallId, CalendarDate date, int option, boolean showAll, boolean groupBy, boolean b1,
			boolean b2, boolean b3) {
		int[] range = range(date, option);
		Sql sql = new Sql().add(midweekSelect() + " WHERE " + weekKey("m") + " BETWEEN " + N + " AND " + N
				+ " ORDER BY m.Year, m.Month, m.Day", monday(range[0]), range[1]);
		Rows rows = Rows.of(query(sql));
		if (showAll) {
			fillWeeks(rows, range, 0, specialEvents());
		}
		return rows.toCursor();
	}

	public Cursor loadMidweek(long id) {
		return queryById(midweekSelect() + " WHERE m._id = ?", id);
	}

	/** The midweek meeting the week's editor opens. */
	public Cursor loadTask(long id) {
		return loadMidweek(id);
	}

	/** The values of a midweek meeting row; -1 leaves a part as it is. */
	public ContentValues buildAssignmentValues(CalendarDate date, long chairmanLAMM, long prayerO, long treasures, long gems,
			long counselor1, long counselor2, long living1, long living2, long living3, long congregationBS, long readerBS,
			long prayerC) {
		ContentValues values = new ContentValues();
		putDate(values, date);
		long[] ids = {chairmanLAMM, prayerO, treasures, gems, counselor1, counselor2, living1, living2, living3,
				congregationBS, readerBS, prayerC};
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != -1L) {
				values.put(MIDWEEK_PARTS[i][0], ids[i]);
			}
		}
		return values;
	}

	/**
	 * Updates a midweek meeting (values of buildAssignmentValues, perhaps with no part left to
	 * set) or a student part (idStudent, Absent...): the keys tell which.
	 */
	public boolean updateAssignment(long id, ContentValues values) {
		boolean midweek = false;
		for (String[] part : MIDWEEK_PARTS) {
			midweek |= values.containsKey(part[0]);
		}
		midweek |= values.containsKey("halls") || !values.containsKey("idStudent");
		return update(midweek ? "midweek" : "assignments", id, withWeek(values));
	}

	private int updateRange(String table, CalendarDate date, int option, ContentValues values, String extraWhere,
			List<String> extraArgs) {
		int[] range = range(date, option);
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(monday(range[0])));
		args.add(String.valueOf(range[1]));
		if (extraArgs != null) {
			args.addAll(extraArgs);
		}
		String where = weekKey(null) + " BETWEEN " + N + " AND " + N + (extraWhere == null ? "" : extraWhere);
		return db.update(table, values, where, args.toArray(new String[0]));
	}

	public int updateMidweekMeetings(CalendarDate date, int option, ContentValues values) {
		return updateRange("midweek", date, option, values, null, null);
	}

	/** Updates the student parts of the listed types (Integer) in the period. */
	public int updateStudentAssignments(CalendarDate date, int option, List types, ContentValues values) {
		Sql in = new Sql();
		StringBuilder list = new StringBuilder();
		for (Object type : types) {
			list.append(list.length() == 0 ? "" : ",").append(N);
			in.args.add(String.valueOf(type));
		}
		if (list.length() == 0) {
			return 0;
		}
		return updateRange("assignments", date, option, values, " AND Assignment IN (" + list + ")", in.args);
	}

	private static final String ASSIGNMENT_SELECT = "SELECT a._id, a.Assignment, a.Number, a.Year, a.Month, a.Day,"
			+ " a.YearWeek, a.MonthWeek, a.DayWeek, a.Hall, a.Absent, a.Notes, a.idStudent, s.FullName AS StudentName,"
			+ " s.Favorite AS StudentFavorite, a.idAssistant, h.FullName AS AssistantName, h.Favorite AS AssistantFavorite, ";

	private static String assignmentSelect() {
		return ASSIGNMENT_SELECT + eventColumns("a") + " FROM assignments a LEFT JOIN students s ON s._id = a.idStudent"
				+ " LEFT JOIN students h ON h._id = a.idAssistant";
	}

	/** Student parts of the listed types (Integer) from the week of date on. */
	public Cursor queryAssignments(CalendarDate date, List types) {
		Sql sql = new Sql().add(assignmentSelect() + " WHERE " + weekKey("a") + " >= " + N, monday(key(date)));
		StringBuilder list = new StringBuilder();
		for (Object type : types) {
			list.append(list.length() == 0 ? "" : ",").append(N);
			sql.args.add(String.valueOf(type));
		}
		sql.add(" AND a.Assignment IN (" + (list.length() == 0 ? "NULL" : list) + ")");
		sql.add(" ORDER BY a.Year, a.Month, a.Day, a.Hall, a.Number");
		return query(sql);
	}

	/** Student parts of the period; hall -1 is every hall. Newest first unless showAll. */
	public Cursor queryMidweekAssignments(int hall, CalendarDate date, int option, boolean showAll) {
		int[] range = range(date, option);
		Sql sql = new Sql().add(assignmentSelect() + " WHERE " + weekKey("a") + " BETWEEN " + N + " AND " + N,
				monday(range[0]), range[1]);
		if (hall >= 0) {
			sql.add(" AND a.Hall = " + N, hall);
		}
		String direction = showAll ? " ASC" : " DESC";
		sql.add(" ORDER BY a.Year" + direction + ", a.Month" + direction + ", a.Day" + direction
				+ ", a.Hall, a.Number, a.Assignment");
		return query(sql);
	}

	/** One row per week and hall with student parts, with the students' names. */
	public Cursor queryDraftWeeks(int hall, CalendarDate date, int option) {
		int[] range = range(date, option);
		Sql sql = new Sql().add("SELECT MIN(a._id) AS _id, a.YearWeek, a.MonthWeek, a.DayWeek, MIN(a.Year) AS Year,"
				+ " MIN(a.Month) AS Month, MIN(a.Day) AS Day, a.Hall, GROUP_CONCAT(s.FullName, ', ') AS Students"
				+ " FROM assignments a LEFT JOIN students s ON s._id = a.idStudent WHERE " + weekKey("a") + " BETWEEN "
				+ N + " AND " + N, monday(range[0]), range[1]);
		if (hall >= 0) {
			sql.add(" AND a.Hall = " + N, hall);
		}
		sql.add(" GROUP BY a.YearWeek, a.MonthWeek, a.DayWeek, a.Hall ORDER BY a.YearWeek, a.MonthWeek, a.DayWeek, a.Hall");
		return query(sql);
	}

	/** The student parts of one week and hall. */
	public Cursor queryHallAssignments(CalendarDate week, int hall) {
		return query(new Sql().add(assignmentSelect() + " WHERE " + weekKey("a") + " = " + N + " AND a.Hall = " + N
				+ " ORDER BY a.Number, a.Assignment", monday(key(week)), hall));
	}

	public Cursor loadAssignment(long id) {
		return queryById(assignmentSelect() + " WHERE a._id = ?", id);
	}

	/** The number of student parts in the week of the date. */
	public int countAssignmentsFor(CalendarDate date) {
		return (int) countOf(new Sql().add("SELECT COUNT(*) FROM assignments WHERE " + weekKey(null) + " = " + N,
				monday(key(date))));
	}

	/** Deletes a student part. */
	public boolean removeEntry(long id) {
		return delete("assignments", id);
	}

	/** Deletes the student parts of one hall in the week of the date. */
	public boolean removeHallAssignments(CalendarDate date, int hall) {
		return db.delete("assignments", weekKey(null) + " = " + N + " AND Hall = " + N,
				new String[] {String.valueOf(monday(key(date))), String.valueOf(hall)}) > 0;
	}

	// ---------------------------------------------------------------- weekend meetings and invitations

	private static final String WEEKEND_PEOPLE = " LEFT JOIN students sp ON sp._id = w.idStudent"
			+ " LEFT JOIN congregations c ON c._id = IfNull(w.idCongregation, sp.idCongregation)"
			+ " LEFT JOIN students sy ON sy._id = w.idSymposium"
			+ " LEFT JOIN students ch ON ch._id = w.idChairman LEFT JOIN students rd ON rd._id = w.idReader"
			+ " LEFT JOIN students pr ON pr._id = w.idPrayerC LEFT JOIN students ws ON ws._id = w.idWatchtowerSubstitute"
			+ " LEFT JOIN publictalks t ON t._id = w.idTalk";

	/**
	 * The weekend row, by position: 0 _id, 1-3 date, 4-6 week, 7 Confirmed, 8 Prayer, 9 WeekType,
	 * 10 idSpecialEvent, 11 idCongregation, 12 StudentName, 13 StudentFavorite, 14 idStudent,
	 * 15 Congregation, 16 idSymposium, 17 SymposiumFavorite, 18 WatchtowerSubstituteFavorite,
	 * 19 SymposiumName, 20 SpecialEventTitle, 21-23 chairman, 24-26 reader, 27-29 closing prayer,
	 * 30 idTalk, 31 Title, 32 Number, 33 Song, 34-35 substitute, 36 Notes, 37 Invitations.
	 */
	private static String weekendSelect() {
		return "SELECT w._id, w.Year, w.Month, w.Day, w.YearWeek, w.MonthWeek, w.DayWeek, w.Confirmed, w.Prayer, "
				+ eventColumns("w") + ", IfNull(w.idCongregation, sp.idCongregation) AS idCongregation, sp.FullName AS StudentName, sp.Favorite AS StudentFavorite,"
				+ " w.idStudent, c.Name AS Congregation, w.idSymposium, sy.Favorite AS SymposiumFavorite,"
				+ " ws.Favorite AS WatchtowerSubstituteFavorite, sy.FullName AS SymposiumName, "
				+ String.format(EVENT_OF, "w", "Title") + " AS SpecialEventTitle,"
				+ " w.idChairman, ch.FullName AS ChairmanName, ch.Favorite AS ChairmanFavorite,"
				+ " w.idReader, rd.FullName AS ReaderName, rd.Favorite AS ReaderFavorite,"
				+ " w.idPrayerC, pr.FullName AS PrayerName_C, pr.Favorite AS PrayerFavorite_C,"
				+ " w.idTalk, t.Title, t.Number, w.Song, w.idWatchtowerSubstitute, ws.FullName AS WatchtowerSubstituteName,"
				+ " w.Notes, (SELECT COUNT(*) FROM publictalks_assignments i WHERE " + weekKey("i") + " = " + weekKey("w")
				+ ") AS Invitations FROM weekend w" + WEEKEND_PEOPLE;
	}

	/** Weekend rows of the period (generated rows for the other weeks with includeHidden). */
	private Cursor weekendRows(CalendarDate date, int option, boolean includeHidden, boolean headers) {
		int[] range = range(date, option);
		Rows rows = Rows.of(query(new Sql().add(weekendSelect() + " WHERE " + weekKey("w") + " BETWEEN " + N + " AND " + N
				+ " ORDER BY w.Year, w.Month, w.Day", monday(range[0]), range[1])));
		if (includeHidden) {
			fillWeeks(rows, range, 6, specialEvents());
		}
		return (headers ? withMonthHeaders(rows) : rows).toCursor();
	}

	/** Weekend meetings of the period; headers puts a row with _id 0 before each month. */
	public Cursor queryMeetings(CalendarDate date, int option, boolean includeHidden, boolean headers) {
		return weekendRows(date, option, includeHidden, headers);
	}

	/** Weekend meetings with the number of the week's invitations (column 37). */
	public Cursor queryInvitations(CalendarDate date, int option, boolean includeHidden) {
		return weekendRows(date, option, includeHidden, false);
	}

	public Cursor queryWeekRows(CalendarDate date, int option, boolean showAll, boolean groupBy) {
		return weekendRows(date, option, showAll, false);
	}

	/**
	 * The talks the congregation's speakers give elsewhere, in the weekend row layout (_id is the
	 * speaker, Congregation the host) plus 38 Coordinator, 39 Contact and 40 idInvitation.
	 */
	public Cursor queryInvitationRows(CalendarDate date, int option, boolean includeHidden, boolean headers) {
		int[] range = range(date, option);
		Rows rows = Rows.of(query(new Sql().add("SELECT i.idStudent AS _id, i.Year, i.Month, i.Day, i.YearWeek, i.MonthWeek,"
				+ " i.DayWeek, i.Confirmed, 0 AS Prayer, " + eventColumns("i") + ", i.idCongregation,"
				+ " sp.FullName AS StudentName, sp.Favorite AS StudentFavorite, i.idStudent, c.Name AS Congregation,"
				+ " NULL AS idSymposium, NULL AS SymposiumFavorite, NULL AS WatchtowerSubstituteFavorite, NULL AS SymposiumName,"
				+ " " + String.format(EVENT_OF, "i", "Title") + " AS SpecialEventTitle, NULL AS idChairman, NULL AS ChairmanName,"
				+ " NULL AS ChairmanFavorite, NULL AS idReader, NULL AS ReaderName, NULL AS ReaderFavorite, NULL AS idPrayerC,"
				+ " NULL AS PrayerName_C, NULL AS PrayerFavorite_C, i.idTalk, t.Title, t.Number, NULL AS Song,"
				+ " NULL AS idWatchtowerSubstitute, NULL AS WatchtowerSubstituteName, i.Notes, NULL AS Invitations,"
				+ " c.Coordinator, c.Contact, i._id AS idInvitation FROM publictalks_assignments i"
				+ " LEFT JOIN students sp ON sp._id = i.idStudent LEFT JOIN congregations c ON c._id = i.idCongregation"
				+ " LEFT JOIN publictalks t ON t._id = i.idTalk WHERE " + weekKey("i") + " BETWEEN " + N + " AND " + N
				+ " ORDER BY i.Year, i.Month, i.Day, sp.FullName", monday(range[0]), range[1])));
		if (includeHidden) {
			fillWeeks(rows, range, 6, specialEvents());
		}
		return (headers ? withMonthHeaders(rows) : rows).toCursor();
	}

	public Cursor loadWeekend(long id) {
		return queryById(weekendSelect() + " WHERE w._id = ?", id);
	}

	/** The weekend meeting of the week of the date given by speaker id. */
	public Cursor loadTalk(CalendarDate date, long id) {
		return query(new Sql().add(weekendSelect() + " WHERE " + weekKey("w") + " = " + N + " AND w.idStudent = " + N,
				monday(key(date)), id));
	}

	/** Whether the speaker gives a talk (here or elsewhere) in the week of the date. */
	public boolean hasAssignment(CalendarDate date, long id) {
		int week = monday(key(date));
		return countOf(new Sql().add("SELECT (SELECT COUNT(*) FROM weekend WHERE " + weekKey(null) + " = " + N
				+ " AND (idStudent = " + N + " OR idSymposium = " + N + ")) + (SELECT COUNT(*) FROM publictalks_assignments"
				+ " WHERE " + weekKey(null) + " = " + N + " AND idStudent = " + N + ")", week, id, id, week, id)) > 0;
	}

	public long insertWeekRow(ContentValues values) {
		return db.insert("weekend", null, withWeek(values));
	}

	public boolean updateWeekRow(long id, ContentValues values) {
		return update("weekend", id, withWeek(values));
	}

	public int updateWeekendMeetings(CalendarDate date, int option, ContentValues values) {
		return updateRange("weekend", date, option, values, null, null);
	}

	// ---------------------------------------------------------------- service weeks and congregation tasks

	/**
	 * The service weeks (attendants and congregation tasks), by position: 0 _id, 1 WeekType,
	 * 2 idSpecialEvent, 3 Meeting, 4 Flag, 5 Notes, 6 Year, 7 Month, 8 Day, 9-11 week,
	 * 12 AttendantListIds (assigned publishers), 13 Attendants (names of the week's assignees).
	 */
	private static String serviceSelect() {
		return "SELECT s._id, " + String.format(EVENT_OF, "s", "WeekType") + " AS WeekType, "
				+ String.format(EVENT_OF, "s", "_id") + " AS idSpecialEvent, s.Meeting, s.Flag, s.Notes, s.Year, s.Month,"
				+ " s.Day, s.YearWeek, s.MonthWeek, s.DayWeek,"
				+ " (SELECT GROUP_CONCAT(t.idAssigned) FROM tasks_assignments t WHERE t.idService = s._id"
				+ " AND t.ServiceGroups = 0 AND t.idAssigned > 0) AS AttendantListIds,"
				+ " (SELECT GROUP_CONCAT(CASE WHEN t.ServiceGroups = 1 THEN g.Name ELSE p.FullName END, ', ')"
				+ " FROM tasks_assignments t LEFT JOIN groups g ON g._id = t.idAssigned LEFT JOIN students p ON p._id = t.idAssigned"
				+ " WHERE t.idService = s._id AND t.idAssigned > 0) AS Attendants FROM services s";
	}

	/** Service weeks of the period; with showAll the weeks without a stored row come generated. */
	public Cursor queryWeeks(int filterId, CalendarDate date, int option, boolean showAll, boolean groupBy) {
		int[] range = range(date, option);
		Rows rows = Rows.of(query(new Sql().add(serviceSelect() + " WHERE " + weekKey("s") + " BETWEEN " + N + " AND " + N
				+ " ORDER BY s.Year, s.Month, s.Day", monday(range[0]), range[1])));
		if (showAll) {
			fillWeeks(rows, range, 0, specialEvents());
		}
		return rows.toCursor();
	}

	public Cursor loadServiceWeek(long id) {
		return queryById(serviceSelect() + " WHERE s._id = ?", id);
	}

	public Cursor loadService(CalendarDate date) {
		return query(new Sql().add(serviceSelect() + " WHERE " + weekKey("s") + " = " + N, monday(key(date))));
	}

	public ContentValues buildServiceWeek(CalendarDate date, int flag, String notes) {
		ContentValues values = new ContentValues();
		putDate(values, date);
		values.put("Flag", flag);
		values.put("Notes", notes);
		return values;
	}

	public long insertServiceWeek(ContentValues values) {
		return db.insert("services", null, withWeek(values));
	}

	/** Adds a task place to a service week; assignee 0 leaves it open. */
	public long insertTaskAssignment(long weekId, long taskId, boolean serviceGroups, long assigneeId) {
		ContentValues values = new ContentValues();
		values.put("idService", weekId);
		values.put("idTask", taskId);
		values.put("ServiceGroups", serviceGroups ? 1 : 0);
		if (assigneeId > 0) {
			values.put("idAssigned", assigneeId);
		} else {
			values.putNull("idAssigned");
		}
		return db.insert("tasks_assignments", null, values);
	}

	/** The filled places of the task in the service week. */
	public int countTaskAssignments(long weekId, long taskId) {
		return (int) countOf(new Sql().add("SELECT COUNT(*) FROM tasks_assignments WHERE idService = " + N
				+ " AND idTask = " + N + " AND idAssigned > 0", weekId, taskId));
	}

	/** Fills an open place of the task in the week with the assignee, or adds a place. */
	public long addTaskAssignment(long weekId, long taskId, boolean serviceGroups, long assigneeId) {
		Cursor cursor = query(new Sql().add("SELECT _id FROM tasks_assignments WHERE idService = " + N + " AND idTask = " + N
				+ " AND (idAssigned IS NULL OR idAssigned <= 0) ORDER BY _id LIMIT 1", weekId, taskId));
		long openId;
		try {
			openId = cursor.moveToFirst() ? cursor.getLong(0) : -1L;
		} finally {
			cursor.close();
		}
		if (openId < 0) {
			return insertTaskAssignment(weekId, taskId, serviceGroups, assigneeId);
		}
		ContentValues values = new ContentValues();
		values.put("idAssigned", assigneeId);
		values.put("ServiceGroups", serviceGroups ? 1 : 0);
		update("tasks_assignments", openId, values);
		return openId;
	}

	/**
	 * Who can take the task in the week of the date: service groups for a task done by groups,
	 * otherwise the active publishers; those not yet holding it that week, the longest without it
	 * first. search narrows by name; sortOrder, when given, replaces that order.
	 */
	public Cursor queryTaskCandidates(long idTask, CalendarDate date, String sortOrder, String search) {
		long groups = countOf(new Sql().add("SELECT IfNull(MAX(ServiceGroups), 0) FROM tasks_assignments WHERE idTask = "
				+ N, idTask));
		int week = monday(key(date));
		String table = groups > 0 ? "groups" : "students";
		String name = groups > 0 ? "Name" : "FullName";
		Sql sql = new Sql().add("SELECT * FROM (SELECT c._id, c." + name + " AS FullName,"
				+ " (SELECT MAX(" + weekKey("s") + ") FROM tasks_assignments t JOIN services s ON s._id = t.idService"
				+ " WHERE t.idTask = " + N + " AND t.ServiceGroups = " + N + " AND t.idAssigned = c._id) AS TimeLast"
				+ " FROM " + table + " c WHERE c._id NOT IN (SELECT t.idAssigned FROM tasks_assignments t"
				+ " JOIN services s ON s._id = t.idService WHERE t.idTask = " + N + " AND t.idAssigned > 0 AND "
				+ weekKey("s") + " = " + N + ")", idTask, groups > 0 ? 1 : 0, idTask, week);
		if (groups == 0) {
			sql.add(" AND c.Disabled = 0 AND c.idCongregation IS NULL AND c.Status > 0");
		}
		search(sql, "c." + name, search);
		sql.add(") AS " + table + orderBy(sortOrder, "TimeLast IS NOT NULL, TimeLast, FullName"));
		return query(sql);
	}

	public int updateCongregationTasks(CalendarDate date, int option, long taskId, ContentValues values) {
		int[] range = range(date, option);
		return db.update("tasks_assignments", values, "idTask = " + N + " AND idService IN (SELECT _id FROM services WHERE "
				+ weekKey(null) + " BETWEEN " + N + " AND " + N + ")",
				new String[] {String.valueOf(taskId), String.valueOf(monday(range[0])), String.valueOf(range[1])});
	}

	public Cursor loadSpecialEvent(int id) {
		return queryById("SELECT * FROM specialevents WHERE _id = ?", id);
	}

	public boolean deleteSpecialEvent(long id) {
		return delete("specialevents", id);
	}

	// ---------------------------------------------------------------- field service arrangements

	/** The kind of a location or meeting: 1 meetings for field service, 2 public witnessing. */
	private String kindLabels(Sql sql, String column) {
		sql.args.add(context.getString(R.string.schedule_public_witnessing));
		sql.args.add(context.getString(R.string.title_field_service));
		return "CASE " + column + " WHEN 2 THEN ? ELSE ? END";
	}

	/**
	 * The arrangement row, by position: 0 _id, 1 idLocation, 2 LocationName, 3 idGroup (kind),
	 * 4 GroupDesc, 5 Disabled, 6 DayOfWeek, 7 WeekOrder, 8 HourStart, 9 HourEnd, 10 shifts,
	 * 11 publishers, 12-16 Rewinder/Transition/Audio/Video/Sound, 17-19 Day/Month/YearStart,
	 * 20-22 Day/Month/YearEnd, 23 GroupListIds, 24 ConductorListIds, 25 GroupListNames, 26 Address,
	 * 27 ConductorListNames, 28 Notes.
	 */
	private String scheduleSelect(Sql sql) {
		return "SELECT sc._id, sc.idLocation, l.Name AS LocationName, sc.idGroup, " + kindLabels(sql, "sc.idGroup")
				+ " AS GroupDesc, l.Disabled, sc.DayOfWeek, sc.WeekOrder, sc.HourStart, sc.HourEnd, sc.shifts, sc.publishers,"
				+ " sc.Rewinder, sc.Transition, sc.Audio, sc.Video, sc.Sound, sc.DayStart, sc.MonthStart, sc.YearStart,"
				+ " sc.DayEnd, sc.MonthEnd, sc.YearEnd,"
				+ " (SELECT GROUP_CONCAT(idGroup) FROM arrangement_groups WHERE idArrangement = sc._id) AS GroupListIds,"
				+ " (SELECT GROUP_CONCAT(idStudent) FROM arrangement_conductors WHERE idArrangement = sc._id) AS ConductorListIds,"
				+ " (SELECT GROUP_CONCAT(g.Name, ', ') FROM arrangement_groups x JOIN groups g ON g._id = x.idGroup"
				+ " WHERE x.idArrangement = sc._id) AS GroupListNames, l.Address,"
				+ " (SELECT GROUP_CONCAT(p.FullName, ', ') FROM arrangement_conductors x JOIN students p ON p._id = x.idStudent"
				+ " WHERE x.idArrangement = sc._id) AS ConductorListNames, sc.Notes"
				+ " FROM arrangements sc LEFT JOIN locations l ON l._id = sc.idLocation";
	}

	/**
	 * The recurring field service arrangements of a kind (idGroup 1 or 2, -2 all) matching the
	 * search, in sortOrder (by day and hour when none); groupBy puts a header row before each kind.
	 * export leaves out the arrangements whose last day has passed.
	 */
	public Cursor getSchedule(String sortOrder, String search, long idGroup, int sortId, boolean groupBy, boolean export) {
		Sql sql = new Sql();
		sql.text.append("SELECT * FROM (").append(scheduleSelect(sql)).append(" WHERE 1 = 1");
		if (idGroup > 0) {
			sql.add(" AND sc.idGroup = " + N, idGroup);
		}
		if (!isEmpty(search)) {
			String like = "%" + search.trim() + "%";
			sql.add(" AND (l.Name LIKE ? OR sc.Notes LIKE ?)", like, like);
		}
		if (export) {
			sql.add(" AND (sc.YearEnd IS NULL OR sc.YearEnd = 0 OR sc.YearEnd*10000+sc.MonthEnd*100+sc.DayEnd >= " + N + ")",
					key(RecordFactory.today()));
		}
		String order = isEmpty(sortOrder) ? "DayOfWeek, HourStart, LocationName" : sortOrder;
		sql.add(") AS arrangements ORDER BY " + (groupBy ? "idGroup, " : "") + order);
		Cursor cursor = query(sql);
		return groupBy ? withGroupHeaders(cursor, "GroupDesc", "idGroup") : cursor;
	}

	/** The arrangements of every kind matching the search. */
	public Cursor searchSchedule(String sortOrder, String search, int sortId, boolean export) {
		return getSchedule(sortOrder, search, -2L, sortId, false, export);
	}

	public Cursor loadArrangement(long id) {
		Sql sql = new Sql();
		sql.text.append(scheduleSelect(sql)).append(" WHERE sc._id = ?");
		sql.args.add(String.valueOf(id));
		return query(sql);
	}

	/** Stores the groups and conductors (comma-separated ids) of the arrangement in place of the former ones. */
	public void saveArrangementLinks(long id, String groupIds, String conductorIds) {
		db.beginTransaction();
		try {
			String[] args = {String.valueOf(id)};
			db.delete("arrangement_groups", "idArrangement = ?", args);
			db.delete("arrangement_conductors", "idArrangement = ?", args);
			insertLinks("arrangement_groups", "idGroup", id, groupIds);
			insertLinks("arrangement_conductors", "idStudent", id, conductorIds);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void insertLinks(String table, String column, long id, String ids) {
		for (long linked : AppUtils.toLongArray(ids)) {
			ContentValues values = new ContentValues();
			values.put("idArrangement", id);
			values.put(column, linked);
			db.insert(table, null, values);
		}
	}

	/**
	 * One row per distinct time (DayOfWeek, HourStart, HourEnd) of the public witnessing
	 * arrangements whose location matches the search. label names the sheet the times head.
	 */
	public Cursor getScheduleTimes(String search, String label) {
		Sql sql = new Sql().add("SELECT DISTINCT sc.DayOfWeek, sc.HourStart, sc.HourEnd FROM arrangements sc"
				+ " LEFT JOIN locations l ON l._id = sc.idLocation WHERE sc.idGroup = 2");
		search(sql, "l.Name", search);
		sql.add(" ORDER BY sc.DayOfWeek, sc.HourStart, sc.HourEnd");
		return query(sql);
	}

	/** The publishers (column 0) whose own schedule covers the time on that day of the week. */
	public Cursor getShiftPublisherIds(int dayOfWeek, String hourStart, String hourEnd) {
		return query(new Sql().add("SELECT DISTINCT idPublisher FROM publisherschedules WHERE DayOfWeek = " + N
				+ " AND HourStart <= ? AND HourEnd >= ?", dayOfWeek, hourStart, hourEnd));
	}

	// ---------------------------------------------------------------- dated field service meetings

	private static final String[] MEETING_COLUMNS = {"_id", "idLocation", "LocationName", "idGroup", "idArrangement",
		"WeekType", "Year", "Month", "Day", "HourStart", "HourEnd", "shifts", "publishers", "idConductor", "ConductorName",
		"ConductorFavorite", "Notes", "idSpecialEvent", "GroupListNames", "GroupListIds", "PublisherListIds", "DayOfWeek",
		"PublisherListNames", "ShiftTimes", "YearWeek", "MonthWeek", "DayWeek"};

	/** -16 meetings for field service, -17 public witnessing, anything else both. */
	private static int kindOf(int state) {
		return state == -16 ? 1 : state == -17 ? 2 : 0;
	}

	/**
	 * The field service meetings of the days from..to, by position: 0 _id, 1 idLocation,
	 * 2 LocationName, 3 idGroup (kind), 4 idArrangement, 5 WeekType, 6 Year, 7 Month, 8 Day,
	 * 9 HourStart, 10 HourEnd, 11 shifts, 12 publishers, 13 idConductor, 14 ConductorName,
	 * 15 ConductorFavorite, 16 Notes, 17 idSpecialEvent, 18 GroupListNames, 19 GroupListIds,
	 * 20 PublisherListIds, 21 DayOfWeek, 22 PublisherListNames (a line of "; "-joined names per
	 * shift), 23 ShiftTimes (a "start-end" line per shift), 24-26 week. With showAll the meetings
	 * the arrangements give for days without a stored meeting come generated (negative _id); with
	 * headers the special event weeks come as rows (_id -idSpecialEvent, WeekType set) and each day
	 * (each location with groupBy) starts with a header row.
	 */
	private Cursor fieldService(int state, int[] range, boolean showAll, boolean groupBy, boolean headers) {
		int kind = kindOf(state);
		Rows rows = new Rows(MEETING_COLUMNS);
		// Arrangements by location, day of the week and start, to name the groups of a meeting.
		Sql schedules = new Sql();
		schedules.text.append(scheduleSelect(schedules));
		Rows arrangements = Rows.of(query(schedules));
		Map<String, Object[]> byTime = new HashMap<>();
		for (Object[] arrangement : arrangements.data) {
			byTime.put(arrangements.getLong(arrangement, "idLocation") + "|" + arrangements.getLong(arrangement, "DayOfWeek")
					+ "|" + arrangements.getString(arrangement, "HourStart"), arrangement);
		}
		Sql sql = new Sql().add("SELECT m._id, m.idLocation, l.Name AS LocationName, m.idGroup, m.Year, m.Month, m.Day,"
				+ " m.HourStart, m.HourEnd, m.shifts, m.publishers, m.idConductor, p.FullName AS ConductorName,"
				+ " p.Favorite AS ConductorFavorite, m.Notes FROM fieldservice m LEFT JOIN locations l ON l._id = m.idLocation"
				+ " LEFT JOIN students p ON p._id = m.idConductor WHERE " + dateKey("m") + " BETWEEN " + N + " AND " + N,
				range[0], range[1]);
		if (kind > 0) {
			sql.add(" AND m.idGroup = " + N, kind);
		}
		Rows stored = Rows.of(query(sql));
		Map<String, Boolean> held = new HashMap<>();
		for (Object[] meeting : stored.data) {
			int day = (int) (stored.getLong(meeting, "Year") * 10000 + stored.getLong(meeting, "Month") * 100
					+ stored.getLong(meeting, "Day"));
			Object[] row = rows.add();
			for (String column : stored.columns) {
				row[rows.index(column)] = meeting[stored.index(column)];
			}
			row[rows.index("DayOfWeek")] = (long) dayOfWeek(day);
			putDate(row, rows, monday(day), "Week");
			String time = stored.getLong(meeting, "idLocation") + "|" + dayOfWeek(day) + "|"
					+ stored.getString(meeting, "HourStart");
			Object[] arrangement = byTime.get(time);
			if (arrangement != null) {
				row[rows.index("idArrangement")] = arrangement[0];
				row[rows.index("GroupListNames")] = arrangements.getString(arrangement, "GroupListNames");
				row[rows.index("GroupListIds")] = arrangements.getString(arrangement, "GroupListIds");
			}
			held.put(time + "|" + day, true);
			fillShifts(rows, row, stored.getLong(meeting, "_id"));
		}
		Map<Integer, Object[]> events = specialEvents();
		if (showAll && range[0] > 0) {
			int last = range[1] == NO_END ? addDays(range[0], 365) : range[1];
			long id = -1;
			for (int day = range[0]; day <= last; day = addDays(day, 1)) {
				Object[] event = events.get(monday(day));
				if (event != null && isSkippedWeekType((int) number(event[1]))) {
					continue;
				}
				for (Object[] arrangement : arrangements.data) {
					if (!holds(arrangements, arrangement, day, kind)) {
						continue;
					}
					String time = arrangements.getLong(arrangement, "idLocation") + "|" + dayOfWeek(day) + "|"
							+ arrangements.getString(arrangement, "HourStart");
					if (held.containsKey(time + "|" + day)) {
						continue;
					}
					Object[] row = rows.add();
					row[rows.index("_id")] = id--;
					for (String column : new String[] {"idLocation", "LocationName", "idGroup", "HourStart", "HourEnd",
							"shifts", "publishers", "Notes", "GroupListNames", "GroupListIds", "DayOfWeek"}) {
						row[rows.index(column)] = arrangement[arrangements.index(column)];
					}
					row[rows.index("idArrangement")] = arrangement[0];
					putDate(row, rows, day, "");
					putDate(row, rows, monday(day), "Week");
					row[rows.index("ShiftTimes")] = arrangements.getString(arrangement, "HourStart") + "-"
							+ arrangements.getString(arrangement, "HourEnd");
				}
			}
		}
		if (headers) {
			for (Map.Entry<Integer, Object[]> event : events.entrySet()) {
				if (event.getKey() >= monday(range[0]) && event.getKey() <= range[1]) {
					Object[] row = rows.add();
					row[rows.index("_id")] = -number(event.getValue()[0]);
					row[rows.index("idSpecialEvent")] = event.getValue()[0];
					row[rows.index("WeekType")] = event.getValue()[1];
					row[rows.index("LocationName")] = event.getValue()[2];
					putDate(row, rows, event.getKey(), "");
					putDate(row, rows, event.getKey(), "Week");
				}
			}
		}
		sortMeetings(rows, groupBy);
		return (headers ? withMeetingHeaders(rows, groupBy) : rows).toCursor();
	}

	/** Whether the arrangement gives a meeting of the kind on the day. */
	private static boolean holds(Rows arrangements, Object[] arrangement, int day, int kind) {
		if (kind > 0 && arrangements.getLong(arrangement, "idGroup") != kind) {
			return false;
		}
		if (arrangements.getLong(arrangement, "Disabled") == 1 || arrangements.getLong(arrangement, "DayOfWeek") != dayOfWeek(day)) {
			return false;
		}
		long order = arrangements.getLong(arrangement, "WeekOrder");
		if (order > 0 && ((day % 100) - 1) / 7 + 1 != order) {
			return false;
		}
		long start = arrangements.getLong(arrangement, "YearStart") * 10000 + arrangements.getLong(arrangement, "MonthStart") * 100
				+ arrangements.getLong(arrangement, "DayStart");
		long end = arrangements.getLong(arrangement, "YearEnd") * 10000 + arrangements.getLong(arrangement, "MonthEnd") * 100
				+ arrangements.getLong(arrangement, "DayEnd");
		return (start == 0 || day >= start) && (end == 0 || day <= end);
	}

	/** Columns 20, 22 and 23 from the meeting's shifts. */
	private void fillShifts(Rows rows, Object[] row, long meetingId) {
		Cursor cursor = loadAssignmentShifts(meetingId);
		StringBuilder ids = new StringBuilder(), names = new StringBuilder(), times = new StringBuilder();
		try {
			while (cursor.moveToNext()) {
				String shiftIds = cursor.getString(cursor.getColumnIndexOrThrow("PublisherListIds"));
				if (!isEmpty(shiftIds)) {
					ids.append(ids.length() == 0 ? "" : ",").append(shiftIds);
				}
				String shiftNames = cursor.getString(cursor.getColumnIndexOrThrow("PublisherListNames"));
				names.append(names.length() == 0 && times.length() == 0 ? "" : "\n").append(shiftNames == null ? "" : shiftNames);
				times.append(times.length() == 0 ? "" : "\n").append(cursor.getString(cursor.getColumnIndexOrThrow("HourStart")))
						.append('-').append(cursor.getString(cursor.getColumnIndexOrThrow("HourEnd")));
			}
		} finally {
			cursor.close();
		}
		row[rows.index("PublisherListIds")] = ids.toString();
		row[rows.index("PublisherListNames")] = names.length() == 0 ? null : names.toString();
		row[rows.index("ShiftTimes")] = times.length() == 0
				? rows.getString(row, "HourStart") + "-" + rows.getString(row, "HourEnd") : times.toString();
		if (times.length() > 0) {
			// split already: no count to split by, the shifts are the saved ones
			row[rows.index("shifts")] = 0L;
		}
	}

	private static void sortMeetings(final Rows rows, final boolean byLocation) {
		final int location = rows.index("LocationName"), hour = rows.index("HourStart");
		final int year = rows.index("Year"), month = rows.index("Month"), day = rows.index("Day");
		Collections.sort(rows.data, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				int result = 0;
				if (byLocation) {
					result = text(a[location]).compareToIgnoreCase(text(b[location]));
				}
				if (result == 0) {
					result = Long.compare(number(a[year]) * 10000 + number(a[month]) * 100 + number(a[day]),
							number(b[year]) * 10000 + number(b[month]) * 100 + number(b[day]));
				}
				return result != 0 ? result : text(a[hour]).compareTo(text(b[hour]));
			}
		});
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A header row (_id 0) before each day, or before each location with byLocation. */
	private static Rows withMeetingHeaders(Rows rows, boolean byLocation) {
		Rows result = new Rows(rows.columns);
		String current = null;
		for (Object[] row : rows.data) {
			String group = byLocation ? text(row[rows.index("LocationName")])
					: rows.getLong(row, "Year") + "-" + rows.getLong(row, "Month") + "-" + rows.getLong(row, "Day");
			if (!group.equals(current)) {
				Object[] header = result.add();
				header[rows.index("_id")] = 0L;
				for (String column : byLocation ? new String[] {"LocationName", "idLocation"}
						: new String[] {"Year", "Month", "Day", "YearWeek", "MonthWeek", "DayWeek", "DayOfWeek"}) {
					header[rows.index(column)] = row[rows.index(column)];
				}
				current = group;
			}
			result.data.add(row);
		}
		return result;
	}

	/** Field service meetings of the period for the drawer filter (-15 all, -16 meetings, -17 public witnessing). */
	public Cursor queryFieldServiceMeetings(ScheduleParams.AssignmentState state, CalendarDate date, int option, boolean showAll,
			boolean groupBy, boolean headers, boolean b2, boolean b3) {
		return fieldService(state.getId(), range(date, option), showAll, groupBy, headers);
	}

	/** The same for the days of query. */
	public Cursor queryMeetingRange(int state, RecordFactory.MeetingQuery query, boolean showAll, boolean groupBy,
			boolean headers, boolean b2, boolean b3) {
		return fieldService(state, range(query), showAll, groupBy, headers);
	}

	/** The same for the ready-to-import report: stored and generated meetings, no header rows. */
	public Cursor queryReport(int state, CalendarDate date, int option, boolean showAll, boolean groupBy, boolean headers,
			boolean b2, boolean b3) {
		return fieldService(state, range(date, option), showAll, false, false);
	}

	/**
	 * The publishers of the public witnessing shifts of the period: one row per shift place with
	 * _id (the meeting), LocationName, Year, Month, Day, HourStartPW, HourEndPW, PublisherName and
	 * Notes (right after PublisherName). showAll keeps the shifts still without a publisher.
	 */
	public Cursor queryShiftPublishers(RecordFactory.MeetingQuery query, boolean showAll) {
		int[] range = range(query);
		Sql sql = new Sql().add("SELECT m._id, l.Name AS LocationName, m.Year, m.Month, m.Day, s.HourStart AS HourStartPW,"
				+ " s.HourEnd AS HourEndPW, p.FullName AS PublisherName, m.Notes FROM fieldservice_shifts s"
				+ " JOIN fieldservice m ON m._id = s.idMeeting LEFT JOIN locations l ON l._id = m.idLocation"
				+ " LEFT JOIN students p ON p._id = s.idPublisher WHERE m.idGroup = 2 AND " + dateKey("m") + " BETWEEN "
				+ N + " AND " + N, range[0], range[1]);
		if (!showAll) {
			sql.add(" AND s.idPublisher IS NOT NULL");
		}
		sql.add(" ORDER BY m.Year, m.Month, m.Day, l.Name, m._id, s.HourStart, p.FullName");
		return query(sql);
	}

	public Cursor loadMeeting(long id) {
		Rows rows = new Rows(MEETING_COLUMNS);
		Rows stored = Rows.of(queryById("SELECT m._id, m.idLocation, l.Name AS LocationName, m.idGroup, m.Year, m.Month,"
				+ " m.Day, m.YearWeek, m.MonthWeek, m.DayWeek, m.HourStart, m.HourEnd, m.shifts, m.publishers, m.idConductor,"
				+ " p.FullName AS ConductorName, p.Favorite AS ConductorFavorite, m.Notes FROM fieldservice m"
				+ " LEFT JOIN locations l ON l._id = m.idLocation LEFT JOIN students p ON p._id = m.idConductor"
				+ " WHERE m._id = ?", id));
		for (Object[] meeting : stored.data) {
			Object[] row = rows.add();
			for (String column : stored.columns) {
				row[rows.index(column)] = meeting[stored.index(column)];
			}
			fillShifts(rows, row, id);
		}
		return rows.toCursor();
	}

	public ContentValues buildAssignmentRow(int idLocation, int idGroup, CalendarDate date, String hourStart, String hourEnd,
			int publishers, long idConductor, String notes) {
		ContentValues values = new ContentValues();
		values.put("idLocation", idLocation);
		values.put("idGroup", idGroup);
		putDate(values, date);
		values.put("HourStart", hourStart);
		values.put("HourEnd", hourEnd);
		values.put("publishers", publishers);
		if (idConductor > 0) {
			values.put("idConductor", idConductor);
		} else {
			values.putNull("idConductor");
		}
		values.put("Notes", notes);
		return values;
	}

	/** Stores a field service meeting; -1 when it fails. */
	public long insertAssignment(ContentValues values) {
		return db.insert("fieldservice", null, withWeek(values));
	}

	public boolean updateAssignmentValues(long id, ContentValues values) {
		return update("fieldservice", id, withWeek(values));
	}

	public int updateFieldServiceMeetings(CalendarDate date, int option, ContentValues values) {
		int[] range = range(date, option);
		return db.update("fieldservice", values, dateKey(null) + " BETWEEN " + N + " AND " + N,
				new String[] {String.valueOf(range[0]), String.valueOf(range[1])});
	}

	/** Updates the shift places of the meetings of the period. */
	public int updatePublisherAssignments(CalendarDate date, int option, ContentValues values) {
		int[] range = range(date, option);
		return db.update("fieldservice_shifts", values, "idMeeting IN (SELECT _id FROM fieldservice WHERE " + dateKey(null)
				+ " BETWEEN " + N + " AND " + N + ")", new String[] {String.valueOf(range[0]), String.valueOf(range[1])});
	}

	/**
	 * The shifts of a meeting, one row per shift by start: HourStart, HourEnd, PublisherListIds
	 * (comma-joined) and PublisherListNames ("; "-joined).
	 */
	public Cursor loadAssignmentShifts(long meetingId) {
		return queryById("SELECT s.HourStart, s.HourEnd, GROUP_CONCAT(s.idPublisher) AS PublisherListIds,"
				+ " GROUP_CONCAT(p.FullName, '; ') AS PublisherListNames FROM fieldservice_shifts s"
				+ " LEFT JOIN students p ON p._id = s.idPublisher WHERE s.idMeeting = ?"
				+ " GROUP BY s.HourStart, s.HourEnd ORDER BY s.HourStart", meetingId);
	}

	/**
	 * Stores the shifts (ServiceAssignmentDetailSave.AssignmentDetail) of a meeting, one row per
	 * publisher of each shift (one empty row for a shift without publishers); replace first drops
	 * the shifts stored before.
	 */
	public boolean saveAssignmentShifts(long meetingId, List shifts, boolean replace) {
		db.beginTransaction();
		try {
			if (replace) {
				db.delete("fieldservice_shifts", "idMeeting = ?", new String[] {String.valueOf(meetingId)});
			}
			for (Object item : shifts) {
				ServiceAssignmentDetailSave.AssignmentDetail shift = (ServiceAssignmentDetailSave.AssignmentDetail) item;
				String ids = shift.selection == null ? null : shift.selection.ids;
				List<Long> publishers = new ArrayList<>();
				if (ids != null) {
					for (String part : ids.split(",")) {
						if (part.trim().length() > 0) {
							publishers.add(Long.parseLong(part.trim()));
						}
					}
				}
				if (publishers.isEmpty()) {
					publishers.add(null);
				}
				for (Long publisher : publishers) {
					ContentValues values = new ContentValues();
					values.put("idMeeting", meetingId);
					values.put("HourStart", shift.hourStart);
					values.put("HourEnd", shift.hourEnd);
					values.put("idPublisher", publisher);
					db.insert("fieldservice_shifts", null, values);
				}
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	// ---------------------------------------------------------------- locations

	public ContentValues getLocationValues(String name, long groupId, EditTextPlace place, int disabled, String notes) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("idGroup", groupId);
		values.put("Disabled", disabled);
		values.put("Notes", notes);
		place.putValues(values);
		return values;
	}

	public long insertLocation(ContentValues values) {
		return db.insert("locations", null, values);
	}

	public boolean updateLocation(long id, ContentValues values) {
		return update("locations", id, values);
	}

	/** Stores the publishers of the holder as the location's publishers, in place of the former ones. */
	public boolean saveLocationPublishers(long id, LocationDetailSave.PublisherHolder holder) {
		db.beginTransaction();
		try {
			db.delete("location_publishers", "idLocation = ?", new String[] {String.valueOf(id)});
			String ids = holder == null || holder.publisher == null ? null : holder.publisher.ids;
			if (ids != null) {
				for (String part : ids.split(",")) {
					if (part.trim().length() > 0) {
						ContentValues values = new ContentValues();
						values.put("idLocation", id);
						values.put("idPublisher", Long.parseLong(part.trim()));
						db.insert("location_publishers", null, values);
					}
				}
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/** _id and Name of the location's publishers. */
	public Cursor getLocationPublishers(long id) {
		return queryById("SELECT p._id, p.FullName AS Name FROM location_publishers x JOIN students p ON p._id = x.idPublisher"
				+ " WHERE x.idLocation = ? ORDER BY p.FullName", id);
	}

	/** The location with its publishers as PublisherListIds, PublisherListIdsPrev and PublisherListNames. */
	public Cursor loadLocation(long id) {
		String publishers = "(SELECT p._id, p.FullName FROM location_publishers x JOIN students p ON p._id = x.idPublisher"
				+ " WHERE x.idLocation = l._id ORDER BY p.FullName)";
		return queryById("SELECT l.*, (SELECT GROUP_CONCAT(_id) FROM " + publishers + ") AS PublisherListIds,"
				+ " (SELECT GROUP_CONCAT(_id) FROM " + publishers + ") AS PublisherListIdsPrev,"
				+ " (SELECT GROUP_CONCAT(FullName, '; ') FROM " + publishers + ") AS PublisherListNames"
				+ " FROM locations l WHERE l._id = ?", id);
	}

	/** Deletes the location with its publisher links and arrangements. */
	public boolean deleteLocation(long id) {
		String[] args = {String.valueOf(id)};
		db.beginTransaction();
		try {
			db.delete("location_publishers", "idLocation = ?", args);
			db.delete("arrangement_groups", "idArrangement IN (SELECT _id FROM arrangements WHERE idLocation = ?)", args);
			db.delete("arrangement_conductors", "idArrangement IN (SELECT _id FROM arrangements WHERE idLocation = ?)", args);
			db.delete("arrangements", "idLocation = ?", args);
			boolean deleted = delete("locations", id);
			db.setTransactionSuccessful();
			return deleted;
		} finally {
			db.endTransaction();
		}
	}

	// ---------------------------------------------------------------- public talks

	public Cursor loadPublicTalk(long id) {
		return queryById("SELECT t.*, s.Name AS Subject FROM publictalks t LEFT JOIN publictalks_subjects s"
				+ " ON s._id = t.idGroup WHERE t._id = ?", id);
	}

	public boolean deleteTalk(long id) {
		ContentValues values = new ContentValues();
		values.putNull("idTalk");
		String[] args = {String.valueOf(id)};
		db.update("weekend", values, "idTalk = ?", args);
		db.update("publictalks_assignments", values, "idTalk = ?", args);
		return delete("publictalks", id);
	}

	/** Takes the talk out of its subject. */
	public boolean unassignTalk(long id) {
		ContentValues values = new ContentValues();
		values.putNull("idGroup");
		return update("publictalks", id, values);
	}

	/**
	 * Number, Title and the Year/Month/Day of each time a talk was given in the service years
	 * fromYear..toYear (September of the year before to August), grouped and ordered by number.
	 * withUndated also lists the talks never given then, with an empty date.
	 */
	public Cursor queryTalkRows(int fromYear, int toYear, boolean withUndated) {
		int from = key(fromYear - 1, 9, 1), to = key(toYear, 8, 31);
		String given = "SELECT w.idTalk, w.Year, w.Month, w.Day FROM weekend w WHERE w.idTalk IS NOT NULL AND "
				+ dateKey("w") + " BETWEEN " + N + " AND " + N;
		Sql sql = new Sql();
		if (withUndated) {
			sql.add("SELECT t._id, t.Number, t.Title, g.Year, g.Month, g.Day FROM publictalks t LEFT JOIN (" + given
					+ ") g ON g.idTalk = t._id ORDER BY t.Number, g.Year, g.Month, g.Day", from, to);
		} else {
			sql.add("SELECT t._id, t.Number, t.Title, g.Year, g.Month, g.Day FROM publictalks t JOIN (" + given
					+ ") g ON g.idTalk = t._id ORDER BY t.Number, g.Year, g.Month, g.Day", from, to);
		}
		return query(sql);
	}

	/**
	 * The rows of a named table (publictalks_subjects, groups, congregations) as filters, by name;
	 * withNone first adds the filter for rows without one (id 0), and the list ends with "all" (-2).
	 */
	public List<AppUtils.GroupFilter> queryTable(String table, boolean withNone) {
		String[] named = {"publictalks_subjects", "groups", "congregations"};
		List<AppUtils.GroupFilter> filters = new ArrayList<>();
		for (String candidate : named) {
			if (candidate.equals(table)) {
				if (withNone) {
					filters.add(new AppUtils.GroupFilter(0L, ""));
				}
				Cursor cursor = db.rawQuery("SELECT _id, Name FROM " + candidate + " ORDER BY Name", null);
				try {
					while (cursor.moveToNext()) {
						filters.add(new AppUtils.GroupFilter(cursor.getLong(0), cursor.getString(1)));
					}
				} finally {
					cursor.close();
				}
				filters.add(new AppUtils.GroupFilter(-2L, context.getString(R.string.dataGroup_all)));
				return filters;
			}
		}
		throw new IllegalArgumentException(table);
	}

	/** Each list table of queryTable with the table, link column and name of its members. */
	private static final String[][] LIST_MEMBERS = {
		{"publictalks_subjects", "publictalks", "idGroup", "Number || ' ' || IfNull(Title, '')"},
		{"groups", "students", "idGroup", "FullName"},
		{"congregations", "students", "idCongregation", "FullName"}};

	private static String[] listMembers(String table) {
		for (String[] list : LIST_MEMBERS) {
			if (list[0].equals(table)) {
				return list;
			}
		}
		throw new IllegalArgumentException(table);
	}

	/** The rows of a list table (see queryTable) by name, with the names of their members in "Members". */
	public Cursor queryListRows(String table) {
		String[] list = listMembers(table);
		return db.rawQuery("SELECT l._id, l.Name, (SELECT GROUP_CONCAT(" + list[3] + ", ', ') FROM " + list[1] + " WHERE "
				+ list[2] + " = l._id) AS Members FROM " + list[0] + " l ORDER BY l.Name", null);
	}

	/** Deletes a row of a list table; its members stay, linked to none. */
	public boolean deleteListRow(String table, long id) {
		String[] list = listMembers(table);
		ContentValues values = new ContentValues();
		values.putNull(list[2]);
		db.update(list[1], values, list[2] + " = ?", new String[] {String.valueOf(id)});
		return delete(list[0], id);
	}

	// ---------------------------------------------------------------- rows of the forms and lists

	/** The tables the forms write and the lists read, by the name they use. */
	private static final String[] TABLES = {"absences", "assignments", "midweek", "weekend", "fieldservice", "students",
		"publictalks", "publictalks_subjects", "publictalks_assignments", "specialevents", "arrangements",
		"publisherschedules", "locations", "groups", "congregations", "services"};

	private static String table(String name) {
		if ("speakers".equals(name)) {
			return "students";
		}
		for (String table : TABLES) {
			if (table.equals(name)) {
				return table;
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static final String SPEAKERS = "SELECT students.*, congregations.Name AS Congregation FROM students"
			+ " LEFT JOIN congregations ON congregations._id = students.idCongregation WHERE (students.Speaker = 1"
			+ " OR students.Visiting = 1 OR students.Symposium = 1 OR students.idCongregation IS NOT NULL)";

	/**
	 * Stores a form's row: id <= 0 inserts it and gives the new _id, id > 0 updates that row and
	 * gives id; -1 when nothing was written. "speakers" are persons marked as speakers; "tasks"
	 * (idStudent, idTask, Meeting and the date) is a congregation task place of the service week
	 * of the date.
	 */
	public long saveRow(String name, long id, ContentValues values) {
		if ("tasks".equals(name)) {
			return saveTask(id, values);
		}
		String table = table(name);
		if ("speakers".equals(name) && id <= 0 && !values.containsKey("Speaker")) {
			values.put("Speaker", 1);
		}
		withWeek(values);
		if (id <= 0) {
			return db.insert(table, null, values);
		}
		return update(table, id, values) ? id : -1L;
	}

	private long saveTask(long id, ContentValues values) {
		if (id > 0) {
			ContentValues place = new ContentValues();
			if (values.containsKey("idStudent")) {
				place.put("idAssigned", values.getAsLong("idStudent"));
			}
			if (values.containsKey("idTask")) {
				place.put("idTask", values.getAsLong("idTask"));
			}
			return place.size() > 0 && update("tasks_assignments", id, place) ? id : -1L;
		}
		int meeting = values.containsKey("Meeting") && values.getAsInteger("Meeting") != null ? values.getAsInteger("Meeting") : 0;
		int week = monday(key(values.getAsInteger("Year"), values.getAsInteger("Month"), values.getAsInteger("Day")));
		long weekId = countOf(new Sql().add("SELECT IfNull(MAX(_id), -1) FROM services WHERE " + weekKey(null) + " = " + N
				+ " AND Meeting = " + N, week, meeting));
		if (weekId < 0) {
			ContentValues service = new ContentValues();
			service.put("Year", values.getAsInteger("Year"));
			service.put("Month", values.getAsInteger("Month"));
			service.put("Day", values.getAsInteger("Day"));
			service.put("Meeting", meeting);
			weekId = insertServiceWeek(service);
			if (weekId < 0) {
				return -1L;
			}
		}
		Long assignee = values.getAsLong("idStudent");
		return addTaskAssignment(weekId, values.getAsLong("idTask"), false, assignee == null ? 0L : assignee);
	}

	/** Every row of a table in the given order ("speakers": the speakers, with their Congregation). */
	public Cursor queryRows(String name, String orderBy) {
		String order = isEmpty(orderBy) ? "" : " ORDER BY " + orderBy;
		if ("speakers".equals(name)) {
			return db.rawQuery("SELECT * FROM (" + SPEAKERS + ") AS students" + order, null);
		}
		return db.rawQuery("SELECT * FROM " + table(name) + order, null);
	}

	/** The special events of the period, by date. */
	public Cursor querySpecialEvents(CalendarDate date, int option) {
		int[] range = range(date, option);
		return query(new Sql().add("SELECT * FROM specialevents WHERE " + dateKey(null) + " BETWEEN " + N + " AND " + N
				+ " ORDER BY Year, Month, Day", range[0], range[1]));
	}

	/**
	 * The speakers of congregation idCongregation (-1 every congregation) matching the search;
	 * mode 1 the visiting speakers, 2 the symposium speakers, 0 all.
	 */
	public Cursor querySpeakers(String sortOrder, String search, long idCongregation, int mode) {
		Sql sql = new Sql().add("SELECT * FROM (" + SPEAKERS);
		if (idCongregation != -1) {
			sql.add(" AND students.idCongregation = " + N, idCongregation);
		}
		if (mode == 1) {
			sql.add(" AND students.Visiting = 1");
		} else if (mode == 2) {
			sql.add(" AND students.Symposium = 1");
		}
		search(sql, "students.FullName", search);
		sql.add(") AS students" + orderBy(sortOrder, "FullName"));
		return query(sql);
	}

	/** The _id of the first row of table holding all the values of match; 0 when there is none. */
	public long findRow(String table, ContentValues match) {
		Sql sql = new Sql().add("SELECT _id FROM " + table + " WHERE 1 = 1");
		for (String column : match.keySet()) {
			sql.add(" AND " + column + " = ?", match.get(column));
		}
		return countOf(sql.add(" LIMIT 1"));
	}

	/** Adds a row of an import file to table, the week of a dated row with it; its _id, -1 on failure. */
	public long importRow(String table, ContentValues values) {
		return db.insert(table, null, withWeek(values));
	}

	/**
	 * The places a shift of the location on the date's day of the week asks for: one row per
	 * publisher of the arrangement that covers the time, with the Transport, Pioneer, Status and
	 * SexMF it requires (NULL: any).
	 */
	public Cursor queryShiftRequirements(long idLocation, CalendarDate date, String hourStart, String hourEnd) {
		return query(new Sql().add("WITH RECURSIVE places(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM places WHERE n < 100)"
				+ " SELECT NULL AS Transport, NULL AS Pioneer, NULL AS Status, NULL AS SexMF FROM arrangements a"
				+ " JOIN places ON places.n <= IfNull(a.publishers, 0) WHERE a.idLocation = " + N + " AND a.DayOfWeek = " + N
				+ " AND a.HourStart <= ? AND a.HourEnd >= ?", idLocation, dayOfWeek(key(date)), hourStart, hourEnd));
	}

	/**
	 * The public talk list: _id, Number, Title, idGroup, Subject, GroupSort (1 without subject),
	 * Last (the last date given, as yyyymmdd) with YearLast/MonthLast/DayLast. idGroup: -2 all,
	 * 0 without subject, a subject, or studentId * -10 for the talks of that speaker. groupBy puts
	 * a header row (_id 0, idGroup, Subject) before each subject.
	 */
	public Cursor queryPublicTalks(String sortOrder, String search, long idGroup, boolean groupBy) {
		Sql sql = new Sql().add("SELECT *, Last/10000 AS YearLast, (Last/100)%100 AS MonthLast, Last%100 AS DayLast FROM ("
				+ "SELECT t._id, t.Number, t.Title, t.idGroup, s.Name AS Subject,"
				+ " CASE WHEN t.idGroup IS NULL THEN 1 ELSE 0 END AS GroupSort,"
				+ " (SELECT MAX(" + dateKey("w") + ") FROM weekend w WHERE w.idTalk = t._id) AS Last"
				+ " FROM publictalks t LEFT JOIN publictalks_subjects s ON s._id = t.idGroup WHERE 1 = 1");
		if (idGroup == 0) {
			sql.add(" AND t.idGroup IS NULL");
		} else if (idGroup > 0) {
			sql.add(" AND t.idGroup = " + N, idGroup);
		} else if (idGroup <= ActivityHelper.unsetParentId) {
			long speaker = idGroup / ActivityHelper.unsetParentId;
			sql.add(" AND t._id IN (SELECT idTalk FROM weekend WHERE idStudent = " + N + " OR idSymposium = " + N
					+ " UNION SELECT idTalk FROM publictalks_assignments WHERE idStudent = " + N + ")", speaker, speaker, speaker);
		}
		if (!isEmpty(search)) {
			sql.add(" AND (t.Title LIKE ? OR CAST(t.Number AS TEXT) = ?)", "%" + search.trim() + "%", search.trim());
		}
		String order = isEmpty(sortOrder) ? "publictalks.Number" : sortOrder;
		sql.add(") AS publictalks ORDER BY " + (groupBy ? "Subject IS NULL, Subject, " : "") + order);
		Cursor cursor = query(sql);
		return groupBy ? withGroupHeaders(cursor, "Subject", "idGroup") : cursor;
	}

	/** The talks of the subjects groupIds and with the ids talkIds (comma-joined; null: any), in sortOrder. */
	public Cursor queryPublicTalksByIds(String groupIds, String talkIds, String sortOrder) {
		Sql sql = new Sql();
		sql.text.append("SELECT * FROM (SELECT t._id, t.Number, t.Title, t.idGroup, s.Name AS Subject FROM publictalks t")
				.append(" LEFT JOIN publictalks_subjects s ON s._id = t.idGroup WHERE 1 = 1");
		if (groupIds != null) {
			sql.text.append(" AND t.idGroup IN ").append(inList(groupIds, sql));
		}
		if (talkIds != null) {
			sql.text.append(" AND t._id IN ").append(inList(talkIds, sql));
		}
		sql.text.append(") AS publictalks").append(orderBy(sortOrder, "Number"));
		return query(sql);
	}

	public Cursor loadPublicTalkByNumber(int number) {
		return queryById("SELECT t.*, s.Name AS Subject FROM publictalks t LEFT JOIN publictalks_subjects s"
				+ " ON s._id = t.idGroup WHERE t.Number = ?", number);
	}

	// ---------------------------------------------------------------- meetings report

	/**
	 * Who has parts in the days of query: one row per person (_id, FullName, Parts, the number of
	 * the parts), by name. The flags follow the boxes of the report dialog: twelve
	 * midweek ones (student parts, chairman, Bible study conductor, counselors, assistants, opening
	 * prayer, Living parts, Treasures, symposium, Bible study reader, Gems, closing prayer), three
	 * weekend ones (speakers, chairman and reader with the closing prayer, talks given elsewhere),
	 * two others (field service conductors, public witnessing shifts); activities holds the task
	 * boxes (CheckBox tagged with its CongregationTasksPreference.Task), the checked ones add their
	 * task's assignees.
	 */
	public Cursor query(RecordFactory.MeetingQuery query, boolean students, boolean chairman, boolean bibleStudy,
			boolean counselors, boolean assistants, boolean openingPrayer, boolean living, boolean treasures,
			boolean symposium, boolean bibleStudyReader, boolean gems, boolean closingPrayer, boolean speakers,
			boolean weekendParts, boolean invitations, boolean conductors, boolean shifts, List activities) {
		int[] range = range(query);
		List<String> parts = new ArrayList<>();
		String student = "SELECT idStudent AS idPerson, 'Assignment' AS Role, Year, Month, Day FROM assignments WHERE idStudent IS NOT NULL";
		if (students) parts.add(student);
		if (assistants) parts.add("SELECT idAssistant, 'Assistant', Year, Month, Day FROM assignments WHERE idAssistant IS NOT NULL");
		String[][] midweek = {{"idChairmanLAMM", chairman ? "1" : ""}, {"idCongregationBS", bibleStudy ? "1" : ""},
				{"idCounselor1", counselors ? "1" : ""}, {"idCounselor2", counselors ? "1" : ""},
				{"idPrayerO", openingPrayer ? "1" : ""}, {"idLiving1", living ? "1" : ""}, {"idLiving2", living ? "1" : ""},
				{"idLiving3", living ? "1" : ""}, {"idTreasures", treasures ? "1" : ""}, {"idReaderBS", bibleStudyReader ? "1" : ""},
				{"idGems", gems ? "1" : ""}, {"idPrayerC", closingPrayer ? "1" : ""}};
		for (String[] part : midweek) {
			if (part[1].length() > 0) {
				parts.add("SELECT " + part[0] + ", '" + part[0] + "', Year, Month, Day FROM midweek WHERE " + part[0] + " IS NOT NULL");
			}
		}
		List<String> weekend = new ArrayList<>();
		if (speakers) weekend.add("idStudent");
		if (symposium) weekend.add("idSymposium");
		if (weekendParts) {
			weekend.add("idChairman");
			weekend.add("idReader");
			weekend.add("idPrayerC");
		}
		for (String column : weekend) {
			parts.add("SELECT " + column + ", 'Weekend." + column + "', Year, Month, Day FROM weekend WHERE " + column + " IS NOT NULL");
		}
		if (invitations) parts.add("SELECT idStudent, 'Invitation', Year, Month, Day FROM publictalks_assignments WHERE idStudent IS NOT NULL");
		if (conductors) parts.add("SELECT idConductor, 'Conductor', Year, Month, Day FROM fieldservice WHERE idConductor IS NOT NULL");
		if (shifts) parts.add("SELECT s.idPublisher, 'Shift', m.Year, m.Month, m.Day FROM fieldservice_shifts s"
				+ " JOIN fieldservice m ON m._id = s.idMeeting WHERE s.idPublisher IS NOT NULL");
		Sql sql = new Sql();
		StringBuilder tasks = new StringBuilder();
		if (activities != null) {
			for (Object item : activities) {
				if (item instanceof CheckBox && ((CheckBox) item).isChecked()
						&& ((CheckBox) item).getTag() instanceof CongregationTasksPreference.Task) {
					tasks.append(tasks.length() == 0 ? "" : ",").append(N);
					sql.args.add(String.valueOf(((CongregationTasksPreference.Task) ((CheckBox) item).getTag()).id));
				}
			}
		}
		if (tasks.length() > 0) {
			parts.add("SELECT t.idAssigned, 'Task.' || t.idTask, s.Year, s.Month, s.Day FROM tasks_assignments t"
					+ " JOIN services s ON s._id = t.idService WHERE t.ServiceGroups = 0 AND t.idAssigned > 0"
					+ " AND t.idTask IN (" + tasks + ")");
		}
		if (parts.isEmpty()) {
			parts.add(student + " AND 0 = 1");
		}
		StringBuilder union = new StringBuilder();
		for (String part : parts) {
			union.append(union.length() == 0 ? "" : " UNION ALL ").append(part);
		}
		// The task part, when there, is the last one of the union, so its "?" come first.
		// The columns are named here: a union takes its names from its first part, whichever that is.
		sql.text.append("WITH x(idPerson, Role, Year, Month, Day) AS (").append(union)
				.append(") SELECT p._id, p.FullName, COUNT(*) AS Parts FROM x JOIN students p ON p._id = x.idPerson WHERE ")
				.append(dateKey("x")).append(" BETWEEN ").append(N).append(" AND ").append(N)
				.append(" GROUP BY p._id ORDER BY p.FullName");
		sql.args.add(String.valueOf(range[0]));
		sql.args.add(String.valueOf(range[1]));
		return query(sql);
	}
}
