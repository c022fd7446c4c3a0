/*
 * Drives the speaker list and the special-event list from the main screen's tray through adding,
 * editing, opening and deleting records. Screens are started from the intents they launch, using
 * start and next. Each finished form is passed back with handBack before the list's row texts are
 * compared. The events test also hands the event list's result back to the main screen and checks
 * that the weekend page's row for the event opens the event form.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.RecordFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** P4 and P5: speakers (tray entry 10) and special events (tray entry 29), as the main screen opens them. */
public class SpeakersEventsTest extends ScreenTestBase {
	/**
	 * The item id clicked on the forms to save them.
	 */
	private static final int SAVE = 2131296482;

	/**
	 * Each list screen's content view has the list as its first child.
	 */
	private static ListView list(Activity activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Picking Delete asks a question first, and its positive button must be clicked before the row
	 * goes.
	 */
	private static void deleteFirst(Activity activity) {
		contextMenu(list(activity), 0, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void speakersAreListedByModeAddedEditedOpenedAndDeleted() {
		long north = insert("congregations", values("Name", "North"));
		insert("speakers", values("FullName", "Paul Home"));
		insert("speakers", values("FullName", "Victor Visit", "Visiting", 1, "idCongregation", north));
		SpeakerListActivity speakers = start(tapTray(startMain().get(), 1, R.string.lbl_speakerNames, SpeakerListActivity.class).intent);
		// A visiting speaker's row also shows his congregation's name, here North.
		assertEquals("Paul Home|Victor Visit|North|", rows(list(speakers)));
		// After menu item 2 is clicked, only the visiting speaker is listed.
		shadowOf(speakers).clickMenuItem(2);
		assertEquals("Victor Visit|North|", rows(list(speakers)));

		// With only visiting speakers listed, menu item 10 starts a new-speaker form with Visiting
		// set to 1.
		shadowOf(speakers).clickMenuItem(10);
		ShadowActivity.IntentForResult started = launched(speakers);
		assertEquals(1, started.intent.getIntExtra("Visiting", 0));
		SpeakerDetailSave form = start(started.intent);
		((EditText) form.findViewById(R.id.form_full_name)).setText("Sam Visit");
		shadowOf(form).clickMenuItem(SAVE);
		handBack(speakers, started, form);
		// The new speaker is listed first and shows no congregation, since none was set on the
		// form.
		assertEquals("Sam Visit|Victor Visit|North|", rows(list(speakers)));

		contextMenu(list(speakers), 1, "Edit");
		form = next(speakers);
		assertEquals("Victor Visit", ((EditText) form.findViewById(R.id.form_full_name)).getText().toString());
		// Editing passes the speaker's congregation id as an extra.
		assertEquals(north, form.getIntent().getLongExtra("idCongregation", 0));

		list(speakers).performItemClick(null, 0, list(speakers).getItemIdAtPosition(0));
		Activity detail = next(speakers);
		assertTrue(detail instanceof SpeakerDetailActivity);
		StringBuilder shown = new StringBuilder();
		collect(detail.getWindow().getDecorView(), shown);
		assertTrue(shown.toString(), shown.toString().contains("FullName: Sam Visit") && shown.toString().contains("Visiting: 1"));

		// The first row is now Sam Visit; after deletion the list has its result set to OK.
		deleteFirst(speakers);
		assertEquals("Victor Visit|North|", rows(list(speakers)));
		assertEquals(Activity.RESULT_OK, shadowOf(speakers).getResultCode());
	}

	@Test
	public void eventsAreAddedShownOnTheirWeekEditedAndDeleted() {
		MainActivity main = startMain().get();
		ShadowActivity.IntentForResult opened = tapTray(main, 2, R.string.lbl_specialEvents, SpecialEventsListActivity.class);
		SpecialEventsListActivity events = start(opened.intent);
		shadowOf(events).clickMenuItem(10);
		SpecialEventsDetailSave form = next(events);
		// A new event's date field starts at today's date.
		assertEquals(RecordFactory.today().format(form), ((EditText) form.findViewById(R.id.form_date)).getText().toString());
		shadowOf(form).clickMenuItem(SAVE);
		// Saving with no title is refused, so the form stays open.
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.form_title)).setText("Assembly");
		((Spinner) form.findViewById(R.id.form_week_type)).setSelection(1);
		shadowOf(form).clickMenuItem(SAVE);
		handBack(events, form);
		assertEquals("Assembly|", rows(list(events)));

		// the main screen shows the event on its week, and the row of that week opens it
		handBack(main, opened, events);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
		idle();
		// The weekend list is found in the MeetingScheduleFragment3 page after the pager has moved
		// to page 1.
		ListView weekend = null;
		for (Fragment page : main.getSupportFragmentManager().getFragments()) {
			if (page instanceof MeetingScheduleFragment3) {
				weekend = page.getView().findViewById(android.R.id.list);
			}
		}
		for (int i = 0; i < weekend.getAdapter().getCount(); i++) {
			StringBuilder row = new StringBuilder();
			collect(weekend.getAdapter().getView(i, null, weekend), row);
			if (row.toString().contains("Circuit assembly")) {
				weekend.performItemClick(null, i, weekend.getItemIdAtPosition(i));
			}
		}
		ShadowActivity.IntentForResult started = launched(main);
		// The event row starts the event form with request code 510 and the event's Title extra.
		assertEquals(510, started.requestCode);
		assertEquals("Assembly", started.intent.getStringExtra("Title"));

		list(events).performItemClick(null, 0, list(events).getItemIdAtPosition(0));
		form = next(events);
		// The week type chosen by selecting item 1 in the spinner shows as Circuit assembly when
		// the event is reopened.
		assertEquals("Circuit assembly", ((Spinner) form.findViewById(R.id.form_week_type)).getSelectedItem());
		((EditText) form.findViewById(R.id.form_notes)).setText("Hall B");
		shadowOf(form).clickMenuItem(SAVE);
		handBack(events, form);
		// The notes appear as the row's second text after the title.
		assertEquals("Assembly|Hall B|", rows(list(events)));

		deleteFirst(events);
		// With its only event deleted, the list shows no text at all.
		assertEquals("", rows(list(events)));
	}
}
