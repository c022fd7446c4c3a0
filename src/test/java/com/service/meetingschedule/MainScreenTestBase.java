package com.service.meetingschedule;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the main screen as the launcher does, on rows that a test puts in through DatabaseSession. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenTestBase {

	/**
	 * FileProvider keeps the files folder of the first test that shares a file in a static cache, but each test has
	 * a folder of its own: the exports of a later test would find no root.
	 */
	@Before
	public void forgetFileRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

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
