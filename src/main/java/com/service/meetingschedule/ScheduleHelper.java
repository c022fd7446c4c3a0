package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;

import report.ReportDocument;

/**
 * Texts and rules of the schedule pages: periods, halls and assignment labels.
 */
public class ScheduleHelper {

    /**
     * The S-89 draft view (one row per week and hall) is offered for periods longer than a week,
     * and for the week too when weekIncluded is set.
     */
    public static boolean isDraftAllowed(int option, boolean weekIncluded) {
        return option != RecordFactory.PERIOD_WEEK || weekIncluded;
    }

    /** The name of a hall: 0 the main hall, 1 and 2 the auxiliary classes. */
    public static String hallName(Context context, int hall) {
        switch (hall) {
            case 1:
                return context.getString(R.string.text_hall2);
            case 2:
                return context.getString(R.string.text_hall3);
            default:
                return context.getString(R.string.text_hall1);
        }
    }

    /** The period a list shows, e.g. the month or the week of date. */
    public static String getSubtitle(Context context, RecordFactory.CalendarDate date, int option) {
        return String.valueOf(RecordFactory.getTypeTitle(context, date, option));
    }

    public static String headerTitle(Context context, RecordFactory.CalendarDate date, int option) {
        return getSubtitle(context, date, option);
    }

    /** The part of a main-hall assignment in column, or null when it has none. */
    public static String getAssignmentLabel(Context context, Cursor cursor, int column, RecordFactory.CalendarDate date, String suffix) {
        return cursor.isNull(column) ? null : ScheduleFormatter.assignmentName(context, cursor.getInt(column));
    }

    /** The part of an assignment given in an auxiliary hall. */
    public static String getHallLabel(Context context, Cursor cursor, int column, String suffix) {
        String name = ScheduleFormatter.assignmentName(context, cursor.getInt(column));
        return name != null ? name : "";
    }

    public static String getAssignmentSummary(Context context, int assignment, RecordFactory.CalendarDate date) {
        return ScheduleFormatter.assignmentName(context, assignment);
    }

    /** Adds the list of the given people to a ready-to-import document. */
    public static boolean addRoster(ReportDocument doc, Activity activity, MeetingListFragment.ListType listType) {
        String sort = MeetingListFragment.buildSortOrder(activity, 23, true, 0, false, listType, Boolean.FALSE);
        return MeetingListFragment.importRecords(doc, activity, listType, sort, new AppUtils.GroupFilter(-2L), 0, null);
    }
}
