/*
 * Checks the invitations screen that the main screen's tray opens. It lists weekend talks of the
 * current period together with their invitation records, lets rows be checked, and shares the
 * checked ones as a table file. The test inserts a congregation, a speaker and a talk, plus two
 * weekend rows: one today and one 120 days later. Only the row dated today is expected to be
 * listed. After the row with id 1 is checked, the share menu is expected to write exactly one file
 * to the export folder and hand it on with a SEND intent.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import export.ExportManager;

/** Tray entry 9: the invitations of the main screen's period, MeetingScheduleFragment3 in invitation mode. */
public class InvitationsTest extends ScreenTestBase {

	private static void dated(String table, CalendarDate date, ContentValues values) {
		// fillValues adds the date's columns to values before the row is inserted.
		date.fillValues(values);
		insert(table, values);
	}

	@Test
	public void periodsInvitationsAreListedCheckedAndPrintedAsTheTable() throws Exception {
		long north = insert("congregations", values("Name", "North", "Coordinator", "Carl", "Contact", "555"));
		long victor = insert("speakers", values("FullName", "Victor Visit", "idCongregation", north));
		long talk = insert("publictalks", values("Number", 12, "Title", "Love one another"));
		CalendarDate today = RecordFactory.today();
		dated("weekend", today, values("idStudent", victor, "idTalk", talk, "Notes", "Visit"));
		dated("publictalks_assignments", today, values("idStudent", victor, "idTalk", talk, "idCongregation", north));
		// Works on a copy, so the addDays call leaves today unchanged for the rows dated above.
		CalendarDate later = today.copy();
		later.addDays(120);
		dated("weekend", later, values("idStudent", victor, "idTalk", talk, "Notes", "Later"));

		// The tray tap is expected to start InvitationListActivity for a result with request code
		// 0.
		ShadowActivity.IntentForResult started = tapTray(startMain().get(), 1, R.string.lbl_onlineAssignmentTitle,
				InvitationListActivity.class);
		assertEquals(0, started.requestCode);
		InvitationListActivity invitations = start(started.intent);
		ListView list = invitations.fragment.getView().findViewById(android.R.id.list);
		String rows = rows(list);
		assertTrue(rows, rows.contains("Love one another (12)|Victor Visit ➔ North|1 invitation sent|Visit|"));
		assertFalse(rows.contains("Later"));

		for (int i = 0; i < list.getCount(); i++) {
			// Only the row whose item id is 1 is clicked, so the checked key is exactly "1".
			if (list.getItemIdAtPosition(i) == 1) {
				list.performItemClick(null, i, 1);
			}
		}
		assertEquals("1", invitations.fragment.getCheckedItemsKey());

		shadowOf(invitations).clickMenuItem(R.id.menu_share);
		Intent shared = awaitLaunched(invitations).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The export folder is expected to hold exactly one file, whose name starts with the
		// invitations label.
		File[] files = ExportManager.folder(invitations).listFiles();
		assertEquals(1, files.length);
		String table = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertTrue(files[0].getName(), files[0].getName().startsWith(invitations.getString(R.string.text_invitations)));
		assertTrue(table, table.contains("Victor Visit") && table.contains("North") && table.contains("Carl")
				&& table.contains("Love one another"));
	}
}
