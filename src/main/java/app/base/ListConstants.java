package app.base;

import com.service.meetingschedule.R;

/**
 * String resources of CursorListFragment: empty list, loading, and the row count format (%d).
 */
public final class ListConstants {
	public static final int EMPTY_TEXT = R.string.list_empty;
	public static final int LOADING_TEXT = R.string.list_loading;
	public static final int ROW_COUNT_FORMAT = R.string.list_row_count;

	private ListConstants() {
	}
}
