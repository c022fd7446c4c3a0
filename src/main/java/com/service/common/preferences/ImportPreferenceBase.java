package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.ActivityCompat;

import com.service.common.AppUtils;
import com.service.meetingschedule.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import export.ExportManager.ExportSession;
import util.ErrorHandler;

/**
 * The import of a "ready to import" file, a report document written by ExportManager whose
 * sections (named like "IMPORT_BROTHERS_MS") hold tables of records: the user chooses the kinds of
 * records (items) to take over, and an ImportListener writes them.
 */
public class ImportPreferenceBase {
	/** Request code of the storage permission asked before a file can be read. */
	public static final int REQUEST_IMPORT = 2874;
	private static final String KEY_SIZE = "itemsDialogSize";
	private static final String KEY_SECTION = "itemsDialogSection";
	private static final String KEY_TITLE = "itemsDialogTitle";
	private static final String KEY_CHECKED = "itemsDialogChecked";
	private static final Pattern SECTION = Pattern.compile("<div class=\"section\" id=\"([^\"]*)\">(.*?)</div>", Pattern.DOTALL);
	private static final Pattern ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.DOTALL);
	private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL);

	/** One kind of records that can be imported: the section holding them and its title. */
	public static class ImportItem {
		public final String section;
		public final int titleRes;
		public boolean checked = true;

		public ImportItem(String section, int titleRes) {
			this.section = section;
			this.titleRes = titleRes;
		}
	}

	/** Writes the records of one section; the first row holds the column titles. */
	public interface ImportListener {
		/** Returns the number of records written. */
		int importSection(Activity activity, String section, List<String[]> rows) throws Exception;

		/** Called on the UI thread after the import, with the number of records written. */
		void onImported(Activity activity, int count);
	}

	/**
	 * Offers the items (copied into list, which the caller keeps with its state) for the file of
	 * session. A file Uri needs the storage permission: when it is missing it is asked for
	 * (REQUEST_IMPORT) if askPermission, and the caller goes on with ConfirmDialogImport once it
	 * is granted.
	 */
	public static void CheckReadyToImport(Activity activity, List list, ExportSession session, List items,
			ImportListener listener, boolean askPermission) {
		list.clear();
		list.addAll(items);
		if (ContentResolver.SCHEME_FILE.equals(session.getUri().getScheme()) && Build.VERSION.SDK_INT < 33
				&& !AppUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			if (askPermission) {
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_IMPORT);
			}
			return;
		}
		ConfirmDialogImport(activity, list, session, listener);
	}

	/** Asks which of the items found in the file to import, then imports them. */
	public static void ConfirmDialogImport(final Activity activity, List list, ExportSession session, final ImportListener listener) {
		final Map<String, List<String[]>> sections;
		try {
			sections = readSections(activity, session);
		}
		catch (IOException ex) {
			ErrorHandler.handleError(ex, activity);
			return;
		}
		final List<ImportItem> found = new ArrayList<ImportItem>();
		for (Object item : list) {
			List<String[]> rows = sections.get(((ImportItem) item).section);
			// the first row of a table holds the titles of its columns
			if (rows != null && rows.size() > 1) found.add((ImportItem) item);
		}
		if (found.isEmpty()) {
			ErrorHandler.showMessage(activity, R.string.msg_import_nothing);
			return;
		}
		String[] titles = new String[found.size()];
		boolean[] checked = new boolean[found.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = activity.getString(found.get(i).titleRes);
			checked[i] = found.get(i).checked;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.import_title)
				.setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						found.get(which).checked = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int count = 0;
						for (ImportItem item : found) {
							if (!item.checked) continue;
							try {
								count += listener.importSection(activity, item.section, sections.get(item.section));
							}
							catch (Exception ex) {
								ErrorHandler.handleError(ex, activity);
							}
						}
						ErrorHandler.showMessage(activity, activity.getString(R.string.msg_import_done, count));
						listener.onImported(activity, count);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Keeps the items of the pending import in the state. */
	public static void SaveInstanceState(Bundle outState, List list) {
		outState.putInt(KEY_SIZE, list.size());
		for (int i = 0; i < list.size(); i++) {
			ImportItem item = (ImportItem) list.get(i);
			outState.putString(KEY_SECTION + i, item.section);
			outState.putInt(KEY_TITLE + i, item.titleRes);
			outState.putBoolean(KEY_CHECKED + i, item.checked);
		}
	}

	/** Adds the size items kept by SaveInstanceState to list. */
	public static void RestoreInstanceState(Bundle savedInstanceState, int size, List list) {
		for (int i = 0; i < size; i++) {
			ImportItem item = new ImportItem(savedInstanceState.getString(KEY_SECTION + i), savedInstanceState.getInt(KEY_TITLE + i));
			item.checked = savedInstanceState.getBoolean(KEY_CHECKED + i, true);
			list.add(item);
		}
	}

	/** The tables of the file by section name: rows of cell texts. */
	private static Map<String, List<String[]>> readSections(Activity activity, ExportSession session) throws IOException {
		StringBuilder html = new StringBuilder();
		InputStream in = activity.getContentResolver().openInputStream(session.getUri());
		if (in == null) throw new IOException(String.valueOf(session.getUri()));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) html.append(line).append('\n');
		}
		finally {
			reader.close();
		}
		Map<String, List<String[]>> sections = new LinkedHashMap<String, List<String[]>>();
		Matcher section = SECTION.matcher(html);
		while (section.find()) {
			List<String[]> rows = new ArrayList<String[]>();
			Matcher row = ROW.matcher(section.group(2));
			while (row.find()) {
				List<String> cells = new ArrayList<String>();
				Matcher cell = CELL.matcher(row.group(1));
				while (cell.find()) cells.add(Html.fromHtml(cell.group(1)).toString().trim());
				rows.add(cells.toArray(new String[0]));
			}
			sections.put(Html.fromHtml(section.group(1)).toString(), rows);
		}
		return sections;
	}
}
