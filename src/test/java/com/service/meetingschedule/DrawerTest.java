/*
 * Robolectric tests of the main screen's navigation drawer. Each test seeds the database and the
 * "meeting" shared preferences, starts MainActivity, then clicks drawer entries by their item id
 * the way a user would. The fixed entries use the negative ids seen in the tests, while a
 * favourite uses the row id that insert returned for that person. Results are read back three
 * ways: the text of a page's list rows, the checked state of drawer entries, and the value saved
 * under the page's key in "meeting". A restart then checks that the choice comes back. Helpers
 * call idle after each UI action so queued work has run before anything is asserted.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.NavigationDrawerFragment;
import com.service.common.RecordFactory;
import com.service.common.preferences.SettingsActivity;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.CursorListFragment;

/** The drawer of the main screen: its filters, favourites and actions (JOBS.md M4). */
public class DrawerTest extends MainScreenTestBase {

    /**
     * The drawer is found by its container id. Every helper below casts the fragment's root view
     * to a ListView, so that root must be the list itself or the cast throws.
     */
    private static NavigationDrawerFragment drawer(MainActivity activity) {
        return (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    /** Taps the entry with that id in the drawer's list, as a user does. */
    private static void click(MainActivity activity, long id) {
        ListView list = (ListView) drawer(activity).getView();
        ListAdapter adapter = list.getAdapter();
        // Entries are matched by item id, not position, because the list's contents change with
        // the page shown and with the favourites, so positions are not stable. performItemClick
        // with the adapter's own row view goes through the same item-click listener a tap does.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                list.performItemClick(adapter.getView(i, null, list), i, id);
                // idle runs the main looper so the click's effects are finished before the caller
                // asserts. Returning here clicks only the first entry carrying the id.
                idle();
                return;
            }
        }
        // Reached only when no position carries the id. An entry missing from the current page
        // therefore fails the test instead of doing nothing.
        fail("no drawer entry " + id);
    }

    /** The ids of the entries the drawer shows. */
    private static List<Long> shown(MainActivity activity) {
        // The ids are collected in adapter order, but the tests only check membership with
        // contains.
        ListAdapter adapter = ((ListView) drawer(activity).getView()).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    /**
     * Changing the pager's page is what changes the drawer's sections (see
     * drawerShowsTheSectionsOfThePageShown). idle lets that change finish before the drawer is
     * read.
     */
    private static void swipeTo(MainActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
    }

    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> controller) {
        // The old activity is driven through pause, stop and destroy before a new one starts. The
        // new one shares only persisted state, the database and preferences, so a restored filter
        // must have come from there.
        controller.pause().stop().destroy();
        return startMain();
    }

    /** The texts of the rows the page lists. */
    private static String rows(MainActivity activity, Class<? extends CursorListFragment> page) {
        // Every fragment the activity holds is checked, and only those of the requested class are
        // read. Each row's TextViews are appended as text plus '|', giving one string that tests
        // search with contains.
        StringBuilder text = new StringBuilder();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                ListView list = ((CursorListFragment) fragment).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // getView with a null convertView builds a fresh row for each position, so the
                    // text read is what the adapter binds now and not a recycled view's.
                    appendText(list.getAdapter().getView(i, null, list), text);
                }
            }
        }
        return text.toString();
    }

    /**
     * The walk is depth-first. A TextView, including any subclass such as a Button, adds its text
     * and stops the descent; any other ViewGroup is walked child by child; every other view adds
     * nothing.
     */
    private static void appendText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * The filter choices are read back from this file under the keys Midweek, Hall, Weekend,
     * FieldService and idGroup1, as the assertions use them.
     */
    private static SharedPreferences meeting() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("meeting", Context.MODE_PRIVATE);
    }

    /**
     * This writes to the default preferences file, named package name plus "_preferences". commit
     * rather than apply makes the value visible before the activity that reads it is started.
     */
    private static void setHalls(String halls) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(LocalCongregationPreference.KEY_HALLS, halls).commit();
    }

    /**
     * The returned row id is also the drawer id of a favourite, as favouritesOpenThePerson clicks
     * it. In drawerShowsTheSectionsOfThePageShown, a favourite with speaker 0 is expected on pages
     * 0, 2 and 3, and a favourite speaker on all four.
     */
    private static long person(String name, int favorite, int speaker) {
        ContentValues values = new ContentValues();
        values.put("FullName", name);
        values.put("Favorite", favorite);
        values.put("Speaker", speaker);
        return insert("students", values);
    }

    /** Today's date columns and those of its week's Monday. */
    private static ContentValues thisWeek() {
        // fillValues must run before normalize, or the stored date would also be the Monday. After
        // normalize moves the date, putField stores the moved date as the "Week" column.
        RecordFactory.CalendarDate date = RecordFactory.today();
        ContentValues values = new ContentValues();
        date.fillValues(values);
        date.normalize();
        date.putField(values, "Week");
        return values;
    }

    /**
     * Each call creates a new non-favourite person, so that name appears only in the student-parts
     * row of this week and hall.
     */
    private static void studentPart(String name, int hall) {
        ContentValues values = thisWeek();
        values.put("Assignment", 10);
        values.put("idStudent", person(name, 0, 0));
        values.put("Hall", hall);
        insert("assignments", values);
    }

    /**
     * kind becomes idGroup. filter -17 is expected to show the idGroup 2 row and hide the idGroup
     * 1 row, told apart by the location name the row prints.
     */
    private static void fieldService(String location, int kind) {
        ContentValues place = new ContentValues();
        place.put("Name", location);
        ContentValues values = thisWeek();
        values.put("idLocation", insert("locations", place));
        values.put("idGroup", kind);
        values.put("HourStart", "09:00");
        insert("fieldservice", values);
    }

    @Test
    public void midweekFilterSwitchesTheRowsPersistsAndIsRestored() {
        // The week has a chairman and a student part. Before the click, the page shows the
        // chairman; entry -4 must swap the list to the student parts.
        ContentValues week = thisWeek();
        week.put("idChairmanLAMM", person("Chairman Carl", 0, 0));
        insert("midweek", week);
        studentPart("Student Sue", 0);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        assertTrue(rows(activity, MidweekListFragment.class).contains("Chairman Carl"));
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation so the click lands on an open drawer; the closing
        // after the click is animated.
        layout.openDrawer(GravityCompat.START, false);

        click(activity, -4);

        // the drawer slides away frame by frame
        for (int i = 0; i < 50; i++) {
            // 50 steps of 20 ms move the clock one second, and each computeScroll lets the
            // drawer's scroller advance by the elapsed time, so the close animation has ended
            // before isDrawerVisible is asserted.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            layout.computeScroll();
        }
        assertFalse(layout.isDrawerVisible(GravityCompat.START));
        String rows = rows(activity, MidweekListFragment.class);
        assertTrue(rows, rows.contains("Student Sue") && !rows.contains("Chairman Carl"));
        // Filter entries act as one choice here: after the click -4 is checked and -2 is not.
        assertTrue(drawer(activity).isChecked(-4) && !drawer(activity).isChecked(-2));
        // The stored value is the clicked entry's id itself, here -4 under the Midweek key.
        assertEquals(-4, meeting().getInt("Midweek", 0));
        activity = restart(controller).get();
        assertTrue(drawer(activity).isChecked(-4));
        assertTrue(rows(activity, MidweekListFragment.class).contains("Student Sue"));
    }

    @Test
    public void hallFilterShowsOneHallPersistsAndIsRestored() {
        // With halls "2", entry -8 is offered and shows only the part saved with Hall 2; the part
        // with the default hall 0 must drop out.
        setHalls("2");
        studentPart("Student Sue", 0);
        studentPart("Aux Ann", 2);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        // The hall entries filter the student-parts list, so -4 is chosen first.
        click(activity, -4);

        click(activity, -8);

        String rows = rows(activity, MidweekListFragment.class);
        assertTrue(rows, rows.contains("Aux Ann") && !rows.contains("Student Sue"));
        // The hall choice has its own key, so the Midweek and Hall choices persist side by side.
        assertEquals(-8, meeting().getInt("Hall", 0));
        activity = restart(controller).get();
        assertTrue(drawer(activity).isChecked(-8));
        rows = rows(activity, MidweekListFragment.class);
        assertTrue(rows, rows.contains("Aux Ann") && !rows.contains("Student Sue"));
    }

    @Test
    public void hallsOfferedFollowTheCongregationsHalls() {
        setHalls("1");
        // The old choices are committed before startMain, so the activity reads -8 while building
        // the drawer, even though halls "1" no longer offers it.
        meeting().edit().putInt("Midweek", -4).putInt("Hall", -8).commit();
        studentPart("Student Sue", 0);
        studentPart("Aux Tom", 1);

        MainActivity activity = startMain().get();

        List<Long> shown = shown(activity);
        // With halls "1", entries -5, -6 and -7 are offered and -8 is not.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(-5L, -6L, -7L)) && !shown.contains(-8L));
        // the third hall saved before is gone: every hall is shown
        assertTrue(drawer(activity).isChecked(-5));
        String rows = rows(activity, MidweekListFragment.class);
        assertTrue(rows, rows.contains("Aux Tom") && rows.contains("Student Sue"));
    }

    @Test
    public void weekendFilterSwitchesTheRowsPersistsAndIsRestored() {
        // A weekend row holds a visiting speaker and a publictalks_assignments row holds one of
        // our speakers. Page 1 (MeetingScheduleFragment3) lists the former by default, and -11
        // must switch it to the latter.
        ContentValues weekend = thisWeek();
        weekend.put("idStudent", person("Visiting Victor", 0, 1));
        insert("weekend", weekend);
        ContentValues invitation = thisWeek();
        invitation.put("idStudent", person("Our Oscar", 0, 1));
        insert("publictalks_assignments", invitation);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        swipeTo(activity, 1);
        assertTrue(rows(activity, MeetingScheduleFragment3.class).contains("Visiting Victor"));

        click(activity, -11);

        String rows = rows(activity, MeetingScheduleFragment3.class);
        assertTrue(rows, rows.contains("Our Oscar") && !rows.contains("Visiting Victor"));
        assertEquals(-11, meeting().getInt("Weekend", 0));
        activity = restart(controller).get();
        // The new activity is swiped back to page 1 before the drawer is checked, because the
        // drawer shows only the sections of the page that is shown.
        swipeTo(activity, 1);
        assertTrue(drawer(activity).isChecked(-11));
        assertTrue(rows(activity, MeetingScheduleFragment3.class).contains("Our Oscar"));
    }

    @Test
    public void invitationsLeaveTheFromDatePeriod() {
        // The page 1 period starts as PERIOD_FROM_DATE; choosing -11 must leave it, storing
        // PERIOD_MONTH under idGroup1.
        meeting().edit().putLong("idGroup1", RecordFactory.PERIOD_FROM_DATE).commit();
        MainActivity activity = startMain().get();
        swipeTo(activity, 1);

        click(activity, -11);

        assertEquals(RecordFactory.PERIOD_MONTH, meeting().getLong("idGroup1", 0));
    }

    @Test
    public void fieldServiceFilterSwitchesTheRowsPersistsAndIsRestored() {
        // Page 2 (MeetingScheduleFragment2) starts by showing the idGroup 1 row; after -17 only
        // the idGroup 2 row may show.
        fieldService("Kingdom Hall", 1);
        fieldService("Market", 2);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        swipeTo(activity, 2);
        assertTrue(rows(activity, MeetingScheduleFragment2.class).contains("Kingdom Hall"));

        click(activity, -17);

        String rows = rows(activity, MeetingScheduleFragment2.class);
        assertTrue(rows, rows.contains("Market") && !rows.contains("Kingdom Hall"));
        assertEquals(-17, meeting().getInt("FieldService", 0));
        activity = restart(controller).get();
        swipeTo(activity, 2);
        assertTrue(drawer(activity).isChecked(-17));
        rows = rows(activity, MeetingScheduleFragment2.class);
        assertTrue(rows, rows.contains("Market") && !rows.contains("Kingdom Hall"));
    }

    @Test
    public void drawerShowsTheSectionsOfThePageShown() {
        long fred = person("Fav Fred", 1, 0);
        long sam = person("Speaker Sam", 1, 1);
        MainActivity activity = startMain().get();
        // For each of the four pages, every id in all is checked both ways against that page's
        // expected list, so an entry shown on the wrong page fails just as a missing one does.
        // Entries outside all, such as -20 to -23, are not checked here.
        List<List<Long>> expected = Arrays.asList(Arrays.asList(-2L, -3L, -4L, -5L, fred, sam), Arrays.asList(-9L, -10L, -11L, sam),
                Arrays.asList(-15L, -16L, -17L, fred, sam), Arrays.asList(-18L, fred, sam));
        List<Long> all = Arrays.asList(-2L, -3L, -4L, -5L, -9L, -10L, -11L, -15L, -16L, -17L, -18L, fred, sam);
        for (int page = 0; page < 4; page++) {
            swipeTo(activity, page);
            List<Long> shown = shown(activity);
            for (long id : all) {
                assertEquals(shown + " " + id, expected.get(page).contains(id), shown.contains(id));
            }
        }
        // Page 3's only filter, -18, is checked after the swipe although it was never clicked.
        assertTrue(drawer(activity).isChecked(-18));
    }

    @Test
    public void favouritesOpenThePerson() {
        long fred = person("Fav Fred", 1, 0);
        long sam = person("Speaker Sam", 1, 1);
        MainActivity activity = startMain().get();
        ShadowActivity shadow = shadowOf(activity);

        // A favourite click starts a detail activity with the row id under "_id":
        // StudentDetailActivity for the non-speaker on page 0, and SpeakerDetailActivity for the
        // speaker on page 1. Unlike a filter, the favourite is not left checked.
        click(activity, fred);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(StudentDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fred, intent.getLongExtra("_id", 0));
        assertFalse(drawer(activity).isChecked(fred));

        swipeTo(activity, 1);
        click(activity, sam);
        intent = shadow.getNextStartedActivity();
        assertEquals(SpeakerDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sam, intent.getLongExtra("_id", 0));
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity activity = startMain().get();

        click(activity, -20);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void settingsEntryOpensTheSettings() {
        MainActivity activity = startMain().get();

        click(activity, -22);

        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void visibleTabsEntryOpensTheTabsDialog() {
        // The PROFILE_LMMO flag is committed before start. With it set, the dialog's four items
        // are expected to have item 2 checked and item 0 unchecked.
        meeting().edit().putBoolean("PROFILE_LMMO", true).commit();
        MainActivity activity = startMain().get();

        click(activity, -23);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(2131755769), shadowOf(dialog).getTitle().toString());
        assertEquals(4, dialog.getListView().getCount());
        assertTrue(dialog.getListView().isItemChecked(2) && !dialog.getListView().isItemChecked(0));
    }

    @Test
    public void importEntryAsksForTheContactsPermission() {
        MainActivity activity = startMain().get();

        click(activity, -21);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(21, request.requestCode);
        // Entry -21 requests READ_CONTACTS alone, with request code 21.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
    }
}
