package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import com.service.common.RecordFactory.CalendarDate;

import export.ExportManager;
import report.ReportBuilder;
import report.ReportCallback;
import report.ReportDocument;
import report.ReportDocument.ReportSection;
import report.ReportDocument.ReportSection.ReportRow;

/**
 * The congregation tasks of the period as a table of its own: one row per week with its date and
 * the "task: name" list of the week.
 */
public class ConductorSchedule {

    /**
     * Adds the section to doc, unless the period has no weeks. type is the filter of the tasks page (-18); weekDate, option and
     * includeHidden choose the weeks as on that page. The session and the cursor are closed here.
     */
    public static void addTable(final Activity activity, ReportDocument doc, int type, CalendarDate weekDate,
            int option, boolean includeHidden, String header) {
        DatabaseSession session = new DatabaseSession(activity, true);
        try {
            session.open();
            Cursor cursor = session.queryWeeks(type, weekDate, option, includeHidden, false);
            if (cursor.getCount() == 0) {
                cursor.close();
                return;
            }
            String title = activity.getString(R.string.text_congregation_tasks);
            ReportSection section = doc.addSection(title);
            section.setTitle(title);
            section.setSubtitle(header);
            ReportBuilder builder = new ReportBuilder(activity, cursor);
            builder.addColumn("Year", R.string.label_date, 3f);
            builder.addColumn("Attendants", R.string.text_congregation_tasks, 12f);
            ExportManager.renderReport(activity, section, cursor, builder, new ReportCallback() {
                @Override
                public boolean handleCell(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
                    // The week is written as its long date.
                    if (fieldIndex == cursor.getColumnIndex("Year")) {
                        row.setCell(columnIndex, new CalendarDate(cursor).formatFull(activity));
                        return true;
                    }
                    return false;
                }
            });
        } finally {
            session.close();
        }
    }
}
