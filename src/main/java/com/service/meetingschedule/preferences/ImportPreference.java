package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import com.service.common.AppUtils;
import com.service.common.RecordFactory.CalendarDate;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.ImportPreferenceBase.ImportItem;
import com.service.meetingschedule.ActivityHelper;
import com.service.meetingschedule.DatabaseSession;
import com.service.meetingschedule.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import export.ExportManager;
import report.ReportDocument;

/**
 * The program's "ready to import" files: sendReadyToImport writes one and hands it on; a file
 * opened with the program offers its lists of people (brothers, publishers, students, speakers)
 * and its schedules (weekend meetings, field-service meetings, public witnessing) for import.
 */
public class ImportPreference {
	public static final String SECTION_BROTHERS = "IMPORT_BROTHERS_MS";
	public static final String SECTION_PUBLISHERS = "IMPORT_PUBLISHERS_MS";
	public static final String SECTION_STUDENTS = "IMPORT_STUDENTS_MS";
	public static final String SECTION_SPEAKERS = "IMPORT_SPEAKERS_MS";
	public static final String SECTION_WEEKEND = "IMPORT_SCHEDULE_WEEKEND_MS";
	public static final String SECTION_SERVICE_MEETINGS = "IMPORT_SERVICE_MEETINGS_MS";
	public static final String SECTION_PUBLIC_WITNESSING = "IMPORT_PUBLIC_WITNESSING_MS";

	/**
	 * The columns of the people lists' files after the first and last name, in the order the
	 * lists write them (MeetingListFragment.importRecords), with their titles.
	 */
	private static final String[] PERSON_FIELDS = {"Prayers", "ChairmanLAMM", "Treasures", "Gems", "discussion",
			"Counselor", "Living", "CongregationBS", "ReaderBS", "Chairman", "ReaderW", "GroupDesc", "FieldServiceMeeting",
			"FieldServiceMeetingFrequency", "PublicWitnessing", "PublicWitnessingFrequency", "PublicMetropolitan", "SexMF",
			"BibleReading", "Assistant", "InitialCall", "ReturnVisits", "Explaining", "BibleStudy", "Talk", "Frequency",
			"Pioneer", "Disabled", DatabaseSession.BIRTH_COLUMN, DatabaseSession.BAPT_COLUMN, "PhoneMobile", "Email", "Notes"};
	private static final int[] PERSON_TITLES = {R.string.schedule_prayers_rating, R.string.task_chairman,
			R.string.task_treasures, R.string.column_gems, R.string.schedule_discussion_rating,
			R.string.schedule_counselor_rating, R.string.column_living, R.string.column_congregationBS,
			R.string.task_reader_bible, R.string.task_chairman_talk, R.string.column_reader, R.string.column_group_desc,
			R.string.title_field_service, R.string.column_frequency, R.string.schedule_public_witnessing,
			R.string.column_frequency, R.string.column_public_metropolitan, R.string.contact_sex, R.string.task_bible_reading,
			R.string.column_assistant, R.string.task_initial_call, R.string.task_return_visits, R.string.task_explaining,
			R.string.task_bible_study, R.string.task_talk, R.string.column_frequency, R.string.column_pioneer,
			R.string.column_disabled, R.string.column_birth, R.string.column_baptism, R.string.column_phone_mobile,
			R.string.column_email, R.string.title_notes};

	/**
	 * Writes the document (its sections named IMPORT_..._MS) as a file named after title and
	 * subtitle, and hands it on as the action says. idGroup is the group the records were listed
	 * for (0 for none); the records themselves carry what is imported.
	 */
	public static void sendReadyToImport(ExportManager.ExportAction action, Activity activity, ReportDocument document,
			ExportManager.ExportSession session, int code, String title, String subtitle, long idGroup) {
		Uri uri = session.buildFile(activity, document, title, subtitle);
		if (uri != null) {
			ExportManager.sendFile(action, uri, activity, title, subtitle, code, 0, null, ActivityHelper.getImportLabel(activity));
		}
	}

	/** The kinds of records the program imports, the people before the schedules that name them. */
	public static List getItemsToImportBase() {
		List<ImportItem> items = new ArrayList<ImportItem>();
		items.add(new ImportItem(SECTION_BROTHERS, R.string.title_brothers));
		items.add(new ImportItem(SECTION_PUBLISHERS, R.string.title_publishers));
		items.add(new ImportItem(SECTION_STUDENTS, R.string.title_students));
		items.add(new ImportItem(SECTION_SPEAKERS, R.string.lbl_speakerNames));
		items.add(new ImportItem(SECTION_WEEKEND, R.string.text_meeting_schedule));
		items.add(new ImportItem(SECTION_SERVICE_MEETINGS, R.string.title_field_service));
		items.add(new ImportItem(SECTION_PUBLIC_WITNESSING, R.string.schedule_public_witnessing));
		return items;
	}

	/**
	 * Imports the rows of a section as the program wrote them. People are found by their full
	 * name, and places, congregations, groups and talks by name (talks by number); what is already
	 * there, meetings of the same day, place and hour too, is kept as it is. After the import, an
	 * activity that is Reloadable reloads.
	 */
	public static ImportPreferenceBase.ImportListener GetImportListenerBase(Activity activity) {
		return new ImportPreferenceBase.ImportListener() {
			@Override
			public int importSection(Activity activity, String section, List<String[]> rows) throws Exception {
				int header = 0;
				while (header < rows.size() && isBlankRow(rows.get(header))) header++;
				if (header >= rows.size()) return 0;
				SectionImport in = new SectionImport(activity);
				try {
					in.db.open();
					int[] fields = personFields(activity, rows.get(header));
					for (int i = header + 1; i < rows.size(); i++) {
						String[] row = rows.get(i);
						if (section.equals(SECTION_WEEKEND)) {
							in.weekend(row);
						}
						else if (section.equals(SECTION_SERVICE_MEETINGS)) {
							in.serviceMeeting(row);
						}
						else if (section.equals(SECTION_PUBLIC_WITNESSING)) {
							i = in.publicWitnessing(rows, i);
						}
						else if (section.equals(SECTION_SPEAKERS)) {
							in.person(cell(row, 0), "Speaker", 1, "SexMF", 1, "PhoneMobile", cell(row, 2), "Email", cell(row, 3),
									"Notes", cell(row, 4), "idCongregation", in.idOf("congregations", "Name", cell(row, 1)));
						}
						else {
							in.person(row, fields, section.equals(SECTION_BROTHERS) ? "SexMF" : section.equals(SECTION_PUBLISHERS) ? "Status" : null);
						}
					}
				}
				finally {
					in.db.close();
				}
				return in.count;
			}

			@Override
			public void onImported(Activity activity, int count) {
				if (count > 0 && activity instanceof AppUtils.Reloadable) {
					((AppUtils.Reloadable) activity).reload();
				}
			}
		};
	}

	/**
	 * For each column of a people list's titles, the index in PERSON_FIELDS, -1 for none. The
	 * titles are matched from the last to the first, so that a title that two fields share
	 * (Chairman, Frequency) goes to the one that the columns after it call for.
	 */
	private static int[] personFields(Activity activity, String[] titles) {
		int[] fields = new int[titles.length];
		int next = PERSON_FIELDS.length;
		for (int column = titles.length - 1; column >= 0; column--) {
			fields[column] = -1;
			for (int field = next - 1; field >= 0 && column > 1; field--) {
				if (titles[column].equals(activity.getString(PERSON_TITLES[field]))) {
					fields[column] = next = field;
					break;
				}
			}
		}
		return fields;
	}

	/** The database writes of one section; count is the number of rows added. */
	private static final class SectionImport {
		final Activity activity;
		final DatabaseSession db;
		final Map<String, CalendarDate> dates = new HashMap<String, CalendarDate>();
		int count;

		SectionImport(Activity activity) {
			this.activity = activity;
			this.db = new DatabaseSession(activity, false);
		}

		/** The _id of the row of table holding match, added with match and values when there is none. */
		long idOf(String table, ContentValues match, ContentValues values) {
			long id = db.findRow(table, match);
			if (id == 0) {
				values.putAll(match);
				id = db.importRow(table, values);
				count++;
			}
			return id;
		}

		/** The same for the row whose column holds the value, the other values given in pairs; 0 without a value. */
		long idOf(String table, String column, String value, Object... pairs) {
			return value.length() == 0 ? 0 : idOf(table, values(column, value), values(pairs));
		}

		long person(String fullName, Object... pairs) {
			return idOf("students", "FullName", fullName, pairs);
		}

		/** A person of a list: the first and last name, then the columns of fields; flag is set to 1 unless given. */
		void person(String[] row, int[] fields, String flag) {
			ContentValues values = values("FirstName", cell(row, 0), "LastName", cell(row, 1));
			for (int column = 2; column < row.length && column < fields.length; column++) {
				String field = fields[column] < 0 || row[column].length() == 0 ? null : PERSON_FIELDS[fields[column]];
				if ("GroupDesc".equals(field)) {
					values.put("idGroup", idOf("groups", "Name", row[column]));
				}
				else if (field != null) {
					values.put(field, row[column]);
				}
			}
			if (flag != null && !values.containsKey(flag)) values.put(flag, 1);
			String fullName = (cell(row, 0) + " " + cell(row, 1)).trim();
			if (fullName.length() > 0) idOf("students", values("FullName", fullName), values);
		}

		/**
		 * Date, chairman, song, number, title, speaker, congregation, symposium, reader, prayer,
		 * notes; a week with nothing but its date has no meeting planned.
		 */
		void weekend(String[] row) {
			ContentValues match = date(cell(row, 0));
			if (match == null || isBlankRow(Arrays.copyOfRange(row, 1, row.length))) return;
			long congregation = idOf("congregations", "Name", cell(row, 6));
			long talk = cell(row, 3).length() > 0 ? idOf("publictalks", "Number", cell(row, 3), "Title", cell(row, 4))
					: idOf("publictalks", "Title", cell(row, 4));
			idOf("weekend", match, values("idChairman", person(cell(row, 1), "SexMF", 1), "Song", cell(row, 2),
					"idTalk", talk, "idStudent", person(cell(row, 5), "SexMF", 1, "Speaker", 1, "idCongregation", congregation),
					"idCongregation", congregation, "idSymposium", person(cell(row, 7), "SexMF", 1),
					"idReader", person(cell(row, 8), "SexMF", 1), "idPrayerC", person(cell(row, 9), "SexMF", 1),
					"Notes", cell(row, 10)));
		}

		/** Place, date, hour, conductor, groups (of the arrangement, not kept), notes. */
		void serviceMeeting(String[] row) {
			ContentValues match = date(cell(row, 1));
			if (match == null) return;
			match.put("idLocation", idOf("locations", "Name", cell(row, 0), "idGroup", 1));
			match.put("idGroup", 1);
			match.put("HourStart", cell(row, 2));
			idOf("fieldservice", match, values("idConductor", person(cell(row, 3), "SexMF", 1), "Notes", cell(row, 5)));
		}

		/**
		 * Place, date, start, end, participants (", "-joined) and notes: the rows of a place and
		 * day from first on are the shifts of one meeting. Returns the index of its last row.
		 */
		int publicWitnessing(List<String[]> rows, int first) {
			String[] row = rows.get(first);
			int last = first;
			String end = cell(row, 3);
			while (last + 1 < rows.size() && cell(rows.get(last + 1), 0).equals(cell(row, 0))
					&& cell(rows.get(last + 1), 1).equals(cell(row, 1))) {
				last++;
				if (cell(rows.get(last), 3).compareTo(end) > 0) end = cell(rows.get(last), 3);
			}
			ContentValues match = date(cell(row, 1));
			if (match == null) return last;
			match.put("idLocation", idOf("locations", "Name", cell(row, 0), "idGroup", 2));
			match.put("idGroup", 2);
			int before = count;
			long meeting = idOf("fieldservice", match, values("HourStart", cell(row, 2), "HourEnd", end, "Notes", cell(row, 5)));
			for (int i = first; before < count && i <= last; i++) {
				for (String name : cell(rows.get(i), 4).split(", ")) {
					db.importRow("fieldservice_shifts", values("idMeeting", meeting, "HourStart", cell(rows.get(i), 2),
							"HourEnd", cell(rows.get(i), 3), "idPublisher", person(name.trim(), "Status", 1)));
				}
			}
			return last;
		}

		/** Year, Month and Day of the date that CalendarDate.formatFull wrote as text; null when it is none. */
		ContentValues date(String text) {
			Matcher year = Pattern.compile("\\d{4}").matcher(text);
			while (!dates.containsKey(text) && year.find()) {
				CalendarDate day = new CalendarDate(Integer.parseInt(year.group()), 1, 1);
				for (int y = day.year; day.year == y; day.addDays(1)) {
					dates.put(day.formatFull(activity), day.copy());
				}
			}
			CalendarDate date = dates.get(text);
			return date == null ? null : values("Year", date.year, "Month", date.month, "Day", date.day);
		}
	}

	/** The pairs of column and value; blank values and ids of 0 are left out. */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			String value = String.valueOf(pairs[i + 1]);
			if (value.length() > 0 && !(pairs[i + 1] instanceof Long && (Long) pairs[i + 1] == 0)) {
				values.put((String) pairs[i], value);
			}
		}
		return values;
	}

	private static boolean isBlankRow(String[] row) {
		for (String cell : row) {
			if (cell.length() > 0) return false;
		}
		return true;
	}

	private static String cell(String[] row, int index) {
		return index >= 0 && index < row.length ? row[index] : "";
	}
}
