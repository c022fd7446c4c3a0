package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.service.common.AppUtils;
import com.service.meetingschedule.DatabaseSession;
import com.service.meetingschedule.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import util.ErrorHandler;

/**
 * The program's local database: a database file sent to the program (ACTION_SEND with the file
 * as EXTRA_STREAM) restores it in place of the current data.
 */
public class LocalBDPreference {
	/** The first bytes of every SQLite database file. */
	private static final byte[] SQLITE_HEADER = "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);

	/**
	 * True when the intent brings a file to restore: the user is asked to confirm, and the data
	 * is then replaced and the activity built again.
	 */
	public static boolean RestoringFile(final Activity activity, Intent intent) {
		if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return false;
		final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) return false;
		new AlertDialog.Builder(activity)
				.setIcon(AppUtils.getAlertIcon(activity))
				.setTitle(R.string.app_name)
				.setMessage(R.string.msg_restore_confirm)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (restore(activity, uri)) {
							ErrorHandler.showMessage(activity, R.string.msg_restore_done);
							activity.recreate();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}

	/** Copies the file over the database; a file that is no SQLite database is refused. */
	private static boolean restore(Activity activity, Uri uri) {
		File database = activity.getDatabasePath(DatabaseSession.DATABASE_NAME);
		File copy = new File(database.getPath() + ".restore");
		try {
			database.getParentFile().mkdirs();
			InputStream in = activity.getContentResolver().openInputStream(uri);
			if (in == null) throw new IOException(uri.toString());
			OutputStream out = new FileOutputStream(copy);
			byte[] header = new byte[SQLITE_HEADER.length];
			try {
				int read = 0;
				for (int n; read < header.length && (n = in.read(header, read, header.length - read)) > 0; ) read += n;
				if (read != header.length || !Arrays.equals(header, SQLITE_HEADER)) {
					ErrorHandler.showMessage(activity, R.string.msg_restore_invalid);
					return false;
				}
				out.write(header);
				byte[] buffer = new byte[8192];
				while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
			}
			finally {
				in.close();
				out.close();
			}
			new File(database.getPath() + "-journal").delete();
			new File(database.getPath() + "-wal").delete();
			new File(database.getPath() + "-shm").delete();
			if (!copy.renameTo(database)) throw new IOException(database.getPath());
			return true;
		}
		catch (IOException ex) {
			ErrorHandler.handleError(ex, activity);
			return false;
		}
		finally {
			copy.delete();
		}
	}
}
