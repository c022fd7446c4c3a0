package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import export.ExportManager;

/** S1: the arrangements screen (MeetingScheduleFragment), its prints, the arrangement form and a publisher's times. */
public class ArrangementsTest extends MainScreenTestBase {
	private long hall, market, north, carl, anna;

	private static long row(String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return insert(table, values);
	}

	@Before
	public void putIn() {
		ActivityHelper.ProfileFlags flags = new ActivityHelper.ProfileFlags(RuntimeEnvironment.getApplication());
		flags.cbeEnabled = flags.ptcEnabled = flags.lmmoEnabled = flags.soEnabled = true;
		flags.save(RuntimeEnvironment.getApplication());
		hall = row("locations", "Name", "Kingdom Hall", "idGroup", 1);
		market = row("locations", "Name", "Market", "idGroup", 2);
		north = row("groups", "Name", "North");
		carl = row("students", "FullName", "Carl Dahl", "SexMF", 1, "Status", 1, "idGroup", north);
		anna = row("students", "FullName", "Anna Berg", "SexMF", 2, "Status", 1, "idGroup", north);
		long meeting = row("arrangements", "idLocation", hall, "idGroup", 1, "DayOfWeek", Calendar.TUESDAY, "WeekOrder", 2,
				"HourStart", "09:30");
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		session.open();
		session.saveArrangementLinks(meeting, String.valueOf(north), String.valueOf(carl));
		session.close();
		row("arrangements", "idLocation", market, "idGroup", 2, "DayOfWeek", Calendar.SATURDAY, "HourStart", "10:00",
				"HourEnd", "12:00", "shifts", 2, "publishers", 3, "Rewinder", 1, "YearStart", 2099, "MonthStart", 1, "DayStart", 5);
		row("arrangements", "idLocation", row("locations", "Name", "Zoo Park", "idGroup", 2), "idGroup", 2,
				"DayOfWeek", Calendar.MONDAY, "HourStart", "16:00", "HourEnd", "18:00");
	}

	/** The screen that the main screen's tray entry Arrangements starts (request 535). */
	private static ArrangementListActivity openList(MainActivity main) {
		View tray = main.findViewById(R.id.action_tray_container);
		for (View view : tray.getTouchables()) {
			if (view instanceof TextView && "Arrangements".contentEquals(((TextView) view).getText())) {
				view.performClick();
			}
		}
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(535, started.requestCode);
		return start(ArrangementListActivity.class, started.intent);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The rows as the user reads them, each row's visible texts joined by " | ". */
	private static List<String> rows(ArrangementListActivity list) {
		ListView view = list.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount() - view.getFooterViewsCount(); i++) {
			StringBuilder text = new StringBuilder();
			texts(view.getAdapter().getView(i, null, view), text);
			rows.add(text.substring(3));
		}
		return rows;
	}

	private static void texts(View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			text.append(" | ").append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), text);
		}
	}

	private static void pick(Activity activity, int id) {
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The file that a print hands on, once its thread has written it. */
	private static String printed(Activity activity) throws Exception {
		Intent chooser = null;
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(10);
			idle();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File file = new File(ExportManager.folder(activity), view.getData().getLastPathSegment());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void theListSearchesSortsGroupsAndFiltersTheArrangements() {
		ArrangementListActivity list = openList(startMain().get());
		List<String> rows = rows(list);
		assertEquals(3, rows.size());
		assertEquals("Zoo Park | Public witnessing | Monday 16:00\u279d 18:00", rows.get(0));
		assertEquals("Kingdom Hall | Field service meeting | Tuesday 09:30\nSecond week of the month | \u2022 North \u2022 Carl Dahl",
				rows.get(1));
		assertEquals("Market | Public witnessing | Saturday 10:00\u279d 12:00\n (from Jan 5, 2099) |  \u2022 2 shifts x 3 publishers"
				+ "\n\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0(Reminder)", rows.get(2));

		Menu menu = shadowOf(list).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof SearchView) {
				((SearchView) menu.getItem(i).getActionView()).setQuery("mark", false);
			}
		}
		idle();
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("Market"));
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof SearchView) {
				((SearchView) menu.getItem(i).getActionView()).setQuery("", false);
			}
		}
		idle();

		pick(list, 2);
		rows = rows(list);
		assertTrue(rows.get(0).startsWith("Kingdom Hall") && rows.get(1).startsWith("Market") && rows.get(2).startsWith("Zoo Park"));

		pick(list, R.id.menu_group_by);
		rows = rows(list);
		assertEquals(List.of("Field service meeting", "Public witnessing"), List.of(rows.get(0), rows.get(2)));
		assertEquals(5, rows.size());

		list.getSupportActionBar().getCustomView().performClick();
		dialog().getListView().performItemClick(null, 1, 1);
		idle();
		rows = rows(list);
		assertEquals(3, rows.size());
		assertEquals("Public witnessing", rows.get(0));
		assertTrue(rows.get(1).startsWith("Market") && rows.get(2).startsWith("Zoo Park"));
	}
}
