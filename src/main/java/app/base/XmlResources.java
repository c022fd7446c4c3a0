package app.base;

import com.service.meetingschedule.R;

/**
 * Preference XML resources of the shared settings screens.
 */
public final class XmlResources {
	public static final int PREFERENCE_HEADERS = R.xml.preference_headers;
	public static final int ABOUT_PREFERENCES = R.xml.about_preferences;
	public static final int LANGUAGE_PREFERENCES = R.xml.language_preferences;

	private XmlResources() {
	}
}
