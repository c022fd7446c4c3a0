/*
 * Keeps two drawer ids, the midweek filter and the hall filter, next to the period held by
 * PeriodListFragment, and saves them with the period. MidweekCursorLoader reads them back from its
 * arguments under the same keys. The static query picks one of three DatabaseSession queries from
 * those ids and the option, and createAdapter picks the columns of that same mode, so the two must
 * agree. setQuery and setFilter only store values; refreshAll redraws. startExport reuses the
 * row-title and parts helpers to build a file report on its own thread.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.Loader;

import com.service.common.RecordFactory;

import java.util.ArrayList;
import java.util.List;

import data.CursorListAdapter;
import data.ScheduleParams;
import export.ExportManager;
import report.ReportBuilder;
import report.ReportCallback;
import report.ReportDocument.ReportSection;
import report.ReportDocument.ReportSection.ReportRow;
import util.ErrorHandler;

/**
 * The midweek page of the main screen. With the midweek filter -2 or -3 it lists the weeks with
 * their parts; otherwise, for periods longer than a week, the S-89 view (one row per week and
 * hall), and for a week the student assignments. The hall filter (-5 every hall, -6 main hall,
 * -7 and -8 the auxiliary classes) applies to the last two.
 */
public class MidweekListFragment extends PeriodListFragment {
    /**
     * The same keys name the filters in the saved state and in the loader's arguments.
     */
    private static final String KEY_MIDWEEK = "Midweek";
    private static final String KEY_HALL = "Hall";

    /**
     * Defaults: the week view of the program (-2) for every hall (-5).
     */
    private int midweekId = -2;
    private int hallId = -5;

    /**
     * Stores the filters and a copy of the period without reloading; a later refreshAll shows
     * them.
     */
    public void setQuery(ScheduleParams.AssignmentState midweek, ScheduleParams.AssignmentState hall, int option,
                         RecordFactory.CalendarDate date, boolean showAll) {
        setFilter(midweek, hall);
        setPeriod(option, date, showAll);
    }

    /**
     * Only the ids of the drawer entries are kept.
     */
    public void setFilter(ScheduleParams.AssignmentState midweek, ScheduleParams.AssignmentState hall) {
        midweekId = midweek.getId();
        hallId = hall.getId();
    }


    /**
     * -2 and -3 both show the week list with its parts; any other id leads to draft or
     * student-assignment rows.
     */
    static boolean isWeekView(int midweekId) {
        return midweekId == -2 || midweekId == -3;
    }

    /** -1 for every hall, else 0 main hall, 1 and 2 the auxiliary classes. */
    static int hallOf(int hallId) {
        // Example: -7 gives -6 - (-7) = 1, and -6 gives 0.
        return hallId == -5 ? -1 : -6 - hallId;
    }

    @Override
    public void saveExtraState(Bundle out) {
        super.saveExtraState(out);
        // Written after the period, so both sets of keys sit in the same bundle.
        out.putInt(KEY_MIDWEEK, midweekId);
        out.putInt(KEY_HALL, hallId);
    }

    @Override
    public void restoreExtraState(Bundle in) {
        super.restoreExtraState(in);
        // Read in the order saveExtraState writes, after the period.
        midweekId = in.getInt(KEY_MIDWEEK);
        hallId = in.getInt(KEY_HALL);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new MidweekCursorLoader(context, args);
    }

    @Override
    protected CursorListAdapter createAdapter() {
        // Both flags are captured by the binder below, so refreshAll builds a new adapter whenever
        // the filter or period changes.
        final boolean weekView = isWeekView(midweekId);
        // Drafts need a non-week filter and a period that ScheduleHelper allows drafts for; query
        // takes the same branch, so the cursor holds the Students column bound here.
        final boolean draft = !weekView && ScheduleHelper.isDraftAllowed(option, false);
        List<String> columns = new ArrayList<>();
        List<Integer> views = new ArrayList<>();
        columns.add("DayWeek");
        views.add(R.id.row_title);
        // In week view the detail line gets all parts and the two hall views get the auxiliary
        // counselors; draft rows show Students, and other rows show the student name.
        if (weekView) {
            columns.add("ChairmanLAMMName");
            views.add(R.id.row_detail);
            columns.add("Counselor1Name");
            views.add(R.id.HallLeft);
            columns.add("Counselor2Name");
            views.add(R.id.HallRight);
        } else if (draft) {
            columns.add("Students");
            views.add(R.id.row_detail);
        } else {
            columns.add("StudentName");
            views.add(R.id.row_detail);
        }
        CursorListAdapter adapter = new CursorListAdapter(context, R.layout.schedule_list_row, R.layout.schedule_list_row,
                null, columns, views);
        // The binder returns true for every column, so the adapter's own text binding never runs
        // and each view gets the text built here.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                String name = cursor.getColumnName(column);
                TextView text = (TextView) view;
                if ("DayWeek".equals(name)) {
                    // The DayWeek view shows the composed title, not the raw column.
                    text.setText(rowTitle(context, cursor, weekView, draft));
                } else if ("ChairmanLAMMName".equals(name)) {
                    text.setText(weekParts(context, cursor));
                } else if ("Counselor1Name".equals(name) || "Counselor2Name".equals(name)) {
                    // the counselors of the auxiliary classes; a tap opens the students of that hall
                    String counselor = cursor.getString(column);
                    int hall = "Counselor1Name".equals(name) ? 1 : 2;
                    // Example: halls 1 shows the first counselor and hides the second; halls 0
                    // hides both.
                    text.setVisibility(cursor.getInt(cursor.getColumnIndex("halls")) >= hall ? View.VISIBLE : View.GONE);
                    // A missing counselor still shows the hall name with a trailing colon.
                    text.setText(ScheduleHelper.hallName(context, hall) + ": " + (counselor == null ? "" : counselor));
                } else if ("StudentName".equals(name)) {
                    String student = cursor.getString(column);
                    String assistant = cursor.getString(cursor.getColumnIndex("AssistantName"));
                    // With an assistant the text reads "student / assistant".
                    text.setText(assistant == null ? student : student + " / " + assistant);
                } else {
                    text.setText(cursor.getString(column));
                }
                return true;
            }
        });
        return adapter;
    }

    /** The week, with the part and hall of an assignment or the hall of an S-89 row. */
    static String rowTitle(Context context, Cursor cursor, boolean weekView, boolean draft) {
        // Every title starts with the formatted Week date; the week view stops there.
        String title = new RecordFactory.CalendarDate(cursor, "Week").format(context);
        if (weekView) {
            return title;
        }
        String hall = ScheduleHelper.hallName(context, cursor.getInt(cursor.getColumnIndex("Hall")));
        if (draft) {
            // Draft rows have a hall but no part, giving "week • hall".
            return title + " \u2022 " + hall;
        }
        String part = ScheduleFormatter.assignmentName(context, cursor.getInt(cursor.getColumnIndex("Assignment")));
        // An unknown part leaves an empty slot, giving "week •  • hall".
        return title + " \u2022 " + (part == null ? "" : part) + " \u2022 " + hall;
    }

    /** The parts of a week, one per line, or the name of the week type that replaces the meeting. */
    static String weekParts(Context context, Cursor cursor) {
        // A positive week type shows its name in place of the parts.
        int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
        if (weekType > 0) {
            return ScheduleFormatter.weekTypeName(context, weekType);
        }
        StringBuilder text = new StringBuilder();
        // Parts are listed in program order; both prayers share label -250 and the three living
        // parts share -310.
        appendPart(context, text, cursor, -260, "ChairmanLAMMName");
        appendPart(context, text, cursor, -250, "PrayerName_O");
        appendPart(context, text, cursor, -270, "TreasuresName");
        appendPart(context, text, cursor, -280, "GemsName");
        appendPart(context, text, cursor, -310, "Living1Name");
        appendPart(context, text, cursor, -310, "Living2Name");
        appendPart(context, text, cursor, -310, "Living3Name");
        appendPart(context, text, cursor, -410, "CongregationBSName");
        appendPart(context, text, cursor, -420, "ReaderBSName");
        appendPart(context, text, cursor, -250, "PrayerName_C");
        return text.toString();
    }

    private static void appendPart(Context context, StringBuilder text, Cursor cursor, int part, String column) {
        String name = cursor.getString(cursor.getColumnIndex(column));
        // Empty parts are skipped, and a newline goes before every part but the first, so no blank
        // lines appear.
        if (name != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            String label = ScheduleFormatter.assignmentName(context, part);
            // Without a label only the name is written.
            text.append(label == null ? "" : label + ": ").append(name);
        }
    }

    /**
     * Must stay in step with createAdapter: the week view always asks for every hall (-5) and
     * ignores hallId, while drafts and assignments use hallOf.
     */
    static Cursor query(DatabaseSession db, int midweekId, int hallId, int option, RecordFactory.CalendarDate date, boolean showAll) {
        if (isWeekView(midweekId)) {
            return db.queryMidweekMeetings(-5, date, option, showAll, false, false, false, false);
        }
        if (ScheduleHelper.isDraftAllowed(option, false)) {
            return db.queryDraftWeeks(hallOf(hallId), date, option);
        }
        return db.queryMidweekAssignments(hallOf(hallId), date, option, showAll);
    }

    public static final class MidweekCursorLoader extends PeriodCursorLoader {
        private final int midweekId;
        private final int hallId;

        /**
         * The filters are read once here and stay fixed for this loader.
         */
        public MidweekCursorLoader(Context context, Bundle args) {
            super(context, args);
            midweekId = args.getInt(KEY_MIDWEEK);
            hallId = args.getInt(KEY_HALL);
        }

        @Override
        protected Cursor load(DatabaseSession db) {
            return query(db, midweekId, hallId, option, date, showAll);
        }
    }

    /**
     * Writes the midweek program (or, with students, the student assignments of every hall) of
     * the period into a file and hands it on, on a new thread.
     */
    public static void startExport(final ExportManager.ExportAction action, final Activity activity, final boolean students,
                                   final RecordFactory.CalendarDate date, final int option, final boolean showAll) {
        // The database work and file writing run off the caller's thread; any exception goes to
        // ErrorHandler, and the session is closed in every case.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseSession db = new DatabaseSession(activity, true);
                try {
                    db.open();
                    // Student export takes hall -1, every hall, whatever hall filter the page has.
                    Cursor cursor = students ? db.queryMidweekAssignments(-1, date, option, showAll)
                            : db.queryMidweekMeetings(-5, date, option, showAll, false, false, false, false);
                    ReportBuilder builder = new ReportBuilder(activity, cursor);
                    // Each column names a cursor field; handleCell below turns the coded fields
                    // into text.
                    builder.addColumn("DayWeek", activity.getString(R.string.column_date), 2.5f);
                    if (students) {
                        builder.addColumn("Assignment", activity.getString(R.string.column_assignment), 3f);
                        builder.addColumn("Hall", activity.getString(R.string.column_hall), 2f);
                        builder.addColumn("StudentName", activity.getString(R.string.column_student), 3f);
                        builder.addColumn("AssistantName", activity.getString(R.string.column_assistant), 3f);
                    } else {
                        builder.addColumn("ChairmanLAMMName", activity.getString(R.string.column_parts), 6f);
                    }
                    String title = activity.getString(students ? R.string.title_students : R.string.task_midweek_meeting);
                    String subtitle = ScheduleHelper.getSubtitle(activity, date, option);
                    ExportManager.export(action, cursor, builder, title, new ReportCallback() {
                        @Override
                        public boolean handleCell(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
                            // A negative fieldIndex has no backing field, so the empty name
                            // matches no branch and false is returned.
                            String name = fieldIndex < 0 ? "" : cursor.getColumnName(fieldIndex);
                            if ("DayWeek".equals(name)) {
                                row.setCell(columnIndex, new RecordFactory.CalendarDate(cursor, "Week").format(activity));
                            } else if ("Assignment".equals(name)) {
                                String part = ScheduleFormatter.assignmentName(activity, cursor.getInt(fieldIndex));
                                row.setCell(columnIndex, part == null ? "" : part);
                            } else if ("Hall".equals(name)) {
                                row.setCell(columnIndex, ScheduleHelper.hallName(activity, cursor.getInt(fieldIndex)));
                            } else if ("ChairmanLAMMName".equals(name)) {
                                // The parts cell holds the whole multi-line parts text of the
                                // week.
                                row.setCell(columnIndex, weekParts(activity, cursor));
                            } else {
                                // False marks this cell as not handled here, for example
                                // StudentName and AssistantName.
                                return false;
                            }
                            return true;
                        }
                    }, activity, title, subtitle, ActivityHelper.getCodeFor800(date, option), R.drawable.th004_10000,
                            null, ActivityHelper.getMeetingsLabel(activity));
                } catch (Exception e) {
                    ErrorHandler.handleError(e, activity);
                } finally {
                    db.close();
                }
            }
        }).start();
    }
}
