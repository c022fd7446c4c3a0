package search;

import android.view.MenuItem;

/**
 * Helpers for the search item of a screen's menu.
 */
public class SearchHelper {

	/** Opens the search item's field; nothing happens for a missing item. */
	public static void expand(MenuItem searchItem) {
		if (searchItem != null) {
			searchItem.expandActionView();
		}
	}
}
