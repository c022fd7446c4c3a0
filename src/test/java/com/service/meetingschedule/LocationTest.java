/*
 * Checks the locations list that the main screen's tray opens on the field-service page, the
 * detail screen of a location, and its add and edit form. Screens are chained by hand: next takes
 * the intent an activity started, open builds that screen after checking its class, and answer
 * returns a finished screen's result to its caller. Rows are inserted directly or through
 * DatabaseSession, and stored results are read back with rows over a DatabaseSession cursor. Shown
 * texts are read with texts.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** P1, P2: the locations list from the tray, LocationDetailActivity and the LocationDetailSave form. */
public class LocationTest extends MainScreenTestBase {
	/** The columns of each row of the query, as "a,b|". */
	private static String rows(Function<DatabaseSession, Cursor> query, String... columns) {
		// Each row's columns are joined with commas, and the last comma becomes "|", so a row
		// reads "Market square,2,0,null,By the fountain|". The cursor closes before the session
		// does.
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), true);
		session.open();
		try (Cursor cursor = query.apply(session)) {
			StringBuilder text = new StringBuilder();
			while (cursor.moveToNext()) {
				for (String column : columns) {
					text.append(cursor.getString(cursor.getColumnIndex(column))).append(',');
				}
				text.setCharAt(text.length() - 1, '|');
			}
			return text.toString();
		}
		finally {
			session.close();
		}
	}

	private static String locations() {
		return rows(session -> session.queryRows("locations", "_id"), "Name", "idGroup", "Disabled", "Address", "Notes");
	}

	private static String publishers(long location) {
		return rows(session -> session.getLocationPublishers(location), "Name");
	}

	private static String texts(View view) {
		StringBuilder text = new StringBuilder();
		// Only shown TextViews count, each followed by ";". Every ViewGroup is searched, including
		// lists.
		if (view instanceof TextView && view.isShown()) {
			text.append(((TextView) view).getText()).append(';');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	private static TextView field(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static ShadowActivity.IntentForResult next(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Starts the screen that the activity asked for, as the system would. */
	private static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> screen) {
		// Fails early if the activity started a different screen than the one expected.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
		idle();
		return activity;
	}

	/** Hands the finished screen's result back to the one that started it. */
	private static void answer(Activity caller, ShadowActivity.IntentForResult started, Activity screen) {
		// The screen must already be finishing, and its result code and intent are delivered to
		// the caller as the system would.
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** The main screen's tray entry Locations, shown on the field-service page. */
	private static LocationListActivity openList() {
		MainActivity main = startMain().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		// Clicks every touchable TextView in the tray whose text equals the Locations label. The
		// list is expected to be started for a result with request code 535.
		for (View view : main.findViewById(R.id.action_tray_container).getTouchables()) {
			if (view instanceof TextView && main.getString(R.string.lbl_locations).contentEquals(((TextView) view).getText())) {
				view.performClick();
			}
		}
		ShadowActivity.IntentForResult started = next(main);
		assertEquals(535, started.requestCode);
		return open(started, LocationListActivity.class);
	}

	private static ListView list(LocationListActivity activity) {
		// The list screen is expected to use a ListView as the first child of its content view.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static LocationDetailActivity openDetail(LocationListActivity list) {
		// Taps the first row, which is expected to start the detail with request code 1500.
		shadowOf(list(list)).performItemClick(0);
		ShadowActivity.IntentForResult started = next(list);
		assertEquals(1500, started.requestCode);
		return open(started, LocationDetailActivity.class);
	}

	/** A location with its publishers, stored as the form stores them. */
	private static void location(String name, String publishers) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("idGroup", 2);
		values.put("Address", "1 Main Street");
		// Stored with group 2 and a fixed address; publishers is a comma-separated list of student
		// ids handed to saveLocationPublishers.
		long id = insert("locations", values);
		LocationDetailSave.PublisherHolder holder = new LocationDetailSave.PublisherHolder();
		holder.publisher = new ActivityHelper.IdSelection();
		holder.publisher.ids = publishers;
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		session.open();
		try {
			session.saveLocationPublishers(id, holder);
		}
		finally {
			session.close();
		}
	}

	@Test
	public void listAddsThroughTheFormAndATapOpensTheDetail() {
		LocationListActivity list = openList();
		assertEquals(0, list(list).getCount());

		// Menu item id 1 is the add item. The form is started with the same request code 1500 that
		// the detail uses.
		shadowOf(list).clickMenuItem(1);
		ShadowActivity.IntentForResult started = next(list);
		assertEquals(1500, started.requestCode);
		LocationDetailSave form = open(started, LocationDetailSave.class);
		field(form, R.id.input_name).setText("Kingdom Hall");
		form.findViewById(R.id.location_group_1).performClick();
		shadowOf(form).clickMenuItem(R.id.form_save);
		answer(list, started, form);
		assertEquals(1, list(list).getCount());
		// After a save comes back, the list sets RESULT_OK as its own result.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		LocationDetailActivity detail = openDetail(list);
		assertEquals("Kingdom Hall", detail.getIntent().getStringExtra("Name"));
		assertEquals(1L, detail.getIntent().getLongExtra("_id", 0));
	}

	@Test
	public void formChecksAsksOnBackAndSavesWithThePickedPublishers() {
		long anna = person("Anna Berg");
		long carl = person("Carl Dahl");
		person("Eve Other");
		LocationListActivity list = openList();
		shadowOf(list).clickMenuItem(1);
		LocationDetailSave form = open(next(list), LocationDetailSave.class);
		// A new location cannot be disabled, so the checkbox starts greyed out.
		assertFalse(form.findViewById(R.id.location_disabled).isEnabled());

		shadowOf(form).clickMenuItem(R.id.form_save);
		// Saving with an empty form marks both the name and the group as required, keeps the form
		// open and stores nothing.
		assertEquals(form.getString(R.string.msg_required_field), field(form, R.id.input_name).getError());
		assertEquals(form.getString(R.string.msg_required_field), field(form, R.id.location_group_2).getError());
		assertFalse(form.isFinishing());
		assertEquals("", locations());

		field(form, R.id.input_name).setText("Market square");
		// The publisher button stays hidden until group 2 is chosen.
		assertFalse(form.findViewById(R.id.location_publisher_button).isShown());
		form.findViewById(R.id.location_group_2).performClick();
		field(form, R.id.location_notes).setText("By the fountain");
		form.findViewById(R.id.location_publisher_button).performClick();
		ShadowActivity.IntentForResult picker = next(form);
		assertEquals(26, picker.requestCode);
		assertEquals(StudentListActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertTrue(picker.intent.getBooleanExtra("ForMultiSelection", false));
		// The picker returns the chosen student ids as comma-separated ListIds. The button then
		// shows their names joined by "; ".
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("ListIds", anna + "," + carl));
		idle();
		assertEquals("Anna Berg; Carl Dahl", field(form, R.id.location_publisher_button).getText().toString());

		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.msg_discard_changes), shadowOf(ask).getMessage().toString());
		// Answering no to the discard question keeps the form and its entries.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(form.isFinishing());

		shadowOf(form).clickMenuItem(R.id.form_save);
		// The address was never set, so it reads as null. Notes, group and the enabled state come
		// from the form, and the new row has id 1.
		assertEquals("Market square,2,0,null,By the fountain|", locations());
		assertEquals("Anna Berg|Carl Dahl|", publishers(1));
		assertEquals(1L, shadowOf(form).getResultIntent().getLongExtra("_id", 0));
		assertEquals("Market square", shadowOf(form).getResultIntent().getStringExtra("Name"));
	}

	@Test
	public void detailShowsEditsSharesAndDeletesTheLocation() {
		location("Market square", String.valueOf(person("Anna Berg")));
		LocationListActivity list = openList();
		LocationDetailActivity detail = openDetail(list);
		String shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Market square") && shown.contains("1 Main Street") && shown.contains("Anna Berg"));
		Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
		for (int id : new int[] {R.id.detail_edit, R.id.detail_delete, R.id.detail_export, R.id.detail_send, R.id.detail_share}) {
			assertTrue(menu.findItem(id).getTitle().toString(), menu.findItem(id).isVisible());
		}

		// The export item is expected to start a VIEW intent, while send and share start SEND
		// intents. Each chooser is titled with the location's name.
		String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND};
		int[] items = {R.id.detail_export, R.id.detail_send, R.id.detail_share};
		for (int i = 0; i < items.length; i++) {
			shadowOf(detail).clickMenuItem(items[i]);
			Intent chooser = next(detail).intent;
			Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(actions[i], sent.getAction());
			assertEquals("Market square", chooser.getStringExtra(Intent.EXTRA_TITLE));
		}

		shadowOf(detail).clickMenuItem(R.id.detail_edit);
		ShadowActivity.IntentForResult started = next(detail);
		assertEquals(1500, started.requestCode);
		LocationDetailSave form = open(started, LocationDetailSave.class);
		assertEquals("1 Main Street", field(form, R.id.location_place).getText().toString());
		assertEquals("Anna Berg", field(form, R.id.location_publisher_button).getText().toString());
		field(form, R.id.input_name).setText("Station");
		((CheckBox) form.findViewById(R.id.location_disabled)).setChecked(true);
		shadowOf(form).clickMenuItem(R.id.form_save);
		answer(detail, started, form);
		// Notes now read as empty rather than "null", because the form stores its empty notes
		// field as text.
		assertEquals("Station,2,1,1 Main Street,|", locations());
		assertEquals("Station", detail.getSupportActionBar().getSubtitle());
		assertTrue(texts(detail.getWindow().getDecorView()).contains("Station"));

		detail.findViewById(R.id.fab).performClick();
		started = next(detail);
		assertEquals(1500, started.requestCode);
		// The floating button starts the form with no _id, so it adds a location instead of
		// editing this one.
		assertFalse(started.intent.hasExtra("_id"));

		shadowOf(detail).clickMenuItem(R.id.detail_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", locations());
		// Deleting removes the location and its publisher links. The finished detail then hands
		// its result back, and the list is empty again.
		assertEquals("", publishers(1));
		answer(list, started, detail);
		assertEquals(0, list(list).getCount());
	}

	@Test
	public void placeFieldTakesThePickedPlace() {
		LocationListActivity list = openList();
		shadowOf(list).clickMenuItem(1);
		LocationDetailSave form = open(next(list), LocationDetailSave.class);
		TextView place = field(form, R.id.location_place);
		long now = SystemClock.uptimeMillis();
		// A tap near the right end of the place field is expected to open a map picker with
		// request code 627, using ACTION_PICK on a geo Uri.
		place.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, place.getWidth() - 2, 5, 0));
		place.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, place.getWidth() - 2, 5, 0));
		ShadowActivity.IntentForResult picker = next(form);
		assertEquals(627, picker.requestCode);
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals("geo", picker.intent.getData().getScheme());

		// A cancelled pick leaves the field empty.
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", place.getText().toString());
		// From "geo:48.5,11.25?q=2 Park Road" the query becomes the address text, and the two
		// coordinates are later stored as Latitude 48.5 and Longitude 11.25.
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("geo:48.5,11.25?q=" + Uri.encode("2 Park Road"))));
		assertEquals("2 Park Road", place.getText().toString());
		field(form, R.id.input_name).setText("Park");
		form.findViewById(R.id.location_group_1).performClick();
		shadowOf(form).clickMenuItem(R.id.form_save);
		assertEquals("2 Park Road,48.5,11.25|", rows(session -> session.queryRows("locations", "_id"), "Address", "Latitude", "Longitude"));
	}
}
