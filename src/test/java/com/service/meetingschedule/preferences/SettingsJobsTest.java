/*
 * Tests the settings screens and the name lists they open, driving dialogs, preferences and
 * returned results under Robolectric. Small helpers handle the dialogs: dialog() idles and takes
 * the latest one, choose() taps an item of a list dialog, ok() presses the positive button and
 * name() types into a name dialog. list() builds GroupListActivity for the table given in its
 * "Table" extra, and rows() reads each row as "name: members". The tests check values stored in
 * shared preferences, the intents that preferences and rows start, results fed back with
 * receiveResult, and rows read back through DatabaseSession.
 */
package com.service.meetingschedule.preferences;

import static com.service.common.preferences.SettingsScreenTest.fragmentOf;
import static com.service.common.preferences.SettingsScreenTest.open;
import static com.service.common.preferences.SettingsScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.service.common.AppUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.LanguagePreference;
import com.service.common.preferences.SettingsActivity;
import com.service.meetingschedule.DatabaseSession;
import com.service.meetingschedule.MainActivity;
import com.service.meetingschedule.MainScreenTestBase;
import com.service.meetingschedule.PublicTalkListActivity;
import com.service.meetingschedule.R;
import com.service.meetingschedule.StudentListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings screens, the lists they open, the language and the public talk reminder (JOBS.md C1, C3, M12). */
public class SettingsJobsTest extends MainScreenTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Idles first, so a dialog posted by the previous click is shown before the latest one is
	 * taken.
	 */
	private static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the item of the list dialog shown last. */
	private static void choose(int index) {
		AlertDialog dialog = dialog();
		// The index serves as both position and id; the dialog is then dismissed and the looper
		// idled so work the pick posted has run.
		dialog.getListView().performItemClick(null, index, index);
		dialog.dismiss();
		idle();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * A student row with SexMF and Status set to 1; the returned id serves as group member and as
	 * speaker.
	 */
	private static long insertPerson(String name) {
		ContentValues values = new ContentValues();
		values.put("FullName", name);
		values.put("SexMF", 1);
		values.put("Status", 1);
		return insert("students", values);
	}

	/**
	 * setup() takes the activity through create, start and resume before the tests read its list.
	 */
	private static ActivityController<GroupListActivity> list(String table) {
		return Robolectric.buildActivity(GroupListActivity.class, new Intent(app(), GroupListActivity.class).putExtra("Table", table)).setup();
	}

	/** Each row of the list as "name: members". */
	private static List<String> rows(Activity list) {
		// The ListView is taken as the first child of the content view.
		ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getCount(); i++) {
			// Each row is built from the adapter with no view to reuse, so rows off screen are
			// read too; members come from text2, empty when there are none.
			View row = view.getAdapter().getView(i, null, view);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	/**
	 * Clicks the row, then picks from the list dialog it opens: in the groups test item 0 adds
	 * members, 1 renames and 2 deletes.
	 */
	private static void tapRow(Activity list, int position, int item) {
		ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
		choose(item);
	}

	/** Types the name into the name dialog shown last and confirms it. */
	private static void name(String name) {
		// The dialog's own view is its EditText.
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		ok(dialog);
	}

	@Test
	public void generalScreenSwitchesTheReminderAndOpensItsLists() {
		PreferenceFragment general = fragmentOf(open(GeneralPreferenceFragment.class));
		// The reminder is on before any change; one tap turns it off.
		assertTrue(GeneralPreference.isPublictalkReminderEnabled(app()));
		tap(general, GeneralPreference.KEY_PUBLIC_TALK_REMINDER);
		assertFalse(GeneralPreference.isPublictalkReminderEnabled(app()));

		// The subject and congregation entries open the same GroupListActivity, told apart only by
		// the "Table" extra.
		Intent subjects = tap(general, "PrefPublicTalkSubjects");
		assertEquals(GroupListActivity.class.getName(), subjects.getComponent().getClassName());
		assertEquals("publictalks_subjects", subjects.getStringExtra("Table"));
		assertEquals("congregations", tap(general, "PrefCongregations").getStringExtra("Table"));
	}

	@Test
	public void hallsChangedInTheSettingsShowOnTheMainScreen() {
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		ListView drawer = (ListView) ((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getView();
		// No drawer item has id -7 before the halls change; after it, -6, -7 and -8 are all
		// present.
		assertFalse(drawerIds(drawer).contains(-7L));
		// drawerIds keeps adapter order, so indexOf gives the position needed for the click.
		int settingsEntry = drawerIds(drawer).indexOf(-22L);
		drawer.performItemClick(null, settingsEntry, -22L);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AppUtils.REQUEST_SETTINGS, started.requestCode);

		// Copies the intent the main screen started and adds extras that open the local
		// congregation fragment directly, without headers.
		Intent intent = new Intent(started.intent).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, LocalCongregationPreferenceFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		tap(fragmentOf(settings), LocalCongregationPreference.KEY_HALLS);
		// Item 2 of the halls list stores 2 halls and sets RESULT_OK on the settings screen.
		choose(2);
		assertEquals(2, LocalCongregationPreference.getHalls(app()));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("groups", tap(fragmentOf(settings), "PrefGroupsService").getStringExtra("Table"));

		// Returning that result code is what must bring the new halls into the drawer, read again
		// from the current activity.
		shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
		idle();
		MainActivity shown = controller.get();
		drawer = (ListView) ((NavigationDrawerFragment) shown.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getView();
		assertTrue(drawerIds(drawer).containsAll(List.of(-6L, -7L, -8L)));
	}

	@Test
	public void groupsListAddsRenamesAndDeletesRowsAndShowsPickedPublishers() {
		long ann = insertPerson("Ann Field");
		GroupListActivity list = list("groups").get();
		shadowOf(list).clickMenuItem(1);
		// A blank name only raises the "Enter a name" toast; the list stays empty until "North" is
		// entered.
		name(" ");
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		shadowOf(list).clickMenuItem(1);
		name("North");
		assertEquals(List.of("North: "), rows(list));

		tapRow(list, 0, 0);
		// "Add members" opens the student list in multiple selection for request 1016; the ids
		// come back as a string in "ListIds".
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1016, pick.requestCode);
		assertEquals(StudentListActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertTrue(pick.intent.getBooleanExtra("ForMultiSelection", false));
		shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(ann)));
		idle();
		assertEquals(List.of("North: Ann Field"), rows(list));

		tapRow(list, 0, 1);
		name("South");
		assertEquals(List.of("South: Ann Field"), rows(list));
		// The rename is checked in the database too, not only in the list.
		DatabaseSession db = new DatabaseSession(app(), true);
		db.open();
		assertEquals("South", db.queryTable("groups", false).get(0).toString());
		db.close();

		// Delete asks for confirmation; after OK the list is empty.
		tapRow(list, 0, 2);
		ok(dialog());
		assertTrue(rows(list).isEmpty());
	}

	/** Picks the member into a new row "One" of the table's list, from the list that "add members" opens; the row's id. */
	private static long pickInto(String table, Class<?> picker, int request, long member, String shown) {
		ContentValues row = new ContentValues();
		row.put("Name", "One");
		long id = insert(table, row);
		GroupListActivity list = list(table).get();
		tapRow(list, 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(request, pick.requestCode);
		assertEquals(picker.getName(), pick.intent.getComponent().getClassName());
		Intent result = new Intent().putExtra("ListIds", String.valueOf(member));
		if (pick.intent.hasExtra("IdParent")) {
			result.putExtra("IdParent", pick.intent.getLongExtra("IdParent", 0));
		}
		shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, result);
		idle();
		assertEquals(List.of("One: " + shown), rows(list));
		return id;
	}

	@Test
	public void subjectAndCongregationListsTakePickedTalksAndSpeakers() {
		ContentValues talk = new ContentValues();
		talk.put("Number", 12);
		talk.put("Title", "Love one another");
		long talkId = insert("publictalks", talk);
		// Talks appear in the members column as "number title", e.g. "12 Love one another".
		pickInto("publictalks_subjects", PublicTalkListActivity.class, 1015, talkId, "12 Love one another");
		// Congregations pick speakers from the student list under request 1025, while subjects use
		// the public talk list under 1015.
		long congregation = pickInto("congregations", StudentListActivity.class, 1025, insertPerson("Paul Speaker"), "Paul Speaker");
		DatabaseSession db = new DatabaseSession(app(), true);
		db.open();
		// The picks must be stored as links, so the speaker query by congregation id and the talk
		// load both report the name "One".
		Cursor speakers = db.querySpeakers(null, "", congregation, 0);
		assertTrue(speakers.moveToFirst());
		assertEquals("One", speakers.getString(speakers.getColumnIndexOrThrow("Congregation")));
		speakers.close();
		Cursor loaded = db.loadPublicTalk(talkId);
		assertTrue(loaded.moveToFirst());
		assertEquals("One", loaded.getString(loaded.getColumnIndexOrThrow("Subject")));
		loaded.close();
		db.close();
	}

	@Test
	public void congregationTasksAreAddedAndChangedOnTheirScreen() {
		PreferenceFragment tasks = fragmentOf(open(CongregationTasksPreferenceFragment.class));
		tap(tasks, CongregationTasksPreference.KEY_TASKS);
		// Item 0 opens the task form in both rounds; the second round edits the saved task, as the
		// counts after it show.
		choose(0);
		View form = shadowOf(dialog()).getView();
		((EditText) form.findViewById(R.id.task_name)).setText("Attendants");
		((EditText) form.findViewById(R.id.task_participants)).setText("2");
		((CheckBox) form.findViewById(R.id.task_service_groups)).setChecked(true);
		ok(dialog());
		// getTasks with true returns only enabled tasks: after the box is unchecked it is empty,
		// while with false the task is still there.
		List<CongregationTasksPreference.Task> saved = CongregationTasksPreference.getTasks(app(), true);
		assertEquals(1, saved.size());
		assertEquals("Attendants", saved.get(0).name);
		assertEquals(2, saved.get(0).participants);
		assertTrue(saved.get(0).serviceGroups);
		assertEquals("Attendants", tasks.findPreference(CongregationTasksPreference.KEY_TASKS).getSummary().toString());

		tap(tasks, CongregationTasksPreference.KEY_TASKS);
		choose(0);
		((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.task_enabled)).setChecked(false);
		ok(dialog());
		assertTrue(CongregationTasksPreference.getTasks(app(), true).isEmpty());
		assertEquals(1, CongregationTasksPreference.getTasks(app(), false).size());

		// The weekly schedule is on at first; one tap turns it off.
		assertTrue(CongregationTasksPreference.isTasksScheduleWeekly(app()));
		tap(tasks, CongregationTasksPreference.KEY_SCHEDULE_WEEKLY);
		assertFalse(CongregationTasksPreference.isTasksScheduleWeekly(app()));
	}

	@Test
	public void exportSettingsAreStoredForTheExports() {
		PreferenceActivity settings = open(ExportPreferenceFragment.class);
		PreferenceFragment export = fragmentOf(settings);
		tap(export, ExportPreference.KEY_S99_ENABLED);
		assertTrue(ExportPreference.GetS99Enabled(app()));

		// No form file is stored at first; the picked document comes back through onActivityResult
		// called straight on the fragment.
		assertNull(ExportPreference.GetS99File(settings));
		Intent pick = tap(export, ExportPreference.KEY_S99_FILE);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		Uri form = Uri.parse("content://documents/S-99.pdf");
		export.onActivityResult(ExportPreference.REQUEST_S99_FILE, Activity.RESULT_OK, new Intent().setData(form));
		assertEquals(form, ExportPreference.GetS99File(settings).getUri());

		tap(export, "prefExportS99ConfSizeReports");
		// Item 3 of the size list is stored as the string "14".
		choose(3);
		assertEquals("14", export.getPreferenceManager().getSharedPreferences().getString("prefExportS99ConfSizeReports", null));
	}

	@Test
	public void storedLanguageDatesTheMainScreen() {
		// The language goes into the default preferences file before the main screen starts, so it
		// is in place when the screen first builds.
		app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString(LanguagePreference.KEY_LANGUAGE, "es").commit();
		MainActivity main = startMain().get();
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		// The period label is taken as the first child of the toolbar's second child, and must
		// name a Spanish month.
		String period = ((TextView) ((ViewGroup) toolbar.getChildAt(1)).getChildAt(0)).getText().toString();
		assertTrue(period, period.matches(".*(enero|febrero|marzo|abril|mayo|junio|julio|agosto|septiembre|octubre|noviembre|diciembre).*"));
	}

	@Test
	public void reminderPromptAsksForNotificationsAndARefusalTurnsTheReminderOff() {
		MainActivity main = startMain().get();
		AlertDialog prompt = null;
		// Keeps the last shown, still open dialog with this title; ok() would fail on null if none
		// was found.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && "Public talk reminders".contentEquals(((ShadowAlertDialog) shadowOf(dialog)).getTitle())) {
				prompt = (AlertDialog) dialog;
			}
		}
		ok(prompt);
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(AppUtils.REQUEST_NOTIFICATIONS, request.requestCode);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
		// The denial is delivered by hand; it must turn the reminder off and leave the checkbox
		// unticked when the general screen opens again.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(GeneralPreference.isPublictalkReminderEnabled(app()));

		PreferenceFragment general = fragmentOf(open(GeneralPreferenceFragment.class));
		assertFalse(((CheckBoxPreference) general.findPreference(GeneralPreference.KEY_PUBLIC_TALK_REMINDER)).isChecked());
	}

	/**
	 * Item ids in adapter order, so a position can be found with indexOf.
	 */
	private static List<Long> drawerIds(ListView drawer) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			ids.add(drawer.getAdapter().getItemId(i));
		}
		return ids;
	}
}
