package permissions;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.service.common.AppUtils;

/**
 * Asks for the contacts permission, which lets the lists show the people's contact data and
 * photos. When it is granted already, the listener reloads at once; otherwise the activity gets
 * the answer in onRequestPermissionsResult under REQUEST_CODE, and reloads when it is granted.
 */
public class PermissionRequest {
	public static final int REQUEST_CODE = 21;
	public static final String PERMISSION = Manifest.permission.READ_CONTACTS;
	private final Activity activity;
	private final AppUtils.Reloadable listener;

	public PermissionRequest(Activity activity, AppUtils.Reloadable listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void start() {
		if (AppUtils.hasPermission(activity, PERMISSION)) {
			listener.reload();
		} else {
			ActivityCompat.requestPermissions(activity, new String[] { PERMISSION }, REQUEST_CODE);
		}
	}
}
