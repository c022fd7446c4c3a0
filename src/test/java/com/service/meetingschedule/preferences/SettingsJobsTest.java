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

	private static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks the item of the list dialog shown last. */
	private static void choose(int index) {
		AlertDialog dialog = dialog();
		dialog.getListView().performItemClick(null, index, index);
		dialog.dismiss();
		idle();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static long insertPerson(String name) {
		ContentValues values = new ContentValues();
		values.put("FullName", name);
		values.put("SexMF", 1);
		values.put("Status", 1);
		return insert("students", values);
	}

	private static ActivityController<GroupListActivity> list(String table) {
		return Robolectric.buildActivity(GroupListActivity.class, new Intent(app(), GroupListActivity.class).putExtra("Table", table)).setup();
	}

	/** Each row of the list as "name: members". */
	private static List<String> rows(Activity list) {
		ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	private static void tapRow(Activity list, int position, int item) {
		ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
		choose(item);
	}

	/** Types the name into the name dialog shown last and confirms it. */
	private static void name(String name) {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		ok(dialog);
	}

	@Test
	public void generalScreenSwitchesTheReminderAndOpensItsLists() {
		PreferenceFragment general = fragmentOf(open(GeneralPreferenceFragment.class));
		assertTrue(GeneralPreference.isPublictalkReminderEnabled(app()));
		tap(general, GeneralPreference.KEY_PUBLIC_TALK_REMINDER);
		assertFalse(GeneralPreference.isPublictalkReminderEnabled(app()));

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
		assertFalse(drawerIds(drawer).contains(-7L));
		int settingsEntry = drawerIds(drawer).indexOf(-22L);
		drawer.performItemClick(null, settingsEntry, -22L);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AppUtils.REQUEST_SETTINGS, started.requestCode);

		Intent intent = new Intent(started.intent).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, LocalCongregationPreferenceFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		tap(fragmentOf(settings), LocalCongregationPreference.KEY_HALLS);
		choose(2);
		assertEquals(2, LocalCongregationPreference.getHalls(app()));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
		idle();
		MainActivity shown = controller.get();
		drawer = (ListView) ((NavigationDrawerFragment) shown.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getView();
		assertTrue(drawerIds(drawer).containsAll(List.of(-6L, -7L, -8L)));
	}

	private static List<Long> drawerIds(ListView drawer) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			ids.add(drawer.getAdapter().getItemId(i));
		}
		return ids;
	}
}
