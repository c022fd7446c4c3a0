package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;




import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** L4: the publishers sheet and the ready-to-import files of the lists. */
public class PeopleExportTest extends PeopleTestBase {

	@Test
	public void publishersSheetAndReadyToImportFiles() throws Exception {
		long north = group("North");
		person("Anna Berg", "FirstName", "Anna", "LastName", "Berg", "Status", 1, "Pioneer", 1, "idGroup", north, "Email", "anna@example.org");
		person("Bo Zeller", "FirstName", "Bo", "LastName", "Zeller", "Status", 3, "SexMF", 1, "Prayers", 1);
		StudentListActivity list = openList(startPeople(), 2);
		// The sheet: a block per group, the markers of appointed (A) and pioneer (P)
		menu(list, R.id.menu_export_publishers);
		String sheet = exported(list);
		assertTrue(sheet, sheet.contains(">Field service groups</td>") && sheet.contains(">Others</td>") && sheet.contains(">North</td>"));
		assertTrue(sheet, sheet.contains(">A</td><td>Bo Zeller</td>") && sheet.contains(">P</td><td>Anna Berg</td>"));
		// The ready-to-import file: the publishers' section, a row of names and columns each
		menu(list, R.id.export_sort_default);
		String ready = exported(list);
		assertEquals(app().getString(R.string.msg_import_file_ready), ShadowToast.getTextOfLatestToast());
		assertTrue(ready, ready.contains("id=\"IMPORT_PUBLISHERS_MS\""));
		assertTrue(ready, ready.contains("<tr><td>Anna</td><td>Berg</td><td>North</td>") && ready.contains(">anna@example.org<"));
		// The list as it is shown
		menu(list, R.id.menu_export_list);
		String shown = exported(list);
		assertTrue(shown, shown.contains("<tr><td>Anna Berg</td><td>North</td><td></td><td>anna@example.org</td></tr>"));
	}
}
