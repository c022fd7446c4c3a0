/*
 * Shows the meeting schedule as a cursor-backed list and starts two kinds of print or export jobs.
 * Fragment state is handed to ScheduleLoader as loader arguments, read back under KEY_SORT,
 * KEY_SEARCH, KEY_ID_GROUP, sortKey and "GroupBy". The loader queries DatabaseSession off the main
 * thread and wraps the result in a HeaderAwareCursor in group mode. buildAdapter picks a grouped
 * or a column-indexed adapter and sends every bound view through bindRow, which builds the day,
 * time, shift and group text from fixed cursor column positions. printGroup runs a GroupPrintTask
 * on a new thread. printPublishers builds a publisher-by-schedule grid with ReportDocument and
 * shares the saved file.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.adapter.BindingAdapter;
import data.CursorListAdapter;
import support.ColumnListAdapter;

import app.base.CursorListFragment;

import com.service.common.RecordFactory;
import com.service.common.preferences.LanguagePreference;

import export.ExportManager;
import export.ExportManager.ExportAction;
import export.ExportManager.ExportSession;

import java.util.ArrayList;
import java.util.List;

import report.ReportDocument;

import util.ErrorHandler;
import util.StringUtils;

public class MeetingScheduleFragment extends CursorListFragment {
    /**
     * One key serves both the saved instance state and the loader arguments for sortId, so the two
     * must keep using the same name.
     */
    private static String sortKey = "IdMenuSort";
    private boolean groupBy;
    /**
     * This field is package-visible because GroupPrintTask reads owner.sortId when it runs.
     */
    int sortId;
    private BindingAdapter adapter;

    /**
     * Being a static nested class, the loader holds no reference to the fragment. It copies
     * everything it needs out of the bundle when it is built.
     */
    public static final class ScheduleLoader extends CursorLoader {
        private final Context context;
        private final String sortOrder;
        private final String searchText;
        private final long groupId;
        private final int sortIdValue;
        private boolean groupByValue;

        public ScheduleLoader(Context context, Bundle bundle) {
            super(context);
            this.context = context;
            sortOrder = bundle.getString(KEY_SORT);
            searchText = bundle.getString(KEY_SEARCH);
            groupId = bundle.getLong(KEY_ID_GROUP);
            sortIdValue = bundle.getInt(sortKey);
            groupByValue = bundle.getBoolean("GroupBy");
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            DatabaseSession db = new DatabaseSession(context, true);
            try {
                db.open();
                // The last argument is false here, while GroupPrintTask passes true for the same
                // query when printing.
                cursor = db.getSchedule(sortOrder, searchText, groupId, sortIdValue, groupByValue, false);
                if (cursor != null) {
                    if (LocationListActivity.isGroupMode(groupByValue)) {
                        cursor = new HeaderAwareCursor(cursor);
                    } else {
                        // Outside group mode, getCount makes a lazily filled cursor, such as
                        // SQLiteCursor, run its query now on the loader thread rather than when
                        // the list first reads it.
                        cursor.getCount();
                    }
                }
            } finally {
                // The session is closed before the cursor is returned, so the list reads the
                // cursor after close.
                db.close();
            }
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle loaderArgs) {
        return new ScheduleLoader(context, loaderArgs);
    }

    @Override
    public void onViewsReady() {
        // The adapter is created and bound before the loader starts, so the first cursor the
        // loader delivers has an adapter to fill.
        adapter = createAdapter();
        bindAdapter(adapter);
        initLoaderOnce(buildStateBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fastScroll = true;
        forceBaseCallbacks = true;
    }

    /**
     * This only stores the values and starts no reload. The showHeaders argument is stored in
     * multiSelection.
     */
    public void setFilters(String sortOrder, int sortId, String indexColumn,
            boolean groupBy, long groupId, boolean showHeaders) {
        this.sortOrder = sortOrder;
        this.sortId = sortId;
        this.indexColumn = indexColumn;
        this.idGroup = groupId;
        this.groupBy = groupBy;
        this.multiSelection = showHeaders;
    }

    @Override
    public void restoreExtraState(Bundle savedInstanceState) {
        // These keys match saveExtraState, so sortId and groupBy survive a restart of the
        // fragment.
        sortId = savedInstanceState.getInt(sortKey);
        groupBy = savedInstanceState.getBoolean("GroupBy");
    }

    @Override
    public void saveExtraState(Bundle outState) {
        outState.putInt(sortKey, sortId);
        outState.putBoolean("GroupBy", groupBy);
    }

    public void setSearchQuery(String searchText) {
        // The list reloads only when the text changes, so repeated identical queries do not
        // restart the loader.
        if (!this.searchText.equals(searchText)) {
            this.searchText = searchText;
            refreshList();
        }
    }

    public void printGroup(ExportAction export, CharSequence title, String query) {
        // At run time the title must be a String, because it is cast. The query becomes
        // GroupPrintTask's search text, while the fragment's own searchText is not passed.
        new Thread(createGroupPrintTask(export, getActivity(), (String) title,
                query, sortOrder, idGroup, sortId, groupBy)).start();
    }

    public void printPublishers(ExportAction export, CharSequence title, String query) {
        // The task uses the given query together with the fragment's current searchText when it
        // fetches the schedule times.
        new Thread(createPublishersPrintTask(export, getActivity(), query)).start();
    }

    public void refreshList() {
        loadCursor(false, buildStateBundle());
    }

    public void updateFilter(String newSortOrder, int newSortId, String newIndexColumn,
            long newIdGroup, boolean newGroupBy) {
        // The adapter must be rebuilt when groupBy flips, because grouped and plain mode use
        // different adapter classes and layouts. A new sort order also brings a new index column.
        // For example, changing only newIdGroup skips updateAdapter and just reloads.
        boolean adapterChanged = this.groupBy != newGroupBy;
        this.idGroup = newIdGroup;
        this.sortId = newSortId;
        this.groupBy = newGroupBy;
        if (!this.sortOrder.equals(newSortOrder)) {
            this.sortOrder = newSortOrder;
            this.indexColumn = newIndexColumn;
            adapterChanged = true;
        }
        if (adapterChanged) {
            updateAdapter();
        }
        // The list is reloaded on every call, even when none of the values changed.
        refreshList();
    }

    public void updateAdapter() {
        adapter = createAdapter();
        bindAdapter(adapter);
    }

    /**
     * ViewBinder hook. Returning true means the view was filled here. Returning false lets the
     * adapter set the text itself. Column numbers are positions in the schedule cursor: 3 picks
     * the row kind (2 or 1), 6 the day, 7 the order, 8 and 9 the hours, 10 to 16 the shift data,
     * 17 to 22 the start and end date parts, and 25 and 27 the group and conductor names.
     */
    private static boolean bindRow(Context context, View view, Cursor cursor, int columnIndex,
            boolean use12h) {
        // The day cell combines the day name, the time (a range for shift rows of kind 2, else the
        // start hour), an optional order line and an optional date note. The start date is in the
        // future and a valid end date is on or after it: the note uses the "start" text. The start
        // date is in the future with no usable end date: it uses "from". The start date is empty
        // or not in the future but an end date exists: it uses "to". Otherwise no note is added.
        if (columnIndex == 6) {
            StringBuilder sb = new StringBuilder();
            sb.append(RecordFactory.getDayName(context, cursor.getInt(columnIndex)));
            sb.append(" ");
            if (cursor.getInt(3) == 2) {
                ActivityHelper.appendRange(context, sb, cursor.getString(8), cursor.getString(9),
                        use12h);
            } else {
                sb.append(RecordFactory.formatHour(cursor.getString(8), use12h));
            }
            int order = cursor.getInt(7);
            // Only order values 1 to 4 add a line, and the value is used as the index into
            // order_name_array.
            if (order > 0 & order < 5) {
                sb.append("\n");
                sb.append(context.getResources().getStringArray(R.array.order_name_array)[order]);
            }
            // The start date is built from columns 19, 18 and 17, and the end date from 22, 21 and
            // 20. ScheduleCellCallback uses the same columns.
            RecordFactory.CalendarDate start = new RecordFactory.CalendarDate(cursor, 19, 18, 17);
            RecordFactory.CalendarDate end = new RecordFactory.CalendarDate(cursor, 22, 21, 20);
            RecordFactory.CalendarDate today = RecordFactory.today();
            if (!start.isEmpty() && start.isAfter(today)) {
                if (!end.isEmpty() && end.isSameOrAfter(start)) {
                    sb.append("\n (");
                    sb.append(StringUtils.format(context, R.string.meetingschedule_collapsed_start,
                            start.format(context)));
                    sb.append(")");
                } else {
                    sb.append("\n (");
                    sb.append(StringUtils.format(context, R.string.meetingschedule_collapsed_from,
                            start.format(context)));
                    sb.append(")");
                }
            } else if (!end.isEmpty()) {
                sb.append("\n (");
                sb.append(StringUtils.format(context, R.string.meetingschedule_collapsed_to,
                        end.format(context)));
                sb.append(")");
            }
            ((TextView) view).setText(sb);
            return true;
        } else if (columnIndex == 3) {
            // The cell returns true for every row kind. For a kind other than 1 or 2 the view is
            // left as it was.
            switch (cursor.getInt(columnIndex)) {
                case 2:
                    StringBuilder shiftCounts = new StringBuilder();
                    // With 3 shifts of 2 publishers each, this produces " • 3 shifts x 2
                    // publishers" through the plural resources. A count of 0 adds nothing.
                    int shiftCount = cursor.getInt(10);
                    if (shiftCount > 0) {
                        int publishersPerShift = cursor.getInt(11);
                        shiftCounts.append(" \u2022 ");
                        shiftCounts.append(context.getResources().getQuantityString(
                                R.plurals.shifts, shiftCount, shiftCount));
                        shiftCounts.append(" x ");
                        shiftCounts.append(context.getResources().getQuantityString(
                                R.plurals.publishers, publishersPerShift, publishersPerShift));
                    }
                    StringBuilder other = new StringBuilder();
                    if (cursor.getInt(12) == 1) {
                        other.append(", ");
                        other.append(context.getString(R.string.meetingschedule_text_rewinder));
                    }
                    if (cursor.getInt(13) == 1) {
                        other.append(", ");
                        other.append(context.getString(R.string.meetingschedule_text_transition));
                    }
                    // Audio, video and sound form an else-if chain, so at most one of them is
                    // listed: the first flag that equals 1.
                    if (cursor.getInt(14) == 1) {
                        other.append(", ");
                        other.append(context.getString(R.string.meetingschedule_text_audio));
                    } else if (cursor.getInt(15) == 1) {
                        other.append(", ");
                        other.append(context.getString(R.string.meetingschedule_text_video));
                    } else if (cursor.getInt(16) == 1) {
                        other.append(", ");
                        other.append(context.getString(R.string.meetingschedule_text_sound));
                    }
                    if (other.length() > 0) {
                        if (shiftCounts.length() > 0) {
                            shiftCounts.append("\n");
                        }
                        // The extras are indented with non-breaking spaces so the indent is not
                        // lost to line wrapping. Cutting off the first ", " removes the leading
                        // separator, so rewinder plus audio gives "(rewinder, audio)".
                        shiftCounts.append("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0(");
                        shiftCounts.append(other.substring(", ".length()));
                        shiftCounts.append(")");
                    }
                    // Hiding the view when there is no text keeps an empty line out of the list
                    // item.
                    if (shiftCounts.length() > 0) {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(shiftCounts.toString());
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    // The joined text is parsed by Html.fromHtml, so any markup characters in
                    // group or conductor names are interpreted rather than shown literally.
                    String groups = cursor.getString(25);
                    // Each part that is present gets a bullet prefix, so the joined text reads as
                    // bullet-separated segments.
                    if (!StringUtils.isEmpty(groups)) {
                        groups = " \u2022 ".concat(groups);
                    }
                    String conductors = cursor.getString(27);
                    if (!StringUtils.isEmpty(conductors)) {
                        conductors = " \u2022 ".concat(conductors);
                    }
                    String text = StringUtils.join(groups,conductors);
                    if (StringUtils.isEmpty(text)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(Html.fromHtml(text));
                    }
                    break;
            }
            return true;
        }
        // For every other column, an empty value hides the view. Returning false lets the adapter
        // put the raw text in.
        view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
        return false;
    }

    private BindingAdapter createAdapter() {
        return buildAdapter(context, this, indexColumn, sortId, groupBy, null);
    }

    /**
     * The names and ids lists are parallel: entry i of names is bound to view id i. The order of
     * the add calls therefore pairs each column with its view. The adapter starts with the given
     * cursor, which is null when called from createAdapter.
     */
    private static BindingAdapter buildAdapter(final Context context, CursorListFragment fragment,
            String indexColumn, int sortId, boolean groupBy, Cursor cursor) {
        List<String> names = new ArrayList<String>();
        List<Integer> ids = new ArrayList<Integer>();

        int layout;
        names.add("LocationName");
        ids.add(R.id.meetingschedule_text_title);
        names.add("DayOfWeek");
        ids.add(R.id.meetingschedule_text_day);
        names.add("idGroup");
        ids.add(R.id.meetingschedule_text_publishers);
        names.add("Notes");
        ids.add(R.id.meetingschedule_text_notes);
        BindingAdapter created;
        // In group mode, GroupDesc fills the collapsed header text of a two-layout
        // CursorListAdapter. Otherwise it becomes the subtitle of a ColumnListAdapter that uses
        // indexColumn for its index.
        if (LocationListActivity.isGroupMode(groupBy)) {
            layout = R.layout.grouped_item_layout;
            names.add("GroupDesc");
            ids.add(R.id.group_list_text_collapsed);
            created = new CursorListAdapter(context, R.layout.meetingschedule_item_layout,
                    layout, cursor, names, ids);
        } else {
            layout = R.layout.meetingschedule_item_layout;
            names.add("GroupDesc");
            ids.add(R.id.meetingschedule_text_subtitle);
            created = new ColumnListAdapter(context, layout, cursor, names, ids,
                    0, indexColumn);
        }
        // The 12-hour setting is read once when the adapter is built. A change to it shows only
        // after updateAdapter runs again.
        final boolean use12h = LanguagePreference.UseFormat12H(context);
        created.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                return bindRow(context, view, cursor, columnIndex, use12h);
            }
        });
        return created;
    }

    /**
     * Builds a grid with one row per publisher and one column per distinct schedule time. A cell
     * holds 1 when that publisher's id is in the shift list for that time, and a total row sums
     * each column. The document is saved and then shared with the given action.
     */
    private Runnable createPublishersPrintTask(ExportAction exportAction,
            final Activity activity, final String query) {
        return new Runnable() {
            @Override
            public void run() {
                ExportSession export = ExportManager.getSession(activity);
                // When the export session is not ready, the task returns before any database work,
                // so there is nothing to close.
                if (!export.isReady(activity, exportAction)) {
                    return;
                }
                DatabaseSession db = new DatabaseSession(activity, true);
                // The shift cursors stay open until the finally block, because containsId scans
                // them again for every publisher row.
                final ArrayList<Cursor> shiftCursors = new ArrayList<Cursor>();
                Cursor scheduleCursor = null;
                Cursor publisherCursor = null;
                try {
                    db.open();
                    scheduleCursor = db.getScheduleTimes(searchText, query);
                    if (scheduleCursor != null) {
                        String reportTitle = activity.getString(R.string.meetingschedule_plural);
                        String subtitle = activity.getString(R.string.groups);
                        ReportDocument document = new ReportDocument();
                        ReportDocument.ReportSection builder = document.addSection(subtitle);
                        builder.setTitle(reportTitle);
                        builder.setSubtitle(subtitle);

                        ReportDocument.CellStyle titleStyle = builder.createTitleStyle();
                        ReportDocument.CellStyle headerStyle = builder.createHeaderStyle();
                        ReportDocument.CellStyle itemStyle = builder.createCellStyle();
                        ReportDocument.CellAlignment centerAlignment = new ReportDocument.CellAlignment(
                                ReportDocument.CellAlignment.HorizontalAlignment.Center,
                                ReportDocument.CellAlignment.AlignmentType.Center);
                        centerAlignment.flags = 1;

                        // The header row is placed two rows below the section's current last row.
                        ReportDocument.ReportSection.ReportRow header = builder.getRow(
                                builder.lastRow + 2);
                        header.setHeight(16);
                        ReportDocument.CellStyle timeHeaderStyle = builder.copyStyle(titleStyle);
                        timeHeaderStyle.alignment = centerAlignment;
                        ReportDocument.CellStyle groupItemStyle = builder.createGroupStyle();

                        ReportDocument.CellStyle newSectionStyle = builder.copyStyle(headerStyle);
                        newSectionStyle.alignment = centerAlignment;

                        headerStyle.alignment = centerAlignment;
                        itemStyle.alignment = centerAlignment;
                        final boolean use12h = LanguagePreference.UseFormat12H(context);

                        // A 12-hour format needs room for the AM/PM marker. The width is 8 × 2.4 =
                        // 19.2 for 12-hour times and 8 × 2 = 16 otherwise.
                        float columnWidth = 8 * (use12h ? 2.4f : 2);

                        builder.setColumnWidth(0, 32);
                        header.setText(0, activity.getString(R.string.publishers_header))
                                .setStyle(titleStyle);

                        Cursor shiftCursor;
                        int count;
                        if (scheduleCursor.moveToFirst()) {
                            int dwCol = scheduleCursor.getColumnIndex("DayOfWeek");
                            int hsCol = scheduleCursor.getColumnIndex("HourStart");
                            int heCol = scheduleCursor.getColumnIndex("HourEnd");

                            count = 0;
                            do {
                                int weekday = scheduleCursor.getInt(dwCol);
                                String hourStart = scheduleCursor.getString(hsCol);
                                String hourEnd = scheduleCursor.getString(heCol);
                                String scheduleHeader = RecordFactory.getDayName(activity,
                                        weekday)
                                        .concat("\n")
                                        .concat(RecordFactory.formatHour(hourStart, use12h))
                                        .concat("-")
                                        .concat(RecordFactory.formatHour(hourEnd,
                                                use12h));
                                // Column 0 holds the names, so the k-th schedule time goes to
                                // column k and its shift cursor to shiftCursors index k - 1. For
                                // example, the third time uses column 3 and list entry 2.
                                builder.setColumnWidth(++count, columnWidth);
                                header.setText(count, scheduleHeader)
                                        .setStyle(timeHeaderStyle);
                                // One cursor is fetched per schedule time, keyed by weekday, start
                                // hour and end hour. The same order is kept in shiftCursors.
                                shiftCursor = db.getShiftPublisherIds(weekday,
                                        hourStart, hourEnd);
                                shiftCursors.add(shiftCursor);
                            } while (scheduleCursor.moveToNext());
                        } else {
                            count = 0;
                        }

                        // The publisher sort settings come from the "studentsPublisher"
                        // preferences, with defaults 11, ascending and grouped. This makes the
                        // report rows follow the publisher list's ordering.
                        SharedPreferences prefs = activity.getSharedPreferences(
                                "studentsPublisher", 0);
                        int currentSortId = prefs.getInt("IdMenuSort", 11);
                        boolean sortASC = prefs.getBoolean("sortASC", true);
                        boolean useGroups = prefs.getBoolean("GroupBy", true);
                        String sortOrder = MeetingListFragment.buildSortOrder(activity,
                                currentSortId,
                                sortASC, -200,
                                useGroups, MeetingListFragment.ListType.Publishers, false);

                        publisherCursor = db.getPublishers(sortOrder, null, -2, -200, useGroups,
                                null);
                        if (publisherCursor != null) {
                            int groupLabelColumn;
                            int idColumn;
                            int nameColumn;
                            if (publisherCursor.moveToFirst()) {
                                idColumn = publisherCursor.getColumnIndex("_id");
                                nameColumn = publisherCursor.getColumnIndex("FullName");
                                groupLabelColumn = publisherCursor.getColumnIndex(
                                        "GroupDesc");
                                // Publisher rows start directly after builder.lastRow, and line
                                // then moves down one row per cursor row, header rows included.
                                int line = builder.lastRow + 1;
                                int publisherCount = 0;
                                do {
                                    ReportDocument.ReportSection.ReportRow row = builder.getRow(
                                            line);
                                    // Group header rows span the whole table width
                                    if (useGroups && !publisherCursor.isNull(idColumn)
                                            && CursorListAdapter.isHeaderId(publisherCursor
                                                    .getLong(idColumn))) {
                                        row.setText(0, "  " + publisherCursor
                                                .getString(groupLabelColumn)).setStyle(groupItemStyle);
                                        row.setHeight(3);
                                        // The group header is merged from column 0 to the last
                                        // schedule column, count, on the same line.
                                        builder.mergeCells(0,
                                                line, count, line);
                                    } else {
                                        // publisherCount counts publisher rows only, not group headers. It is
                                        // the number shown in the total row.
                                        publisherCount++;
                                        row.setText(0, publisherCursor.getString(nameColumn));
                                        // Each publisher is checked against every schedule column.
                                        // containsId rescans the whole shift cursor on every call.
                                        for (int i = 1; i <= count; ++i) {
                                            if (containsId(publisherCursor.getLong(idColumn),
                                                    shiftCursors.get(i - 1))) {
                                                row.setNumber(i, 1).setStyle(itemStyle);
                                            }
                                        }
                                    }
                                    line++;
                                } while (publisherCursor.moveToNext());

                                ReportDocument.ReportSection.ReportRow totalRow = builder.getRow(
                                        line);
                                totalRow.setText(0, activity.getString(R.string.total_records)
                                        .concat(" (")
                                        .concat(String.valueOf(publisherCount))
                                        .concat(")")).setStyle(headerStyle);
                                // Each column sums from the first row below the header to the row
                                // just above the total. Only publisher cells hold 1, so the total
                                // is the number of publishers assigned to that time.
                                int firstRow = header.index + 1;
                                for (int i = 1; i <= count; ++i) {
                                    totalRow.setSum(i, firstRow, totalRow.index - 1)
                                            .setStyle(newSectionStyle);
                                }
                            }
                            // The document is saved whenever the publisher cursor is non-null,
                            // even if it has no rows. In that case the file holds only the header.
                            Uri documentUri = export.saveReport(activity, document,
                                    subtitle);
                            if (documentUri != null) {
                                ExportManager.shareReport(exportAction, documentUri,
                                        activity, reportTitle, subtitle,
                                        ActivityHelper.noGroupCode, R.drawable.field_meetings_icon, null,
                                        ActivityHelper.getPublishersLabel(activity));
                            }
                        }
                    }
                } catch (Error e) {
                    ErrorHandler.handleError(e, activity);
                } catch (Exception e) {
                    ErrorHandler.handleException(e, activity);
                } finally {
                    // Every cursor collected so far is closed, even those from a loop that stopped
                    // part way, and the session is closed last.
                    ExportManager.closeQuietly(publisherCursor);
                    ExportManager.closeQuietly(scheduleCursor);
                    for (Cursor shiftCursor : shiftCursors) {
                        ExportManager.closeQuietly(shiftCursor);
                    }
                    db.close();
                }
            }
        };
    }

    private Runnable createGroupPrintTask(ExportAction exportAction, final Activity activity,
            final String title, final String query, final String sortOrder,
            final long idGroup, final int sortId,
            final boolean groupBy) {
        return new GroupPrintTask(this, activity, query, sortOrder, idGroup, groupBy, title,
                exportAction);
    }

    /**
     * The cursor is rewound on every call and its column 0 is compared with the id. An empty
     * cursor gives false.
     */
    private static boolean containsId(long id, Cursor shiftCursor) {
        if (shiftCursor.moveToFirst()) {
            do {
                if (shiftCursor.getLong(0) == id) {
                    return true;
                }
            } while (shiftCursor.moveToNext());
        }
        return false;
    }

}
