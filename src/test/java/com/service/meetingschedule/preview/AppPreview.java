package com.service.meetingschedule.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.service.meetingschedule.DatabaseSession;
import com.service.meetingschedule.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric, as a device would, and writes what it shows to
 * target/preview/: a PNG screenshot and a text dump of the view tree.
 * Run: mvn -q test-compile exec:exec@preview   (not a surefire test: the name doesn't end in Test)
 * With -Dpreview.sql=FILE the SQL statements of FILE (one per line) are run on the program's
 * database, created by DatabaseSession, before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppPreview {
	static File out = new File(System.getProperty("preview.dir", "target/preview"));

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(AppPreview.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.out.println("preview: " + (r.wasSuccessful() ? "ok" : "FAILED") + ", files in " + out.getAbsolutePath());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String sql = System.getProperty("preview.sql", "");
		if (!sql.isEmpty()) {
			Context context = RuntimeEnvironment.getApplication();
			DatabaseSession session = new DatabaseSession(context, false);
			session.open();
			session.close();
			SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DatabaseSession.DATABASE_NAME).getPath(), null, 0);
			for (String line : Files.readAllLines(new File(sql).toPath())) {
				if (!line.isBlank() && !line.startsWith("--")) db.execSQL(line);
			}
			db.close();
		}
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 50; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
		save(a, "start");
	}

	static void save(Activity a, String name) throws Exception {
		out.mkdirs();
		View root = a.getWindow().getDecorView().getRootView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (OutputStream os = new FileOutputStream(new File(out, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		StringBuilder sb = new StringBuilder();
		dump(root, 0, sb);
		Files.writeString(new File(out, name + ".txt").toPath(), sb);
		System.out.print(sb);
	}

	static void dump(View v, int depth, StringBuilder sb) {
		sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
		if ((v.getId() >>> 24) != 0) { // skip generated ids such as 0x00ff0001
			try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
		}
		if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
		sb.append(v.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
		}
	}
}
