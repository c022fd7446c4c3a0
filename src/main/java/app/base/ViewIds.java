package app.base;

import com.service.meetingschedule.R;

/**
 * Views inside the CursorListFragment footer and header layouts.
 */
public final class ViewIds {
	public static final int COUNT_TEXT = R.id.count_text;
	public static final int HEADER_TEXT = R.id.header_text;
	public static final int HEADER_DIVIDER = R.id.header_divider;

	private ViewIds() {
	}
}
