package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

/**
 * Texts of week types and assignment types.
 */
public class ScheduleFormatter {

    /** The name of a week type (R.array.weektype_list, 0 to 6), or "" for any other value. */
    public static String weekTypeName(Context context, int weekType) {
        String[] names = context.getResources().getStringArray(R.array.weektype_list);
        return weekType >= 0 && weekType < names.length ? names[weekType] : "";
    }

    public static CharSequence formatSection(Context context, int weekType) {
        return weekTypeName(context, weekType);
    }

    public static String formatValue(Context context, Cursor cursor, int column) {
        return weekTypeName(context, cursor.getInt(column));
    }

    /**
     * The name of an assignment type: the negative types are the brothers' parts, the others the
     * student parts of R.array.assignment_types. Null for a type without a name.
     */
    public static String assignmentName(Context context, int assignment) {
        switch (assignment) {
            case -250: return context.getString(R.string.task_prayer);
            case -260: return context.getString(R.string.task_chairman);
            case -270: return context.getString(R.string.task_treasures);
            case -280: return context.getString(R.string.column_gems);
            case -290: return context.getString(R.string.schedule_counselor_rating);
            case -300: return context.getString(R.string.schedule_discussion_rating);
            case -310: return context.getString(R.string.column_living);
            case -410: return context.getString(R.string.column_congregationBS);
            case -420: return context.getString(R.string.task_reader_bible);
            case -430: return context.getString(R.string.task_chairman_talk);
            case -440: return context.getString(R.string.column_reader);
        }
        String[] names = context.getResources().getStringArray(R.array.assignment_types);
        return assignment >= 0 && assignment < names.length ? names[assignment] : null;
    }
}
