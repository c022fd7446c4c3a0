/*
 * Shows and exports the weeks of a period with the names of the people given congregation tasks.
 * The fragment keeps a filter id, stores it in its saved state and hands its loader the bundle
 * args, from which the loader reads the filter back under the same key. The adapter and the export
 * both turn each row into a date and a detail text through detail(), so the list and the exported
 * file show a week the same way. startExport does its database and export work on a new thread,
 * which opens and closes its own read-only session.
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
 * The attendants page of the main screen: the weeks of the period with the people given the
 * congregation tasks (attendants and the like), filter -18.
 */
public class AttendantsListFragment extends PeriodListFragment {
    /**
     * Bundle key for the filter id, used both in the saved state and in the loader's args.
     */
    private static final String KEY_FILTER = "Attendants";

    /**
     * Holds -18 until setFilter or restoreExtraState replaces it.
     */
    private int filterId = -18;

    public void setQuery(ScheduleParams.AssignmentState filter, int option, RecordFactory.CalendarDate date, boolean showAll) {
        setFilter(filter);
        setPeriod(option, date, showAll);
    }

    public void setFilter(ScheduleParams.AssignmentState filter) {
        filterId = filter.getId();
    }

    @Override
    public void saveExtraState(Bundle out) {
        super.saveExtraState(out);
        out.putInt(KEY_FILTER, filterId);
    }

    @Override
    public void restoreExtraState(Bundle in) {
        super.restoreExtraState(in);
        // Bundle.getInt gives 0 when the key is missing, so a state saved without it yields filter
        // 0 rather than -18.
        filterId = in.getInt(KEY_FILTER);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new AttendantsCursorLoader(context, args);
    }

    @Override
    protected CursorListAdapter createAdapter() {
        List<String> columns = new ArrayList<>();
        List<Integer> views = new ArrayList<>();
        columns.add("Day");
        views.add(R.id.row_title);
        columns.add("Attendants");
        views.add(R.id.row_detail);
        CursorListAdapter adapter = new CursorListAdapter(context, R.layout.schedule_list_row, R.layout.schedule_list_row,
                null, columns, views);
        // Both mapped columns are formatted here instead of being shown as raw cursor text.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                TextView text = (TextView) view;
                // The Day column holds the day number, but CalendarDate(cursor) reads the whole
                // date from the row. Any other mapped column gets the detail text.
                if ("Day".equals(cursor.getColumnName(column))) {
                    text.setText(new RecordFactory.CalendarDate(cursor).format(context));
                } else {
                    text.setText(detail(context, cursor));
                }
                // Returning true tells SimpleCursorAdapter that the view is already set, so its
                // default text binding is skipped.
                return true;
            }
        });
        return adapter;
    }

    /** Who has the tasks of the week, or the name of the week type that replaces the meeting. */
    static String detail(Context context, Cursor cursor) {
        // A week without an event has a null WeekType, which these cursors read as 0. Any positive
        // type, for example 3, shows the type's name instead of the assignees.
        int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
        if (weekType > 0) {
            return ScheduleFormatter.weekTypeName(context, weekType);
        }
        String attendants = cursor.getString(cursor.getColumnIndex("Attendants"));
        // A week with no assigned names, including a generated week, shows an empty string rather
        // than "null".
        return attendants == null ? "" : attendants;
    }

    public static final class AttendantsCursorLoader extends PeriodCursorLoader {
        private final int filterId;

        public AttendantsCursorLoader(Context context, Bundle args) {
            super(context, args);
            // Reads the filter from the args under the fragment's key. If the key is absent, the
            // filter is 0.
            filterId = args.getInt(KEY_FILTER);
        }

        @Override
        protected Cursor load(DatabaseSession db) {
            return db.queryWeeks(filterId, date, option, showAll, false);
        }
    }

    /** Writes the attendants of the period into a file and hands it on, on a new thread. */
    public static void startExport(final ExportManager.ExportAction action, final Activity activity,
                                   final RecordFactory.CalendarDate date, final int option, final boolean showAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A separate read-only session, because this thread cannot share the fragment's
                // loader session.
                DatabaseSession db = new DatabaseSession(activity, true);
                try {
                    db.open();
                    // showAll adds generated rows with a negative _id for weeks of the period that
                    // have no stored row, so the file lists every week.
                    Cursor cursor = db.queryWeeks(-18, date, option, showAll, false);
                    ReportBuilder builder = new ReportBuilder(activity, cursor);
                    builder.addColumn("Day", activity.getString(R.string.column_date), 2.5f);
                    builder.addColumn("Attendants", activity.getString(R.string.nav_attendants), 8f);
                    String title = activity.getString(R.string.nav_attendants);
                    ExportManager.export(action, cursor, builder, title, new ReportCallback() {
                        @Override
                        public boolean handleCell(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
                            // A negative fieldIndex marks a column with no cursor field. Its empty
                            // name falls through to return false, so this callback does not fill
                            // the cell.
                            String name = fieldIndex < 0 ? "" : cursor.getColumnName(fieldIndex);
                            if ("Day".equals(name)) {
                                row.setCell(columnIndex, new RecordFactory.CalendarDate(cursor).format(activity));
                            } else if ("Attendants".equals(name)) {
                                row.setCell(columnIndex, detail(activity, cursor));
                            } else {
                                return false;
                            }
                            return true;
                        }
                    }, activity, title, ScheduleHelper.getSubtitle(activity, date, option),
                            ActivityHelper.getCodeFor800(date, option), R.drawable.th004_10000, null,
                            ActivityHelper.getMeetingsLabel(activity));
                } catch (Exception e) {
                    // Any failure in the query or the export is passed to ErrorHandler with the
                    // activity, so the thread does not end on an uncaught exception.
                    ErrorHandler.handleError(e, activity);
                } finally {
                    // Runs after both success and failure, so the session opened above is released
                    // either way.
                    db.close();
                }
            }
        }).start();
    }
}
