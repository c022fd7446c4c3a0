package app.base;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application under the tests (robolectric.properties). Each test runs on folders of its own,
 * while FileProvider keeps the folders it first saw for the whole run; they are forgotten here.
 */
public class TestAppApplication extends AppApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}
}
