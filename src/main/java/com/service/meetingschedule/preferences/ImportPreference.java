package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import com.service.common.AppUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.ImportPreferenceBase.ImportItem;
import com.service.meetingschedule.ActivityHelper;
import com.service.meetingschedule.DatabaseSession;
import com.service.meetingschedule.R;

import java.util.ArrayList;
import java.util.List;

import export.ExportManager;
import report.ReportDocument;

/**
 * The program's "ready to import" files: sendReadyToImport writes one and hands it on; a file
 * opened with the program offers its lists of people (brothers, publishers, students) for import.
 */
public class ImportPreference {
	public static final String SECTION_BROTHERS = "IMPORT_BROTHERS_MS";
	public static final String SECTION_PUBLISHERS = "IMPORT_PUBLISHERS_MS";
	public static final String SECTION_STUDENTS = "IMPORT_STUDENTS_MS";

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

	/** The kinds of records the program imports. */
	public static List getItemsToImportBase() {
		List<ImportItem> items = new ArrayList<ImportItem>();
		items.add(new ImportItem(SECTION_BROTHERS, R.string.title_brothers));
		items.add(new ImportItem(SECTION_PUBLISHERS, R.string.title_publishers));
		items.add(new ImportItem(SECTION_STUDENTS, R.string.title_students));
		return items;
	}

	/**
	 * Imports the people of a list: the first two columns are the first and last name, and the
	 * columns titled as the list writes them give pioneer, mobile phone, e-mail and notes. People
	 * already known by their full name are kept as they are. After the import, an activity that
	 * is Reloadable reloads.
	 */
	public static ImportPreferenceBase.ImportListener GetImportListenerBase(Activity activity) {
		return new ImportPreferenceBase.ImportListener() {
			@Override
			public int importSection(Activity activity, String section, List<String[]> rows) throws Exception {
				int header = 0;
				while (header < rows.size() && isBlankRow(rows.get(header))) header++;
				if (header >= rows.size()) return 0;
				String[] titles = rows.get(header);
				int pioneer = indexOf(titles, activity.getString(R.string.column_pioneer));
				int phone = indexOf(titles, activity.getString(R.string.column_phone_mobile));
				int email = indexOf(titles, activity.getString(R.string.column_email));
				int notes = indexOf(titles, activity.getString(R.string.title_notes));
				int count = 0;
				DatabaseSession db = new DatabaseSession(activity, false);
				try {
					db.open();
					for (int i = header + 1; i < rows.size(); i++) {
						String[] row = rows.get(i);
						String fullName = (cell(row, 0) + " " + cell(row, 1)).trim();
						if (fullName.length() == 0) continue;
						ContentValues values = new ContentValues();
						values.put("FullName", fullName);
						if (pioneer >= 0) values.put("Pioneer", AppUtils.parseIntOrZero(cell(row, pioneer)) != 0 ? 1 : 0);
						putText(values, "PhoneMobile", row, phone);
						putText(values, "Email", row, email);
						putText(values, "Notes", row, notes);
						if (db.importPerson(values) > 0) count++;
					}
				}
				finally {
					db.close();
				}
				return count;
			}

			@Override
			public void onImported(Activity activity, int count) {
				if (count > 0 && activity instanceof AppUtils.Reloadable) {
					((AppUtils.Reloadable) activity).reload();
				}
			}
		};
	}

	private static boolean isBlankRow(String[] row) {
		for (String cell : row) {
			if (cell.length() > 0) return false;
		}
		return true;
	}

	private static int indexOf(String[] titles, String title) {
		for (int i = 0; i < titles.length; i++) {
			if (titles[i].equals(title)) return i;
		}
		return -1;
	}

	private static String cell(String[] row, int index) {
		return index >= 0 && index < row.length ? row[index] : "";
	}

	private static void putText(ContentValues values, String column, String[] row, int index) {
		String text = cell(row, index);
		if (text.length() > 0) values.put(column, text);
	}
}
