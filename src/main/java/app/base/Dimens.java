/*
 * Holds a dimension resource id as a static constant, in a class that cannot be instantiated.
 */
package app.base;

import com.service.meetingschedule.R;

/**
 * Dimension resources of CursorListFragment.
 */
public final class Dimens {
	public static final int outterPadding = R.dimen.outter_padding;

	/**
	 * Private, so that only the static constant is ever used.
	 */
	private Dimens() {
	}
}
