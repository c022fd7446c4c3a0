/*
 * Formats single report cells for GroupPrintTask's export. handleCell writes its own text for
 * chosen cursor columns and returns true, or returns false so the report builder writes the raw
 * value. styleCell creates a new cell style when it reaches column 6, and handleCell applies that
 * style to the day, group and conductor cells. Those cells therefore depend on styleCell having
 * run for column 6 first. Date notes are compared against the day captured when the callback is
 * built.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;

import report.ReportCallback;
import report.ReportDocument;
import report.ReportDocument.CellAlignment;
import report.ReportDocument.ReportSection.ReportCell;
import report.ReportDocument.ReportSection.ReportRow;

import util.StringUtils;

class ScheduleCellCallback implements ReportCallback {
    final GroupPrintTask printTask;
    final boolean use12h;
    /**
     * The date is fixed at construction, so every row in one export is compared against the same
     * day.
     */
    CalendarDate today;
    ReportDocument.CellStyle cellStyle;

    ScheduleCellCallback(GroupPrintTask printTask, boolean use12h) {
        this.printTask = printTask;
        this.use12h = use12h;
        today = RecordFactory.today();
    }

    @Override
    public boolean handleCell(ReportDocument.ReportSection section, Cursor cursor, int column,
            int row, ReportRow rowData) {
        if (column == 6) {
            String text = RecordFactory.getDayName(printTask.activity, cursor.getInt(column));
            int order = cursor.getInt(7);
            // As in the list, only order values 1 to 4 add a second line, using the value as the
            // index into order_name_array.
            rowData.putText(row, (order > 0 & order < 5)
                    ? text.concat("\n").concat(printTask.activity.getResources().getStringArray(
                            R.array.order_name_array)[order])
                    : text).setStyle(cellStyle);
            return true;
        }
        if (column == 10 || column == 11) {
            // A null value counts as handled, so the cell stays empty. A non-null value is left to
            // the builder.
            return cursor.isNull(column);
        }
        if (column == 25 || column == 27) {
            rowData.putText(row, cursor.getString(column)).setStyle(cellStyle);
            return true;
        }
        if (column == 8 || column == 9) {
            // Hours are converted to the 12- or 24-hour format but given no cell style.
            rowData.putText(row, RecordFactory.formatHour(cursor.getString(column), use12h));
            return true;
        }
        // The whole date range is written into column 19. Unlike the list, a start date with a
        // valid end date appears as the plain date with no "start" text.
        if (column == 19) {
            CalendarDate start = new CalendarDate(cursor, 19, 18, 17);
            CalendarDate end = new CalendarDate(cursor, 22, 21, 20);
            if (!start.isEmpty() && start.isAfter(today)) {
                if (!end.isEmpty() && end.isSameOrAfter(start)) {
                    rowData.putText(row, start.format(printTask.owner.context));
                } else {
                    rowData.putText(row,
                            StringUtils.format(printTask.owner.context, R.string.meetingschedule_collapsed_from,
                                    start.format(printTask.owner.context)));
                }
            } else if (!end.isEmpty()) {
                rowData.putText(row,
                        StringUtils.format(printTask.owner.context, R.string.meetingschedule_collapsed_to,
                                end.format(printTask.owner.context)));
            }
            // True is returned even when both dates are empty, which leaves the cell blank.
            return true;
        }
        // Every other column is written by the builder with its raw value.
        return false;
    }

    @Override
    public void styleRow(ReportDocument.ReportSection section, Cursor cursor, int column,
            int row, ReportRow rowData) {
    }

    @Override
    public void styleCell(ReportDocument.ReportSection section, Cursor cursor, int column,
            ReportCell columnInfo, ReportRow rowData) {
        // A fresh style is created whenever column 6 is styled. handleCell later applies it to the
        // day, group and conductor cells.
        if (column == 6) {
            cellStyle = section.createCellStyle();
            cellStyle.alignment = new CellAlignment(CellAlignment.AlignmentType.Automatic);
            cellStyle.alignment.flags = 1;
        }
    }
}
