package app.base;

import com.service.meetingschedule.R;

/**
 * Layouts of CursorListFragment: the list with its empty view, the count footer and the header.
 */
public final class LayoutIds {
	public static final int LIST_CONTENT = R.layout.list_content;
	public static final int COUNT_FOOTER = R.layout.list_count_footer;
	public static final int DEFAULT_HEADER = R.layout.list_header;

	private LayoutIds() {
	}
}
