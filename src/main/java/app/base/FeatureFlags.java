package app.base;

import com.service.meetingschedule.R;

/**
 * Bool resources that switch optional parts of the shared screens on or off.
 */
public final class FeatureFlags {
	public static final int PRIVACY_POLICY_TITLE_ENABLED = R.bool.privacy_policy_title_enabled;
	public static final int ABOUT_CATEGORY_ENABLED = R.bool.about_category_enabled;

	private FeatureFlags() {
	}
}
