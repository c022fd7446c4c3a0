/*
 * Exercises the public talks list opened from the main screen's tray: search, sort and subject
 * filter, the add and edit form, the context menu actions, selection for a caller, invitation mode
 * and the exports. The @Before method seeds two subjects and three talks, one of them without a
 * subject, so every test starts from the same rows. Screens are started from the intents the list
 * launches and their results passed back with handBack, with idle() after each tap so queued work
 * settles before rows are read. The last test also builds a one-page PDF with OpenPDF and sets it
 * in the preferences, so the history export can write onto it.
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
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.meetingschedule.preferences.GroupListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import export.ExportManager;

/** P3: the public talks list (tray entry 11), its talk screens, selection, invitation mode, export and the S-99 PDF. */
public class PublicTalksTest extends ScreenTestBase {
	private static final int SAVE = 2131296482;
	/**
	 * Id of the first subject, checked against what the add form receives while that subject is
	 * picked.
	 */
	private long family;

	@Before
	public void talks() {
		family = insert("publictalks_subjects", values("Name", "Family"));
		long faith = insert("publictalks_subjects", values("Name", "Faith"));
		// Talks are inserted out of number order, so the ascending number sort can be seen to
		// reorder them.
		insert("publictalks", values("Number", 12, "Title", "Love one another", "idGroup", family));
		insert("publictalks", values("Number", 3, "Title", "Faith works", "idGroup", faith));
		insert("publictalks", values("Number", 5, "Title", "Hope"));
	}

	private static PublicTalkListActivity openTalks() {
		// The tray entry must start the list for a result with request code 525.
		ShadowActivity.IntentForResult started = tapTray(startMain().get(), 1, R.string.lbl_reports, PublicTalkListActivity.class);
		assertEquals(525, started.requestCode);
		return start(started.intent);
	}

	private static ListView list(PublicTalkListActivity talks) {
		// The rows live in the list fragment's standard list view.
		return talks.listFragment.getView().findViewById(android.R.id.list);
	}

	private static void pickGroup(PublicTalkListActivity talks, int index) {
		// The action bar's custom view opens the subject dialog, and the click picks entry index.
		talks.getSupportActionBar().getCustomView().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void tap(ListView list, int position) {
		// Passes the laid-out child, if any, and the row's id, as a real tap would.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	private static String text(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	@Test
	public void listIsSearchedSortedAndFilteredBySubject() {
		PublicTalkListActivity talks = openTalks();
		// The default order is by number ascending; each row shows number, title and, when set,
		// the subject.
		assertTrue(rows(list(talks)).startsWith("3|Faith works|Faith|5|Hope|12|Love one another|Family|"));
		// The search is case-insensitive, so "love" finds "Love one another".
		search(talks, "love");
		assertEquals("12|Love one another|Family|", rows(list(talks)));
		search(talks, "");
		Menu menu = shadowOf(talks).getOptionsMenu();
		talks.onOptionsItemSelected(menu.findItem(6));
		// After two selections of item 6 the order is by number descending, and the choice is
		// stored as sortASC in the "publictalks" preferences.
		talks.onOptionsItemSelected(menu.findItem(6));
		idle();
		assertTrue(rows(list(talks)).startsWith("12|Love one another|Family|5|Hope|3|Faith works|"));
		assertFalse(talks.getSharedPreferences("publictalks", 0).getBoolean("sortASC", true));

		pickGroup(talks, 1);
		assertTrue(rows(list(talks)).startsWith("12|Love one another|Family|") && !rows(list(talks)).contains("Hope"));
		StringBuilder bar = new StringBuilder();
		collect(talks.getSupportActionBar().getCustomView(), bar);
		// The bar shows the screen title and the picked subject.
		assertEquals("Public talks|Family|", bar.toString());

		// the subject sort puts a header before each subject; a header tap shows that subject, Back the one before
		pickGroup(talks, 2);
		talks.onOptionsItemSelected(menu.findItem(7));
		idle();
		ListView list = list(talks);
		assertTrue(rows(list).startsWith("Faith|3|Faith works|Faith|Family|12|"));
		// Measuring and laying out the list creates its child views, so the header row can be
		// clicked.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		list.getChildAt(0).performClick();
		idle();
		assertTrue(rows(list(talks)).startsWith("Faith|3|Faith works|Faith|") && !rows(list(talks)).contains("Family"));
		talks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		talks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		// Back returns to the previous subject filter instead of finishing the list.
		assertFalse(talks.isFinishing());
		assertTrue(rows(list(talks)).contains("Love one another"));
	}

	@Test
	public void talksAreAddedEditedOpenedRemovedAndDeleted() {
		PublicTalkListActivity talks = openTalks();
		pickGroup(talks, 1);
		talks.findViewById(R.id.fab).performClick();
		ShadowActivity.IntentForResult started = launched(talks);
		// The add form is started with request 1500 and gets the picked subject's id as idGroup.
		assertEquals(1500, started.requestCode);
		assertEquals(family, started.intent.getLongExtra("idGroup", 0));
		PublicTalkDetailSave form = start(started.intent);
		EditText number = form.findViewById(R.id.form_number), title = form.findViewById(R.id.form_title);
		shadowOf(form).clickMenuItem(SAVE);
		assertEquals("Required", String.valueOf(number.getError()));
		assertEquals("Required", String.valueOf(title.getError()));
		number.setText("7");
		// With only the number filled in, the form reports the missing title and stays open.
		shadowOf(form).clickMenuItem(SAVE);
		assertFalse(form.isFinishing());
		title.setText("Families");
		shadowOf(form).clickMenuItem(SAVE);
		handBack(talks, started, form);
		assertTrue(rows(list(talks)), rows(list(talks)).contains("7|Families|Family|"));

		assertEquals("View talk|Edit talk|Remove talk|Outlines|", contextMenu(list(talks), 0, "Edit talk"));
		started = launched(talks);
		form = start(started.intent);
		assertEquals("Families", ((EditText) form.findViewById(R.id.form_title)).getText().toString());
		((EditText) form.findViewById(R.id.form_title)).setText("Happy families");
		shadowOf(form).clickMenuItem(SAVE);
		handBack(talks, started, form);
		assertTrue(rows(list(talks)).contains("7|Happy families|Family|"));

		contextMenu(list(talks), 1, "View talk");
		Activity detail = next(talks);
		assertTrue(detail instanceof PublicTalkDetailActivity);
		assertTrue(text(detail).contains("Number: 12\nSubject: Family\nTitle: Love one another"));
		contextMenu(list(talks), 1, "Outlines");
		assertTrue(text(next(talks)).contains("Title: Love one another"));

		// Remove talk drops the talk from the picked subject only; it is still listed after
		// switching entries, where Delete talk removes it after confirmation.
		contextMenu(list(talks), 0, "Remove talk");
		confirm();
		assertTrue(rows(list(talks)).startsWith("12|Love one another|Family|"));
		pickGroup(talks, 2);
		assertTrue(rows(list(talks)).contains("7|Happy families|"));
		assertEquals("View talk|Edit talk|Delete talk|Outlines|", contextMenu(list(talks), 0, "Delete talk"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		confirm();
		assertFalse(rows(list(talks)).contains("Faith works"));
		// Any change sets RESULT_OK for the list's own caller.
		assertEquals(Activity.RESULT_OK, shadowOf(talks).getResultCode());
	}

	@Test
	public void selectionReturnsListIdsAndIdParentAndSharesTheCheckedTalks() {
		PublicTalkListActivity talks = openTalks();
		PublicTalkListActivity.launchTalkSelection(talks, 1015);
		ShadowActivity.IntentForResult started = launched(talks);
		PublicTalkListActivity picker = start(started.intent);
		// The add button is hidden while picking.
		assertEquals(View.GONE, picker.findViewById(R.id.fab).getVisibility());
		tap(list(picker), 0);
		tap(list(picker), 1);
		picker.findViewById(R.id.fab_select).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The replace makes the check independent of the order in which the two ids are joined.
		assertEquals("2,3", shadowOf(picker).getResultIntent().getStringExtra("ListIds").replace("3,2", "2,3"));
		// IdParent is 0 when the caller named no parent.
		assertEquals(0L, shadowOf(picker).getResultIntent().getLongExtra("IdParent", -1));
		handBack(talks, started, picker);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// Handing the selection back saves it, shows a toast and starts the group list; afterwards
		// the row for talk 3 shows no subject.
		assertEquals(GroupListActivity.class.getName(), launched(talks).intent.getComponent().getClassName());
		assertTrue(rows(list(talks)).startsWith("3|Faith works|5|Hope|12|Love one another|Family|"));

		// the groups entry checks talks to share or export them
		shadowOf(talks).clickMenuItem(R.id.menu_groups);
		PublicTalkListActivity share = next(talks);
		tap(list(share), 1);
		share.findViewById(R.id.fab_select).performClick();
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Public talks: selected 1 / 3", String.valueOf(shadowOf(actions).getTitle()));
		// Entry 2 of the actions dialog exports the checked talks to HTML and launches a viewer;
		// the file holds only the checked talk.
		actions.getListView().performItemClick(null, 2, 2);
		assertEquals(Intent.ACTION_VIEW, awaitLaunched(share).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		String file = read(new File(ExportManager.folder(share), "Public talk record Public talks.html"));
		assertTrue(file.contains("Hope") && !file.contains("Faith works"));
	}

	@Test
	public void invitationModeOnlyPicksATalk() {
		Activity caller = openTalks();
		// Invitation mode with selection hides the add button and the context menu, and a tap
		// returns the title and finishes.
		Intent intent = new Intent(caller, PublicTalkListActivity.class).putExtra(MeetingScheduleFragment3.forInvitationKey, true)
				.putExtra("ForSelection", true);
		PublicTalkListActivity talks = start(intent);
		assertEquals(View.GONE, talks.findViewById(R.id.fab).getVisibility());
		ListView list = list(talks);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		assertFalse(list.showContextMenuForChild(list.getChildAt(0)));
		// Rows are in number order, so position 1 is the talk numbered 5.
		tap(list, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(talks).getResultCode());
		assertEquals("Hope", shadowOf(talks).getResultIntent().getStringExtra("Title"));
		assertTrue(talks.isFinishing());
	}

	private static String read(File file) {
		// Read failures become an AssertionError, so callers need no throws clause.
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void talkHistoryIsExportedAndWrittenOnTheS99Form() throws Exception {
		CalendarDate given = RecordFactory.today();
		// A weekend meeting today using talk id 1 gives the history one entry.
		ContentValues weekend = values("idTalk", 1);
		given.fillValues(weekend);
		insert("weekend", weekend);
		PublicTalkListActivity talks = openTalks();
		shadowOf(talks).clickMenuItem(R.id.menu_export_all);
		awaitLaunched(talks);
		assertTrue(read(new File(ExportManager.folder(talks), "Public talk record Public talks.html")).contains("Love one another"));

		int serviceYear = given.serviceYear;
		// The history export covers the four service years before the current one through the next
		// one, and the file name carries that range.
		String years = (serviceYear - 4) + "-" + (serviceYear + 1);
		shadowOf(talks).clickMenuItem(R.id.menu_export_history);
		awaitLaunched(talks);
		String report = read(new File(ExportManager.folder(talks), "S99_" + years + ".html"));
		assertTrue(report.contains(String.valueOf(serviceYear - 4)) && report.contains(given.format(talks)));

		// the S-99 form: a plain one-page PDF
		File form = new File(RuntimeEnvironment.getApplication().getFilesDir(), "S-99.pdf");
		// A one-page PDF saying "S-99" is written with OpenPDF and set as the template, which
		// turns the history export into a PDF.
		Document document = new Document();
		com.lowagie.text.pdf.PdfWriter.getInstance(document, new FileOutputStream(form));
		document.open();
		document.add(new Paragraph("S-99"));
		document.close();
		PreferenceManager.getDefaultSharedPreferences(talks).edit().putBoolean("prefExportS99Enabled", true)
				.putString("prefExportS99File", Uri.fromFile(form).toString()).commit();
		shadowOf(talks).clickMenuItem(R.id.menu_export_history);
		Intent viewer = awaitLaunched(talks).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", viewer.getType());
		File pdf = new File(ExportManager.folder(talks), "S99_" + years + ".pdf");
		String page = null;
		// The PDF is written in the background, so reading is retried every 50 ms, up to 100
		// times, until the first page can be parsed.
		for (int i = 0; i < 100 && page == null; i++) {
			try {
				page = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
			} catch (Exception notYetWritten) {
				Thread.sleep(50);
			}
		}
		assertTrue(page, page.contains("S-99") && page.contains(given.format(talks)));
		// Every year of the range must appear on the page.
		for (int year = serviceYear - 4; year <= serviceYear + 1; year++) {
			assertTrue(page.contains(String.valueOf(year)));
		}
	}
}
