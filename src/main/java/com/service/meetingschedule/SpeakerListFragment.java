package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import export.ExportManager;
import report.ReportBuilder;
import report.ReportDocument;
import report.ReportDocument.ReportSection;

/**
 * The speakers' records for a ready-to-import document, next to the schedule that names them.
 */
public class SpeakerListFragment {

    /**
     * Fills the section "IMPORT_SPEAKERS_MS" of doc with the speakers that search (null: all),
     * idCongregation (-1: every congregation) and mode (as SpeakerListActivity.SpeakerListMode:
     * 0 all, 1 visiting, 2 symposium speakers) select, in sortOrder; extras (a list's candidate
     * filter) does not apply to speakers. The session and the cursor are closed here.
     */
    public static void addRecords(ReportDocument doc, Activity activity, String search, String sortOrder,
            android.os.Bundle extras, long idCongregation, int mode) {
        DatabaseSession session = new DatabaseSession(activity, true);
        try {
            session.open();
            Cursor cursor = session.querySpeakers(sortOrder, search, idCongregation, mode);
            ReportBuilder builder = new ReportBuilder(activity, cursor);
            builder.addColumn("FullName", R.string.label_name_speaker, 3f);
            builder.addColumn("Congregation", R.string.label_congregation, 3f);
            builder.addColumn("PhoneMobile", R.string.column_phone_mobile, 2.2f);
            builder.addColumn("Email", R.string.column_email, 3.8f);
            builder.addColumn("Notes", R.string.label_notes, 5f);
            ReportSection section = doc.getSection("IMPORT_SPEAKERS_MS");
            section.nextRow--;
            ExportManager.renderReport(activity, section, cursor, builder, null);
        } finally {
            session.close();
        }
    }
}
