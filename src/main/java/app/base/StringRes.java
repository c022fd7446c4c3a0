package app.base;

import com.service.meetingschedule.R;

/**
 * String resources that the shared screens (com.service.common) take from the application.
 */
public final class StringRes {
	public static final int FEEDBACK_MESSAGE = R.string.feedback_message;
	public static final int VIDEOS_TITLE = R.string.videos_title;
	public static final int VIDEOS_SUMMARY = R.string.videos_summary;
	public static final int PRIVACY_POLICY_TITLE = R.string.privacy_policy_title;

	private StringRes() {
	}
}
