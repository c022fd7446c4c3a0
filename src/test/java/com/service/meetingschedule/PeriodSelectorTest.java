/*
 * Exercises the main screen's period selector under Robolectric. meetings() seeds a midweek, a
 * weekend and a field-service meeting in the week of the 15th of several months around the current
 * one, each tagged with the text "P<offset>#". expected() works out which of those offsets a
 * period type and start date should show, and shown() scans the rendered rows for the same tags.
 * Tests drive the screen through choose, menu, swipe and back, and each of these calls idle() so
 * queued work settles before the rows and the toolbar title are read. Each test seeds its data
 * before startMain() builds the activity.
 */
package com.service.meetingschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** M3: the period selector, next/previous period, today, header and hall taps, and Back. */
public class PeriodSelectorTest extends MainScreenTestBase {
	/**
	 * Positions of entries in the selector dialog's list, as choose() clicks them.
	 */
	private static final int WEEK = 0, MONTH = 1, QUARTER = 3, YEAR = 5, FROM_DATE = 6;
	/**
	 * TYPES[i] is the period type code for selector entry i, as expected() reads it: 6 a single
	 * week, 1 one month, 8 two months, 2 three, 3 six, 4 twelve, and -10 everything from the date
	 * on.
	 */
	private static final int[] TYPES = {6, 1, 8, 2, 3, 4, -10};
	/** Months from this one that hold a meeting, on the week of their 15th. */
	private static final int[] OFFSETS = {-7, -4, -2, -1, 0, 1, 2, 4, 7, 13};

	/** The Monday of the week holding the 15th of the month months from now. */
	private static CalendarDate monday(int months) {
		// Uses the 15th because the Monday of its week falls between the 9th and the 15th, so that
		// Monday always stays in the 15th's month, which the month checks in expected() rely on.
		Calendar c = Calendar.getInstance();
		// Setting the day before adding months means the result is the 15th of the target month
		// whatever today's day is.
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.add(Calendar.MONTH, months);
		// Calendar.MONTH counts from 0, while CalendarDate months count from 1.
		CalendarDate date = new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 15);
		date.normalize();
		return date;
	}
	/**
	 * A midweek meeting chaired by "Pk#", a weekend meeting (its Sunday) chaired by the same and a
	 * field-service meeting (its Wednesday) with that note.
	 */
	private static void meetings() {
		// One person per offset gives each month's meetings a distinct tag, so a row can be traced
		// back to its offset.
		for (int k : OFFSETS) {
			long id = person("P" + k + "#");
			ContentValues midweek = new ContentValues();
			monday(k).fillValues(midweek);
			midweek.put("idChairmanLAMM", id);
			insert("midweek", midweek);
			ContentValues weekend = new ContentValues();
			// A fresh monday(k) is taken for each meeting because addDays changes the date it is
			// called on.
			CalendarDate sunday = monday(k);
			sunday.addDays(6);
			sunday.fillValues(weekend);
			weekend.put("idChairman", id);
			insert("weekend", weekend);
			ContentValues service = new ContentValues();
			CalendarDate wednesday = monday(k);
			wednesday.addDays(2);
			wednesday.fillValues(service);
			service.put("Notes", "P" + k + "#");
			insert("fieldservice", service);
		}
	}

	/** The offsets whose meeting lies in the period of the type that holds from. */
	private static List<Integer> expected(int type, CalendarDate from) {
		// For example, type 2 with from in May gives months = 3, and (5 - 1) / 3 = 1, so offsets
		// whose Monday falls in April to June of the same year are kept.
		List<Integer> in = new ArrayList<>();
		// Only the week (6) and open (-10) cases compare against the normalized start; the
		// month-block case reads from's own year and month.
		CalendarDate first = from.copy();
		first.normalize();
		// Months per period for each type code; any code not listed, such as 1, counts as one
		// month.
		int months = type == 2 ? 3 : type == 3 ? 6 : type == 4 ? 12 : type == 8 ? 2 : 1;
		for (int k : OFFSETS) {
			CalendarDate m = monday(k);
			boolean shown = type == 6 ? m.isSameDate(first) : type == -10 ? m.isSameOrAfter(first)
					: m.year == from.year && (m.month - 1) / months == (from.month - 1) / months;
			if (shown) {
				in.add(k);
			}
		}
		return in;
	}

	/**
	 * Returns the ListView of the first attached fragment of the class, or null when none is
	 * attached.
	 */
	private static ListView list(MainActivity a, Class<?> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return find(f.getView(), ListView.class);
			}
		}
		return null;
	}

	/**
	 * Walks the view tree depth first; a view that is not VISIBLE is skipped together with its
	 * whole subtree, so hidden labels never count as shown.
	 */
	private static void text(View v, StringBuilder out) {
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) {
				out.append(((TextView) v).getText()).append(" | ");
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				text(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** What the rows of a page show, one line of text a row. */
	private static String rows(MainActivity a, Class<?> page) {
		// Each row is built with getView(i, null, list), so rows off the screen are included as
		// well; an adapter that is still null yields an empty string.
		ListView list = list(a, page);
		ListAdapter adapter = list.getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			text(adapter.getView(i, null, list), out);
			out.append('\n');
		}
		return out.toString();
	}

	/** The offsets whose chairman the page shows. */
	private static List<Integer> shown(MainActivity a, Class<?> page) {
		// The trailing "#" keeps the tag "P1#" from matching inside "P13#", and "P-1#" cannot
		// match "P1#" either; results follow OFFSETS order, so they compare directly with
		// expected().
		String rows = rows(a, page);
		List<Integer> in = new ArrayList<>();
		for (int k : OFFSETS) {
			if (rows.contains("P" + k + "#")) {
				in.add(k);
			}
		}
		return in;
	}

	/** The toolbar's period title. */
	private static String title(MainActivity a) {
		// The period title is the first TextView found inside the action bar's custom view.
		return ((TextView) find(a.getSupportActionBar().getCustomView(), TextView.class)).getText().toString();
	}

	/** Opens the selector from the toolbar and picks the entry. */
	private static void choose(MainActivity a, int index) {
		// Tapping the custom view opens the selector dialog, and the item click picks the entry.
		a.getSupportActionBar().getCustomView().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	private static void menu(MainActivity a, int id) {
		assertTrue(shadowOf(a).clickMenuItem(id));
		idle();
	}

	private static void swipe(MainActivity a, int page) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page);
		idle();
	}

	/**
	 * Sends both key-down and key-up, as a real press does.
	 */
	private static void back(MainActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static String format(String pattern, CalendarDate date) {
		// Uses the default locale, matching how the screen formats the title it is compared with.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date.date);
	}

	/** The first month of the period of months that holds the date. */
	private static String first(CalendarDate date, int months) {
		// For example, August with months = 3 gives (8 - 1) / 3 * 3 + 1 = 7, so "July", the start
		// of the July to September block.
		return format("MMMM", new CalendarDate(date.year, (date.month - 1) / months * months + 1, 1));
	}

	@Test
	public void eachChoiceSetsTheTitleAndTheRowsOfEveryPage() {
		meetings();
		MainActivity a = startMain().get();
		CalendarDate today = RecordFactory.today();
		CalendarDate week = today.copy();
		week.normalize();
		// titles[i] is the prefix the toolbar shows after picking selector entry i.
		String[] titles = {format("MMM d", week), format("MMMM yyyy", today), first(today, 2), first(today, 3),
				first(today, 6), format("yyyy", today), a.getString(2131755650)};
		for (int index = WEEK; index <= FROM_DATE; index++) {
			choose(a, index);
			assertEquals("choice " + index, expected(TYPES[index], today), shown(a, MidweekListFragment.class));
			// startsWith is used because the title may go on past the prefix, for example with a
			// range end.
			assertTrue(title(a), title(a).startsWith(titles[index]));
		}
		// The open period chosen last carries over to the weekend page, and the quarter picked
		// there carries back to the midweek page, so all pages share one period.
		swipe(a, 1);
		assertEquals(expected(-10, today), shown(a, MeetingScheduleFragment3.class));
		choose(a, QUARTER);
		assertEquals(expected(2, today), shown(a, MeetingScheduleFragment3.class));
		swipe(a, 0);
		assertEquals(expected(2, today), shown(a, MidweekListFragment.class));
	}

	@Test
	public void nextAndPreviousStepThePeriodAndHideForAnOpenPeriod() {
		meetings();
		MainActivity a = startMain().get();
		choose(a, MONTH);
		// The select-all item moves one period forward, here to next month, which holds monday(1).
		menu(a, R.id.actionSelectAll);
		CalendarDate next = monday(1);
		assertEquals(format("MMMM yyyy", next), title(a));
		assertEquals(expected(1, next), shown(a, MidweekListFragment.class));
		// Two steps back from next month land on last month.
		menu(a, R.id.actionDeselectAll);
		menu(a, R.id.actionDeselectAll);
		assertEquals(format("MMMM yyyy", monday(-1)), title(a));
		assertEquals(expected(1, monday(-1)), shown(a, MidweekListFragment.class));
		// With the open period there is no next or previous period, so both items are hidden.
		choose(a, FROM_DATE);
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.actionSelectAll).isVisible());
		assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.actionDeselectAll).isVisible());
	}

	@Test
	public void todayJumpsToThisWeekAndBackReturns() {
		meetings();
		MainActivity a = startMain().get();
		choose(a, WEEK);
		// Two steps forward put the week two weeks ahead before the today item resets it.
		menu(a, R.id.actionSelectAll);
		menu(a, R.id.actionSelectAll);
		String later = title(a);
		String laterRows = rows(a, MidweekListFragment.class);
		menu(a, R.id.actionReset);
		CalendarDate week = RecordFactory.today();
		week.normalize();
		assertTrue(title(a).startsWith(format("MMM d", week)));
		assertEquals(expected(6, week), shown(a, MidweekListFragment.class));
		// The first Back undoes the today jump and restores the earlier title and rows; only the
		// second Back finishes the activity.
		back(a);
		assertEquals(later, title(a));
		assertEquals(laterRows, rows(a, MidweekListFragment.class));
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	/** A student part of the week, in the hall, given to a student of that name. */
	private static void part(CalendarDate week, int hall, String name) {
		// Assignment type 1 in the given hall, for the week whose date is written into the row.
		ContentValues values = new ContentValues();
		week.fillValues(values);
		values.put("Assignment", 1);
		values.put("Hall", hall);
		values.put("idStudent", person(name));
		insert("assignments", values);
	}

	/** The position of the first row of the page that shows the text. */
	private static int position(ListView list, String text) {
		// Returns -1 when no row contains the text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder row = new StringBuilder();
			text(list.getAdapter().getView(i, null, list), row);
			if (row.toString().contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The row at the position, scrolled onto the screen as a user scrolls to it. */
	private static View scrollTo(ListView list, int position) {
		// Selecting the position scrolls the list, and the child index is then taken relative to
		// the first visible position.
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The header above the first row that shows the text, scrolled onto the screen. */
	private static View header(ListView list, String text) {
		// Walks up from the first matching row to the nearest row whose view type is 1, the header
		// above it.
		int position = position(list, text);
		while (list.getAdapter().getItemViewType(position) != 1) {
			position--;
		}
		return scrollTo(list, position);
	}

	@Test
	public void hallTapShowsThatWeeksHallAndBackReturns() {
		// One extra hall is turned on in the settings, so the midweek rows show a hall control.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(LocalCongregationPreference.KEY_HALLS, "1").commit();
		meetings();
		CalendarDate week = monday(1);
		ContentValues halls = new ContentValues();
		halls.put("halls", 1);
		DatabaseSession db = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		db.open();
		// Gives next month's meeting week one extra hall, so its hall parts have a place to show.
		db.updateMidweekMeetings(week, 6, halls);
		db.close();
		part(week, 1, "S1#");
		// The hall 0 part in the same week and the hall 1 part in a later week must both stay out
		// of the hall view.
		part(week, 0, "S0#");
		part(monday(2), 1, "S2#");
		MainActivity a = startMain().get();
		// One step forward shows next month, which holds the week given the extra hall.
		menu(a, R.id.actionSelectAll);
		String month = title(a);
		ListView list = list(a, MidweekListFragment.class);
		// Tapping the hall control on that week's row switches to a week view limited to that
		// hall.
		scrollTo(list, position(list, "P1#")).findViewById(R.id.HallLeft).performClick();
		idle();
		assertTrue(title(a).startsWith(format("MMM d", week)));
		String rows = rows(a, MidweekListFragment.class);
		assertTrue(rows, rows.contains("S1#") && !rows.contains("S0#") && !rows.contains("S2#"));
		back(a);
		assertEquals(month, title(a));
		assertEquals(expected(1, week), shown(a, MidweekListFragment.class));
	}

	@Test
	public void headerTapShowsThatMonthOrWeekAndBackReturns() {
		meetings();
		MainActivity a = startMain().get();
		swipe(a, 1);
		choose(a, YEAR);
		String year = title(a);
		// Two months back is used when it is still in this year; otherwise two months ahead is,
		// which in January or February is in this year.
		int k = monday(-2).year == RecordFactory.today().year ? -2 : 2;
		// On the weekend page a header tap narrows the year to that header's month, and Back
		// returns to the year.
		header(list(a, MeetingScheduleFragment3.class), "P" + k + "#").performClick();
		idle();
		assertEquals(format("MMMM yyyy", monday(k)), title(a));
		assertEquals(expected(1, monday(k)), shown(a, MeetingScheduleFragment3.class));
		back(a);
		assertEquals(year, title(a));
		assertEquals(expected(4, RecordFactory.today()), shown(a, MeetingScheduleFragment3.class));
		// on the field-service page a header opens its week
		swipe(a, 2);
		// The year period carries over to the field-service page.
		assertEquals(expected(4, RecordFactory.today()), shown(a, MeetingScheduleFragment2.class));
		header(list(a, MeetingScheduleFragment2.class), "P" + k + "#").performClick();
		idle();
		assertTrue(title(a).startsWith(format("MMM d", monday(k))));
		assertEquals(expected(6, monday(k)), shown(a, MeetingScheduleFragment2.class));
	}
}
