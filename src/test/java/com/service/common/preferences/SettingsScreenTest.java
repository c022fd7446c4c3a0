/*
 * Drives the settings screens under Robolectric the way a user does: it opens the settings
 * activity on one fragment, takes that fragment once the main looper has idled, taps preference
 * items through the screen's own list adapter, and reads the intents or dialogs those taps
 * produce. The three public static helpers are meant to be called in that order: open, then
 * fragmentOf, then tap by key. The tests check the header titles, the intents of the About items,
 * the change-list dialog, and that the language and twelve-hour choices end up in shared
 * preferences.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.service.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric builds the activities, fragments and dialogs in the JVM, and its shadows record the
 * activities started and the dialogs shown, which the assertions read back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	/** The settings screen as the program opens it, showing the screen of the given fragment. */
	public static PreferenceActivity open(Class<? extends Fragment> fragment) {
		// EXTRA_SHOW_FRAGMENT names the fragment class to show, and EXTRA_NO_HEADERS skips the
		// header list, so the activity opens directly on that single screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		// setup() takes the activity through create, start and resume. Fragment work it posts may
		// still be waiting, which is why fragmentOf idles the looper before reading the fragment.
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	public static PreferenceFragment fragmentOf(Activity activity) {
		// Runs the work posted to the main looper, such as pending fragment transactions. Without
		// it the fragment list can still be empty, and get(0) would throw.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the first fragment, so the activity must hold only the screen being shown.
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/** Taps the item with this key as a user would in the screen's list. */
	public static Intent tap(PreferenceFragment fragment, String key) {
		// Works through the root adapter instead of calling the preference directly, so the tap
		// takes the same path as a list click: PreferenceScreen.onItemClick with the item's
		// adapter position.
		PreferenceScreen root = fragment.getPreferenceScreen();
		ListAdapter adapter = root.getRootAdapter();
		Preference preference = fragment.findPreference(key);
		// The position is found by scanning with an identity match, because adapter positions also
		// count categories and other items. For that reason the preference's index in its own
		// group cannot be used.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				// Only the position is supplied; the view arguments are null and the id is 0.
				root.onItemClick(null, null, i, 0);
				// Returns the next activity the shadow recorded. This is null when the tap started
				// none, as for items that only store a value or show a dialog.
				return shadowOf(fragment.getActivity()).getNextStartedActivity();
			}
		}
		// A key whose preference is not in the adapter fails the test and names the key.
		throw new AssertionError("no item " + key);
	}

	/**
	 * Checks that the intent is a chooser and returns the intent it wraps, which carries the
	 * action, data and extras the tests assert on.
	 */
	private static Intent inner(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Starts the intent that AppUtils.openSettings recorded, unchanged, so the activity receives
	 * exactly the extras that call put in it.
	 */
	@Test
	public void openSettingsShowsTheHeaders() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtils.openSettings(caller);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ListView list = settings.getListView();
		String[] titles = {"General", "Local congregation", "Congregation tasks", "Export", "Language", "About"};
		// The header count must match exactly, so adding or removing a header means editing titles
		// as well.
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((PreferenceActivity.Header) list.getAdapter().getItem(i)).getTitle(settings.getResources()).toString());
		}

		// Position 5 is the last entry in titles. Clicking it must show the About fragment in
		// place of the header list.
		list.performItemClick(null, 5, 0);
		assertTrue(fragmentOf(settings) instanceof AboutPreferenceFragment);
	}

	@Test
	public void aboutItemsSendTheirIntents() {
		PreferenceFragment about = fragmentOf(open(AboutPreferenceFragment.class));

		// The mail items open inside a chooser, so inner unwraps them before the action, recipient
		// and subject are checked.
		Intent mail = inner(tap(about, "PrefSupportDeveloper"));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:developer@mail.example", mail.getDataString());
		assertEquals("Meeting Schedule 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(mail.getStringExtra(Intent.EXTRA_TEXT));
		// The other mail item is also wrapped in a chooser but carries no EXTRA_TEXT, unlike the
		// support item above.
		assertFalse(inner(tap(about, "PrefAboutDeveloper")).hasExtra(Intent.EXTRA_TEXT));

		Intent videos = tap(about, "PrefAboutVideos");
		assertEquals(Intent.ACTION_VIEW, videos.getAction());
		assertEquals("https://www.youtube.com/@ExampleChannel", videos.getDataString());
		assertEquals("Watch how to use the app on YouTube", about.findPreference("PrefAboutVideos").getSummary().toString());

		// The rate item's intent is read directly from tap, without inner, so it is not wrapped in
		// a chooser.
		assertEquals("market://details?id=com.service.meetingschedule", tap(about, "PrefAboutRate").getDataString());

		Intent share = inner(tap(about, "PrefAboutRecommend"));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.service.meetingschedule"));

		assertEquals("Version 1.0 (1)", about.findPreference("PrefAboutVersion").getSummary().toString());

		Preference privacy = about.findPreference("PrefAboutPrivacyPolicy");
		assertEquals("Privacy policy", privacy.getTitle().toString());
		assertEquals("https://example.com/privacy", privacy.getSummary().toString());
		assertEquals("https://example.com/privacy", tap(about, "PrefAboutPrivacyPolicy").getDataString());
	}

	/**
	 * This item starts no activity. It shows a dialog, which is read as the latest dialog and must
	 * list at least one entry.
	 */
	@Test
	public void whatsNewShowsTheChangeList() {
		PreferenceFragment about = fragmentOf(open(AboutPreferenceFragment.class));
		tap(about, "PrefAboutVersionWhatsNew");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getListView().getAdapter().getCount() > 0);
	}

	@Test
	public void languageAndTwelveHourChoicesAreStored() {
		PreferenceFragment language = fragmentOf(open(LanguagePreferenceFragment.class));
		// The twelve-hour setting is false on a fresh install, and one tap on its item turns it
		// on.
		assertFalse(LanguagePreference.UseFormat12H(language.getActivity()));

		tap(language, LanguagePreference.KEY_FORMAT_12H);
		assertTrue(LanguagePreference.UseFormat12H(language.getActivity()));

		tap(language, LanguagePreference.KEY_LANGUAGE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The language list's item at position 2 is expected to be stored as "es" and shown as
		// "Español".
		dialog.getListView().performItemClick(null, 2, 2);
		dialog.dismiss(); // the item's own dismiss is posted to the dialog's window, which Robolectric does not run
		// Runs the work posted by the click and the dismiss, so the stored value and the summary
		// are updated before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("es", language.getPreferenceManager().getSharedPreferences().getString(LanguagePreference.KEY_LANGUAGE, null));
		assertEquals("Español", language.findPreference(LanguagePreference.KEY_LANGUAGE).getSummary().toString());
	}
}
