package com.service.meetingschedule;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the main screen as the launcher does, on rows that a test puts in through DatabaseSession. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenTestBase {

	/** Runs the main looper until the loaders' background work has been delivered. */
	protected static void idle() {
		for (int i = 0; i < 40; i++) {
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Inserts a row the way the program's forms save one. */
	protected static long insert(String table, ContentValues values) {
		DatabaseSession session = new DatabaseSession(RuntimeEnvironment.getApplication(), false);
		session.open();
		try {
			return session.saveRow(table, 0, values);
		}
		finally {
			session.close();
		}
	}
}
