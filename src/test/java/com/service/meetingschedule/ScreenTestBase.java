package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Opens the screens of the talks, speakers, events and invitations as the main screen's tray does. */
public abstract class ScreenTestBase extends MainScreenTestBase {

	protected static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return values;
	}

	private static ShadowActivity.IntentForResult last;

	/** What the app started last (a screen or a chooser), or null; the record of started screens is emptied. */
	protected static ShadowActivity.IntentForResult launched(Activity activity) {
		ShadowActivity.IntentForResult started = null;
		for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			started = last = next;
		}
		shadowOf(activity).clearNextStartedActivities();
		return started;
	}

	/** Waits for the started screen (a task on a thread may start it) and gives its intent. */
	protected static Intent awaitLaunched(Activity activity) {
		for (int i = 0; i < 300; i++) {
			ShadowActivity.IntentForResult started = launched(activity);
			if (started != null) {
				return started.intent;
			}
			idle();
		}
		throw new AssertionError("nothing started");
	}

	/** Taps the tray entry titled title on the page and gives what it started, checked against the class. */
	protected static ShadowActivity.IntentForResult tapTray(MainActivity main, int page, int title, Class<?> screen) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
		idle();
		for (View view : main.findViewById(R.id.action_tray_container).getTouchables()) {
			if (view instanceof TextView && main.getString(title).contentEquals(((TextView) view).getText())) {
				view.performClick();
			}
		}
		ShadowActivity.IntentForResult started = launched(main);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Starts the screen an intent names, as the system does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(screen, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen the activity started last, started in turn. */
	protected static <T extends Activity> T next(Activity activity) {
		return start(launched(activity).intent);
	}

	/** Hands the result of finished, as it ended, back to caller for the request that started it. */
	protected static void handBack(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
		shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** As handBack, for the screen started last. */
	protected static void handBack(Activity caller, Activity finished) {
		launched(caller);
		handBack(caller, last, finished);
	}

	/** Long-presses the row at position and picks the entry titled entry from its context menu; gives the menu's titles. */
	protected static String contextMenu(ListView list, int position, String entry) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			titles.append(items.getItem(i)).append('|');
			if (String.valueOf(items.getItem(i)).equals(entry)) {
				menu.getListView().performItemClick(null, i, i);
			}
		}
		idle();
		return titles.toString();
	}

	protected static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The texts the rows of the list show, "|" after each. */
	protected static String rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			collect(adapter.getView(i, null, list), texts);
		}
		return texts.toString();
	}
}
