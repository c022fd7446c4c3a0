package base;

import android.content.Context;

import app.base.CursorListFragment;

/**
 * Picks the row layout variant: the header variants are for lists that show a header above the
 * rows; a null host (an adapter built outside a list) gets the plain layout.
 */
public final class LayoutResolver {
	private LayoutResolver() {
	}

	public static int pickLayout(Context context, CursorListFragment host, int plain, int header) {
		return host != null && host.getHeaderCount() > 0 ? header : plain;
	}

	/** membersHeader is the variant for a hosted list without a header. */
	public static int pickLayoutWithHeader(Context context, CursorListFragment host, int plain, int membersHeader, int header) {
		if (host == null)
			return plain;
		return host.getHeaderCount() > 0 ? header : membersHeader;
	}
}
