package export;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.service.common.AppUtils;
import com.service.meetingschedule.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import report.ReportBuilder;
import report.ReportCallback;
import report.ReportDocument;
import report.ReportDocument.ReportSection;
import util.ErrorHandler;

/**
 * Writes report documents as HTML files into the app's "exports" folder and hands them on:
 * Export opens the file in a viewer, Share offers it to any app, Send to a mail app. The files
 * are passed on through the FileProvider "<package>.fileprovider".
 */
public class ExportManager {
    public static final String MIME_TYPE = "text/html";

    public enum ExportAction { Export, Share, Send }

    public enum PromptState { Granted, Asked }

    /** A file to read (an import) or the place the next report is written to. */
    public static class ExportSession {
        private Uri uri;

        public ExportSession() {
        }

        public ExportSession(Uri uri) {
            this.uri = uri;
        }

        /** The file given or last written, null before. */
        public Uri getUri() {
            return uri;
        }

        /** Records a file written by other means (the PDF writer) as this session's file. */
        public void setUri(Uri uri) {
            this.uri = uri;
        }

        /** True when the exports folder exists or could be made; else the user is told. */
        public boolean canExport(Activity activity, ExportAction action) {
            File folder = folder(activity);
            if (folder.isDirectory() || folder.mkdirs()) {
                return true;
            }
            ErrorHandler.handleError(new IOException(folder.getPath()), activity);
            return false;
        }

        public boolean isReady(Activity activity, ExportAction action) {
            return canExport(activity, action);
        }

        public boolean isAllowed(Activity activity, ExportAction action) {
            return canExport(activity, action);
        }

        public boolean canRun(Activity activity, ExportAction action) {
            return canExport(activity, action);
        }

        public boolean canImport(Activity activity, ExportAction action) {
            return canExport(activity, action);
        }

        public boolean begin(Activity activity, ExportAction action) {
            return canExport(activity, action);
        }

        public boolean canStart(Activity activity, ExportAction action) {
            return canExport(activity, action);
        }

        /**
         * Writes the document to "name.html" in the exports folder and returns its shareable
         * Uri, or null (the user is told) when it could not be written or holds no data.
         */
        public Uri buildReport(Activity activity, ReportDocument document, String name) {
            if (document.isEmpty()) {
                ErrorHandler.showMessage(activity, R.string.export_nothing);
                return null;
            }
            File file = new File(folder(activity), name.replaceAll("[\\\\/:*?\"<>|\\n]", "_") + ".html");
            try {
                Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    document.write(out);
                } finally {
                    out.close();
                }
                return uri = uriFor(activity, file);
            } catch (Exception e) {
                ErrorHandler.handleError(e, activity);
                return null;
            }
        }

        public Uri buildFile(Activity activity, ReportDocument document, String name) {
            return buildReport(activity, document, name);
        }

        public Uri saveReport(Activity activity, ReportDocument document, String name) {
            return buildReport(activity, document, name);
        }

        /** The file is named after the title, followed by the subtitle when there is one. */
        public Uri buildFile(Activity activity, ReportDocument document, String title, String subtitle) {
            return buildReport(activity, document,
                    subtitle == null || subtitle.length() == 0 ? title : title + " " + subtitle);
        }

        public Uri writeReport(Activity activity, ReportDocument document, String title, String subtitle) {
            return buildFile(activity, document, title, subtitle);
        }
    }

    public static ExportSession getSession(Activity activity) {
        return new ExportSession();
    }

    public static ExportSession session(Activity activity) {
        return getSession(activity);
    }

    public static ExportSession openSession(Activity activity) {
        return getSession(activity);
    }

    /** An import hand-off is a file written and passed on like any export. */
    public static ExportAction asImport(ExportAction action) {
        return action;
    }

    public static ExportAction toAction(ExportAction action) {
        return asImport(action);
    }

    public static ExportAction permissionOf(ExportAction action) {
        return asImport(action);
    }

    /** The request of the storage permission; the activity runs the pending export once it is granted. */
    public static final int REQUEST_STORAGE = 8501;

    /** Granted when the storage permission is there; else it is asked for (REQUEST_STORAGE). */
    public static PromptState getState(Activity activity) {
        if (AppUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return PromptState.Granted;
        }
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        return PromptState.Asked;
    }

    /** A file opened with the app (ACTION_VIEW), as the import of a backup file. */
    public static boolean isImportIntent(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction());
    }

    public static File folder(Context context) {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "exports");
    }

    public static Uri uriFor(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Hands the written file on as the action says, through a chooser titled title. subtitle (or
     * message, when given) is the text of a shared file. code, iconRes and label identify the
     * export to the caller and are not needed to pass the file on.
     */
    public static void sendFile(ExportAction action, Uri uri, Activity activity, String title, String subtitle,
            int code, int iconRes, String message, String label) {
        exportWithAttachments(action, uri, activity, title, subtitle, code, iconRes, message, label, new String[0]);
    }

    public static void shareFile(ExportAction action, Uri uri, Activity activity, String title, String subtitle,
            int code, int iconRes, String message, String label) {
        sendFile(action, uri, activity, title, subtitle, code, iconRes, message, label);
    }

    public static void shareReport(ExportAction action, Uri uri, Activity activity, String title, String subtitle,
            int code, int iconRes, String message, String label) {
        sendFile(action, uri, activity, title, subtitle, code, iconRes, message, label);
    }

    public static void exportFile(ExportAction action, Uri uri, Activity activity, String title, String subtitle,
            int code, int iconRes, String message, String label) {
        sendFile(action, uri, activity, title, subtitle, code, iconRes, message, label);
    }

    /** As sendFile; the files at the attachment paths are shared along with uri. */
    public static void exportWithAttachments(ExportAction action, Uri uri, final Activity activity, String title,
            String subtitle, int code, int iconRes, String message, String label, String[] attachments) {
        Intent intent;
        if (action == ExportAction.Export) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MIME_TYPE);
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);
            for (String path : attachments) {
                uris.add(uriFor(activity, new File(path)));
            }
            intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                    .setType(action == ExportAction.Send ? "message/rfc822" : MIME_TYPE)
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, message != null ? message : subtitle);
            if (uris.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent chooser = Intent.createChooser(intent, title);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(chooser);
            }
        });
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void closeQuietly(Cursor cursor) {
        closeCursor(cursor);
    }

    /** Writes the cursor into section as the builder says, then closes the cursor. */
    public static void renderReport(Activity activity, ReportSection section, Cursor cursor,
            ReportBuilder builder, ReportCallback callback) {
        try {
            builder.write(section, callback);
        } finally {
            closeCursor(cursor);
        }
    }

    public static void exportReport(Activity activity, ReportSection section, Cursor cursor,
            ReportBuilder builder, ReportCallback callback) {
        renderReport(activity, section, cursor, builder, callback);
    }

    public static void runImport(Activity activity, ReportSection section, Cursor cursor,
            ReportBuilder builder, ReportCallback callback) {
        renderReport(activity, section, cursor, builder, callback);
    }

    /**
     * Writes the cursor as one table (section sectionName, or title when null) under title and
     * subtitle, saves it and hands it on as sendFile does; without rows the user is told and
     * nothing is written. The cursor is closed in every case.
     */
    public static void exportTable(ExportAction action, Cursor cursor, ReportBuilder builder, String sectionName,
            ReportCallback callback, Activity activity, String title, String subtitle, int code, int iconRes,
            String message, String label) {
        try {
            ExportSession session = getSession(activity);
            if (cursor == null || cursor.getCount() == 0) {
                ErrorHandler.showMessage(activity, R.string.export_nothing);
                return;
            }
            if (!session.canExport(activity, action)) {
                return;
            }
            ReportDocument document = new ReportDocument();
            ReportSection section = document.addSection(sectionName == null ? title : sectionName);
            section.setTitle(title);
            section.setSubtitle(subtitle);
            builder.write(section, callback);
            Uri uri = session.buildFile(activity, document, title, subtitle);
            if (uri != null) {
                sendFile(action, uri, activity, title, subtitle, code, iconRes, message, label);
            }
        } finally {
            closeCursor(cursor);
        }
    }

    public static void exportCursor(ExportAction action, Cursor cursor, ReportBuilder builder, String sectionName,
            ReportCallback callback, Activity activity, String title, String subtitle, int code, int iconRes,
            String message, String label) {
        exportTable(action, cursor, builder, sectionName, callback, activity, title, subtitle, code, iconRes,
                message, label);
    }

    public static void export(ExportAction action, Cursor cursor, ReportBuilder builder, String sectionName,
            ReportCallback callback, Activity activity, String title, String subtitle, int code, int iconRes,
            String message, String label) {
        exportTable(action, cursor, builder, sectionName, callback, activity, title, subtitle, code, iconRes,
                message, label);
    }
}
