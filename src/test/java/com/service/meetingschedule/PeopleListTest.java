/*
 * Tests that the people lists opened from the main screen's pages show the right rows, and that
 * sort, grouping, the group filter and search change which rows appear and in what order. Each
 * test puts groups and persons in, starts the main screen with every profile on and opens a list
 * from a page's tray. It then compares the row texts, with their parts joined by " | ", or just
 * their first texts, against expected strings. In the full lists the last first text is the count
 * row, such as "4 items".
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** L1 the lists and their rows; L2 search, sort, group, filter and count. */
public class PeopleListTest extends PeopleTestBase {

	@Test
	public void eachListBindsItsRows() throws Exception {
		// A small PNG in the files folder, so that Carl's thumbnailUri points to an image that his
		// row can load.
		File photo = new File(app().getFilesDir(), "carl.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		long south = group("South");
		person("Anna Berg", "SexMF", 0, "Status", 1, "InitialCall", 1, "ReturnVisits", 1, "Frequency", 50, "Email", "anna@example.org");
		long carl = person("Carl Dahl", "SexMF", 1, "Status", 3, "Pioneer", 1, "Prayers", 1, "FieldServiceMeeting", 1, "Transport", 1,
				"idGroup", south, "IdContact", 7, "thumbnailUri", "file://" + photo.getPath());
		person("Dora Dahl", "SexMF", 0, "idFamily", carl);
		shadowOf(app()).grantPermissions("android.permission.READ_CONTACTS");

		// Students: from the midweek page; abilities and frequency
		MainActivity main = startPeople();
		StudentListActivity students = openList(main, 0);
		assertEquals(app().getString(R.string.title_students), students.getTitle());
		assertEquals("Anna Berg | Initial call, Return visit | 50%", row(students, "Anna Berg"));
		assertEquals(3, rows(students).size());
		// Carl's row is the list's second child, after Anna's.
		ImageView carlPhoto = (ImageView) list(students).getChildAt(1).findViewById(R.id.photo);
		assertTrue(carlPhoto.getDrawable() instanceof BitmapDrawable);

		// Publishers: from the field-service page; field-service lines and group
		StudentListActivity publishers = openList(main, 2);
		assertEquals(app().getString(R.string.title_publishers), publishers.getTitle());
		String carlRow = row(publishers, "Carl Dahl");
		assertTrue(carlRow, carlRow.contains("Field service meeting") && carlRow.contains("Transport") && carlRow.contains("South"));
		// Dora, put in without a Status, is not listed among the publishers.
		assertNull(row(publishers, "Dora Dahl"));

		// Brothers: from the attendants page; the roles summary
		StudentListActivity brothers = openList(main, 3);
		// Carl is the only person put in with SexMF 1, and he is the only row.
		assertEquals(1, rows(brothers).size());
		assertTrue(rows(brothers).get(0), rows(brothers).get(0).startsWith("Carl Dahl | Midweek meeting"));
		assertTrue(rows(brothers).get(0).contains("Prayers"));

		// Contacts: the options menu's assistant students; phone and e-mail
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
		// The options menu is opened with the midweek page current.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.actionView));
		StudentListActivity contacts = open(shadowOf(main).getNextStartedActivity());
		assertEquals("Anna Berg | anna@example.org", row(contacts, "Anna Berg"));
		assertEquals("Carl Dahl", row(contacts, "Carl Dahl"));

		// Family view of Carl
		ActivityHelper.openStudentMultiSelect(main, carl, "Carl Dahl", false);
		StudentListActivity family = open(shadowOf(main).getNextStartedActivity());
		// A header row comes first, then Carl and Dora, whom idFamily links to Carl.
		assertEquals("[Family of Carl Dahl, Carl Dahl | None, Dora Dahl | None]", rows(family).toString());
	}

	@Test
	public void searchSortGroupFilterAndCount() throws Exception {
		long north = group("North");
		long south = group("South");
		person("Anna Berg", "LastName", "Berg", "idGroup", north, "YearBirth", 1990, "YearBapt", 2005, "Frequency", 50);
		person("Bo Zeller", "LastName", "Zeller", "idGroup", south, "YearBirth", 1980, "YearBapt", 2010, "Frequency", 10);
		person("Cy Adams", "LastName", "Adams", "idGroup", north, "YearBirth", 2000, "YearBapt", 2001, "Frequency", 90);
		person("Di Nolan", "LastName", "Nolan", "YearBirth", 1970, "MonthBirth", 1, "DayBirth", 1, "YearBapt", 2020, "Frequency", 30);
		StudentListActivity list = openList(startPeople(), 0);
		assertEquals("[Anna Berg, Bo Zeller, Cy Adams, Di Nolan, 4 items]", names(list));

		// Entry 12 orders by Frequency, highest first: Cy 90, Anna 50, Di 30, Bo 10.
		menu(list, 12);
		assertEquals("[Cy Adams, Anna Berg, Di Nolan, Bo Zeller, 4 items]", names(list));
		// Entry 13 orders by YearBirth, oldest first (Di 1970 to Cy 2000), and a second pick
		// reverses that order.
		menu(list, 13);
		assertEquals("[Di Nolan, Bo Zeller, Anna Berg, Cy Adams, 4 items]", names(list));
		assertTrue(row(list, "Di Nolan"), row(list, "Di Nolan").contains("Age: "));
		menu(list, 13);
		assertEquals("[Cy Adams, Anna Berg, Bo Zeller, Di Nolan, 4 items]", names(list));
		// Entry 21 orders by YearBapt, earliest first: Cy 2001, Anna 2005, Bo 2010, Di 2020.
		menu(list, 21);
		assertEquals("[Cy Adams, Anna Berg, Bo Zeller, Di Nolan, 4 items]", names(list));
		// Entry 22 orders by last name from Z down: Zeller, Nolan, Berg, Adams.
		menu(list, 22);
		assertEquals("[Bo Zeller, Di Nolan, Anna Berg, Cy Adams, 4 items]", names(list));
		menu(list, 11);
		// The sort picked last is kept under IdMenuSort in the studentsStudents preferences.
		assertEquals(11, app().getSharedPreferences("studentsStudents", 0).getInt("IdMenuSort", 0));

		menu(list, R.id.menu_group_by);
		// Each group header is followed by its members, and Di, who has no group, falls under
		// Others; the second pick turns grouping off again.
		assertEquals("[North, Anna Berg, Cy Adams, South, Bo Zeller, Others, Di Nolan, 4 items]", names(list));
		menu(list, R.id.menu_group_by);

		((View) list.getSupportActionBar().getCustomView()).performClick();
		// The filter dialog's entry 1 is South, which leaves only Bo and no count row.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("[Bo Zeller]", names(list));
		assertEquals("South", ((TextView) ((ViewGroup) list.getSupportActionBar().getCustomView()).getChildAt(1)).getText());
		((View) list.getSupportActionBar().getCustomView()).performClick();
		// Entry 2 brings the filter back to All.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals("All", ((TextView) ((ViewGroup) list.getSupportActionBar().getCustomView()).getChildAt(1)).getText());

		// The search item has id 0.
		MenuItem search = shadowOf(list).getOptionsMenu().findItem(0);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("Ber", false);
		idle();
		assertEquals("[Anna Berg]", names(list));
		search.collapseActionView();
		idle();
		// Once the search closes, the four names and the count row give five comma-separated
		// parts.
		assertEquals(5, names(list).split(",").length);
	}
}
