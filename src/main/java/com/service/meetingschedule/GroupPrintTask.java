/*
 * Builds a table export of the meeting schedule, meant to run on a background thread. It opens a
 * database session and fetches either the filtered schedule or a text search. It scans the cursor
 * once to learn which row kinds and order values occur, and from that picks the report's columns
 * and their widths. A ScheduleCellCallback that holds this task formats single cells through the
 * task's activity and owner, and ExportManager.exportCursor writes the output for the chosen
 * action. The session is closed in the finally block; errors and exceptions go to ErrorHandler.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import com.service.common.preferences.LanguagePreference;

import export.ExportManager;
import export.ExportManager.ExportAction;

import report.ReportBuilder;

import util.ErrorHandler;
import util.StringUtils;

class GroupPrintTask implements Runnable {
    final MeetingScheduleFragment owner;
    final Activity activity;
    final String searchText;
    final String sortOrder;
    /**
     * Together with an empty search text, the value -2 is one of the cases that adds the group
     * column.
     */
    final long idGroup;
    final boolean groupBy;
    final String title;
    final ExportAction action;

    GroupPrintTask(MeetingScheduleFragment owner, Activity activity, String searchText,
            String sortOrder, long idGroup, boolean groupBy, String title,
            ExportAction action) {
        this.owner = owner;
        this.activity = activity;
        this.searchText = searchText;
        this.sortOrder = sortOrder;
        this.idGroup = idGroup;
        this.groupBy = groupBy;
        this.title = title;
        this.action = action;
    }

    @Override
    public void run() {
        DatabaseSession db = new DatabaseSession(activity, true);
        try {
            db.open();
            // An empty search text uses getSchedule with the group id, the grouping flag and the
            // owner's current sortId. Any other text uses searchSchedule, which is given neither
            // idGroup nor groupBy.
            Cursor cursor = StringUtils.isEmpty(searchText) ? db.getSchedule(sortOrder, "",
                    idGroup, owner.sortId, groupBy, true) : db.searchSchedule(sortOrder,
                    searchText, owner.sortId, true);
            boolean hasGroups = false;
            boolean hasShifts = false;
            boolean hasOrder = false;
            // Column 3 holds the row kind: 1 adds the group and conductor columns, and 2 adds the
            // end hour, shifts and publishers columns. Any nonzero value in column 7 widens the
            // day column. The scan leaves the cursor on its last row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    switch (cursor.getInt(3)) {
                        case 1:
                            hasGroups = true;
                            break;
                        case 2:
                            hasShifts = true;
                            break;
                    }
                    if (cursor.getInt(7) != 0)
                        hasOrder = true;
                } while (cursor.moveToNext());
            }
            boolean use12h = LanguagePreference.UseFormat12H(owner.context);
            ScheduleCellCallback callback = new ScheduleCellCallback(this, use12h);
            ReportBuilder reportBuilder = new ReportBuilder(activity, cursor);
            // The group column is added only outside group mode, and only when every group is
            // shown (-2) or a search is active. For example, idGroup 5 with no search gets no
            // group column, because all its rows belong to one group.
            if ((idGroup == -2 || !StringUtils.isEmpty(searchText)) && !LocationListActivity.isGroupMode(groupBy)) {
                reportBuilder.addColumn("GroupDesc",
                        R.string.meetingschedule_hint_groupby, 3);
            }
            reportBuilder.addColumn("LocationName",
                    R.string.general_filter_location, 4.5f);
            // The day cell gets a second line with the order name from ScheduleCellCallback, so it
            // is made wider when any row has an order set.
            if (hasOrder) {
                reportBuilder.addColumn("DayOfWeek", R.string.filter_sort_dayofweek_asc, 4.2f);
            } else {
                reportBuilder.addColumn("DayOfWeek", R.string.filter_sort_dayofweek_asc, 2);
            }
            // Shift rows need both ends of the time range and the shift sizes. Other schedules
            // show only the start hour.
            if (hasShifts) {
                reportBuilder.addColumn("HourStart", R.string.list_label_from, 1.2f);
                reportBuilder.addColumn("HourEnd", R.string.meetingschedule_collapsed_to, 1.2f);
                reportBuilder.addColumn("shifts", R.string.shifts, 1.2f);
                reportBuilder.addColumn("publishers", R.string.publishers, 1.5f);
            } else {
                reportBuilder.addColumn("HourStart", R.string.list_label_from, 1.2f);
            }
            reportBuilder.addColumn(DatabaseSession.DATE_RANGE_COLUMN,
                    R.string.meetingschedule_collapsed_start, 2.5f);
            if (hasGroups) {
                reportBuilder.addColumn("GroupListNames", R.string.meetingschedule_groups, 4.5f);
                reportBuilder.addColumn("ConductorListNames", R.string.midweek_duration, 4.5f);
            }
            reportBuilder.addColumn("Notes", R.string.general_hint_notes, 4);
            // Column 6 of the cursor (the day) and the date range column are filled by the
            // callback instead of with raw values.
            ExportManager.exportCursor(action, cursor, reportBuilder, null, callback, activity,
                    activity.getString(R.string.meetingschedule_hint_groupby), title,
                    ActivityHelper.getCodeFor8000(idGroup), R.drawable.field_meetings_icon, null,
                    ActivityHelper.getMeetingsLabel(activity));
        } catch (Error e) {
            ErrorHandler.handleError(e, activity);
        } catch (Exception e) {
            ErrorHandler.handleException(e, activity);
        } finally {
            // This runs even when open() or the query threw, so the session is always released.
            db.close();
        }
    }
}
