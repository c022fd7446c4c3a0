/*
 * Shows the meeting schedule as a cursor-backed list and builds three kinds of export reports,
 * plus an import package, from the same selection. The selection is a date, an option, an
 * assignment filter and the showAll and groupBy flags. It lives in fields, is written to a Bundle
 * for the list loader, and is read back from that Bundle in MeetingCursorLoader, which runs the
 * query off the main thread. Row cells are bound by bindListCell, which picks a rendering from the
 * cursor column index. Each export or import builds a Runnable that runs on its own Thread, opens
 * its own DatabaseSession and reads the selection fields when it runs, not when it is started.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.adapter.BindingAdapter;
import app.base.CursorListFragment;
import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.common.RecordFactory.MeetingQuery;
import com.service.common.preferences.LanguagePreference;
import com.service.meetingschedule.preferences.ImportPreference;
import util.ErrorHandler;
import util.StringUtils;
import export.ExportManager;
import data.CursorListAdapter;
import data.ScheduleParams;
import report.ReportBuilder;
import report.ReportCallback;
import report.ReportDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * List fragment for the meeting schedule, with background report exports and an import hand-off
 * for the same selection. The state fields are saved and restored through a Bundle under the same
 * keys in saveExtraState, restoreExtraState and MeetingCursorLoader, so a key changed in one place must change in all three.
 */
public class MeetingScheduleFragment2 extends CursorListFragment {
    /**
     * Date the schedule is centred on. It is set only through setSelection or restoreExtraState
     * and is passed to every query, subtitle and export code; saveExtraState calls a method on it,
     * so it must be set before state is saved.
     */
    private CalendarDate selectedDate;
    /**
     * Selection mode passed with selectedDate to the queries, subtitles and export codes.
     * applyOption compares the old and new values to decide whether the adapter must be rebuilt.
     */
    private int option;
    /**
     * Assignment filter given to the list query and the PDF export query; saveExtraState calls
     * saveTo on it, so it must be non-null by then.
     */
    private ScheduleParams.AssignmentState filter;
    public boolean showAll;
    /**
     * Picks the row layout and whether the Day field is bound in createAdapter, and changes how
     * bindListCell fills the date and hour cells. A change only shows once a new adapter is built.
     */
    public boolean groupBy;
    /**
     * Reference date for the current-week highlight; refreshed each time createAdapter runs.
     */
    private CalendarDate today;

    @Override
    public void saveExtraState(Bundle out) {
        // These are the keys read back by restoreExtraState and by the MeetingCursorLoader constructor.
        // selectedDate and filter must be non-null by this point.
        selectedDate.saveTo(out);
        out.putInt("Option", option);
        out.putBoolean(ActivityHelper.sortKey, showAll);
        out.putBoolean("GroupBy", groupBy);
        filter.saveTo(out);
    }

    /**
     * Starts the PDF export on a new plain Thread. getActivity is read on the calling thread, but
     * the selection fields are read later by the task as it runs, so a selection change in between
     * shows up in the export.
     */
    public void runMeetingPdfExport(final ExportManager.ExportAction action) {
        Runnable task = createMeetingPdfTask(action, getActivity());
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * ViewBinder logic for one cell. A true result means the cell was filled here; false lets
     * SimpleCursorAdapter apply its default text binding afterwards. The date is spread over
     * cursor columns 6, 7 and 8, and columns 3, 5, 9, 13, 14, 15, 18 and 22 feed the other
     * branches.
     */
    private boolean bindListCell(Context context, View view, Cursor cursor, int columnIndex, boolean groupBy, boolean use12H) {
        if (columnIndex == 7) { // Year
            // For columnIndex 7 the three date parts are read from columns 6, 7 and 8, the same
            // triple used elsewhere in this method.
            CalendarDate date = new CalendarDate(cursor, columnIndex - 1, columnIndex, columnIndex + 1);
            ((TextView)view).setText(date.formatFull(context));
            return true;
        } else if (columnIndex == 6) {
            // In grouped mode the column 6 view shows a fixed string resource instead of a date,
            // because the grouped layout shows dates in the hour cell instead.
            if (groupBy) {
                ((TextView)view).setText(R.string.meeting_schedule_bind_first);
            } else {
                CalendarDate startDt = new CalendarDate(cursor, columnIndex, columnIndex + 1, columnIndex + 2);
                ((TextView)view).setText(startDt.formatShort(context));
            }
            return true;
        } else if (columnIndex == 8) {
            // Highlight the rows of the current week.
            CalendarDate date = new CalendarDate(cursor.getInt(6), cursor.getInt(7), cursor.getInt(columnIndex));
            // today is set in createAdapter, so the adapter must come from
            // createAdapter before any row binds.
            boolean current = date.sameWeek(today);
            // Column 8 is used only to drive the highlight; the false result below still lets the
            // default binder put the column text into the view.
            MeetingScheduleFragment3.applyHighlight(context, view, current);
            return false;
        } else if (columnIndex == 9) {
            String text = "";
            // Grouped rows with a section index of 0 or less get the short date as a prefix. For
            // example, a grouped type-1 row gives the short date, a space and then the formatted
            // hour; a non-grouped type-1 row gives the hour alone.
            if (groupBy && cursor.getInt(5) <= 0) {
                CalendarDate date = new CalendarDate(cursor, 6, 7, 8);
                text = date.formatShort(context).concat(" ");
            }
            int assignType = cursor.getInt(3);
            // Only type 1 adds the hour. Other types leave the text empty or date only.
            if (assignType == 1) {
                // The raw hour string of column 9 is formatted in 12- or 24-hour style according
                // to the use12H flag captured when the adapter was built.
                String hour = RecordFactory.formatHour(cursor.getString(columnIndex), use12H);
                text = text.concat(hour);
            }
            ((TextView)view).setText(text);
            return true;
        } else if (columnIndex == 5) {
            // Section
            int sectionIndex = cursor.getInt(5);
            // A positive section index shows its formatted label. Zero or negative hides the view
            // with GONE, so it takes no space in the row.
            if (sectionIndex > 0) {
                view.setVisibility(View.VISIBLE);
                ((TextView)view).setText(ScheduleFormatter.formatSection(context, sectionIndex));
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        } else if (columnIndex == 3) {
            // Type
            int assignType = cursor.getInt(columnIndex);
            if (assignType == 1) {
                // Collects an HTML fragment; each part is prefixed with a bullet and the whole is
                // shown through Html.fromHtml.
                StringBuilder sb = new StringBuilder();
                int assignTypeTeaching = cursor.getInt(3);
                if (assignTypeTeaching == 1) {
                    sb.append(" \u2022 ").append(StringUtils.getText(context, R.string.assignment_detail_conductor));
                    // A null column 13 shows the colored label from ActivityHelper in place of a
                    // name. Otherwise the name from column 14 is appended, with the favorite mark
                    // when column 15 equals 1.
                    if (cursor.isNull(13)) {
                        ActivityHelper.appendColoredLabel(sb, context);
                    } else {
                        sb.append(cursor.getString(14));
                        if (cursor.getInt(15) == 1) ActivityHelper.appendFavoriteMark(sb, context);
                    }
                }
                // Notes from column 22 are added only when non-empty.
                if (assignTypeTeaching == 1 || assignTypeTeaching == 2) {
                    String notes = cursor.getString(22);
                    if (! StringUtils.isEmpty(notes)) {
                        sb.append(" \u2022 ").append(notes);
                    }
                }
                String groups = cursor.getString(18);
                if (! StringUtils.isEmpty(groups)) {
                    // The line break is added only when something is already in the buffer, so the
                    // groups line never starts with an empty line.
                    if (sb.length() > 0) {
                        sb.append("<br></br>");
                    }
                    sb.append(" \u2022 ").append(groups);
                }
                // An empty buffer hides the view rather than showing a blank line.
                if (sb.length() == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((TextView)view).setText(Html.fromHtml(sb.toString()));
                }
            } else if (assignType == 2) {
                // For type 2, column 22 holds ready-made HTML; the view is always visible in this
                // branch, with or without that text.
                String text = cursor.getString(22);
                view.setVisibility(View.VISIBLE);
                // When column 22 has no text, the cell is built from the hours in columns 9 and
                // 10, a colon and the appendLabel label.
                if (StringUtils.isEmpty(text)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" \u2022 ");
                    ActivityHelper.appendRange(context, sb, cursor.getString(9), cursor.getString(10), use12H);
                    sb.append(context.getString(R.string.colon)).append(" ");
                    ActivityHelper.appendColoredLabel(sb, context);
                    ((TextView)view).setText(Html.fromHtml(sb.toString()));
                } else {
                    ((TextView)view).setText(Html.fromHtml(text));
                }
            } else {
                // Any type other than 1 or 2 hides the cell.
                view.setVisibility(View.GONE);
            }
            return true;
        } else {
            // Other bound columns are hidden when their text is empty. The false result leaves the
            // text itself to the default binder.
            boolean empty = StringUtils.isEmpty(cursor.getString(columnIndex));
            view.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        return false;
    }

    /**
     * Binds a null adapter, which detaches the current one before a new one is built.
     */
    private void reloadLoader() {
        bindAdapter(null);
    }

    /**
     * Stores the whole selection at once without reloading. Callers must reload or rebuild the
     * adapter afterwards for the list to change; date must be non-null because setSelection calls
     * copy on it.
     */
    public void setQuery(ScheduleParams.AssignmentState assignmentState, int option, CalendarDate selectedDate, boolean showAll, boolean groupBy) {
        this.filter = assignmentState;
        setSelection(option, selectedDate);
        this.showAll = showAll;
        this.groupBy = groupBy;
    }

    /**
     * Replaces only the filter; nothing reloads here.
     */
    public void setFilter(ScheduleParams.AssignmentState assignmentState) {
        this.filter = assignmentState;
    }

    public void setSelection(int option, CalendarDate date) {
        this.option = option;
        // Keeps the result of date.copy() rather than the caller's reference, so date must not be
        // null.
        this.selectedDate = date.copy();
    }

    /**
     * Runs the weekly grid export on a new Thread; the activity is passed in instead of taken from
     * getActivity.
     */
    public void runWeeklyExportAsync(final ExportManager.ExportAction action, Activity activity) {
        Runnable task = createWeeklyScheduleTask(action, activity);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Runs the detailed grid export on a new Thread, in the same way as the weekly export.
     */
    public void runDetailedExportAsync(final ExportManager.ExportAction action, Activity activity) {
        Runnable task = createDetailedScheduleTask(action, activity);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Builds the list adapter for the current groupBy flag and refreshes today. Every row bind
     * reads today and the groupBy captured here, so this must run before the first row is bound
     * and again whenever groupBy changes.
     */
    private BindingAdapter createAdapter() {
        this.today = RecordFactory.today();

        // fieldList and viewList are parallel lists: the field at position i is bound to the view
        // id at the same position, so entries must always be added in pairs.
        List<String> fieldList = new ArrayList<>();
        List<Integer> viewList = new ArrayList<>();

		fieldList.add("LocationName");
		viewList.add(R.id.text1);

		fieldList.add("HourStart");
		viewList.add(R.id.text6);

		// Day is bound only in grouped mode, which also makes the grouped layout the one expected
		// to hold text7.
		if (groupBy) {
			fieldList.add("Day");
			viewList.add(R.id.text7);
		}

		fieldList.add("WeekType");
		viewList.add(R.id.text15);

		fieldList.add("idGroup");
		viewList.add(R.id.textGroup);

		fieldList.add("Notes");
		viewList.add(R.id.text10);

		fieldList.add("Month");
		viewList.add(R.id.text5);

		fieldList.add("Year");
		viewList.add(R.id.text4);

		BindingAdapter adapter;
		// The first layout depends on groupBy, while assignment_row is passed in every case.
		adapter = new CursorListAdapter(context, groupBy ? R.layout.meeting_group_row : R.layout.meeting_top_row,
				R.layout.assignment_row, null,
				fieldList, viewList);

        // Read once per adapter, so a change of the 12-hour preference only applies after the
        // adapter is rebuilt.
        final boolean use12H = LanguagePreference.UseFormat12H(context);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Forwards each cell to bindListCell with the groupBy value and context read when
                // this binder runs.
                return bindListCell(context, view, cursor, columnIndex, groupBy, use12H);
            }
        });
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The args Bundle is the one from buildStateBundle, so it must contain the keys that the
        // loader constructor reads.
        return new MeetingCursorLoader(context, args);
    }

    /**
     * Runs the meeting list query on the loader's background thread, using a snapshot of the
     * selection taken from the Bundle when the loader is built.
     */
    public final static class MeetingCursorLoader extends CursorLoader {
        private final CalendarDate selection;
        private final int option;
        private final boolean showAll;
        private final boolean groupBy;
        private final ScheduleParams.AssignmentState filter;
        private Context context;

        /**
         * Reads the keys written by saveExtraState, under the same names.
         */
        public MeetingCursorLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            // CalendarDate and AssignmentState rebuild themselves from the same Bundle keys that
            // their saveTo methods wrote in saveExtraState.
            selection = new CalendarDate(args);
            option = args.getInt("Option");
            showAll = args.getBoolean(ActivityHelper.sortKey);
            groupBy = args.getBoolean("GroupBy");
            filter = new ScheduleParams.AssignmentState(args);
        }

        @Override
        public Cursor loadInBackground() {
            // Each load opens and closes its own session; the cursor returned here outlives the
            // close call in the finally block.
            DatabaseSession database = new DatabaseSession(context, true);
            Cursor cursor;
            try {
                database.open();
                cursor = database.queryFieldServiceMeetings(filter, selection, option, showAll, groupBy, true, false, false);
                if (cursor != null) cursor.getCount(); // Force the resolution of the cursor rows.
            }finally {
                database.close();
            }
            // May return null when the query gives no cursor; the getCount call above is skipped
            // in that case.
            return cursor;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the item count display and sets the message shown when the list is empty.
        showCount = false;
        emptyResId = R.string.assignment_empty;
    }

    /**
     * Loads the cursor again with a fresh state Bundle and keeps the current adapter.
     */
    public void reloadContent() {
        loadCursor(false, buildStateBundle());
    }

    public void changeOption(int option, CalendarDate selectedDate) {
        // Decide if autoRestart will be applied.
        boolean autoRestart = true;
        // Same option and a date in the same week as the current one gives no reload at all, since
        // applyOption then does nothing.
        if (this.option == option && this.selectedDate.sameWeek(selectedDate)) {
            autoRestart = false;
        }
        applyOption(option, selectedDate, autoRestart);
    }

    public void applyOption(int option, CalendarDate selectedDate, boolean autoRestart) {
        if (autoRestart) {
            // Rebuild the adapter when switching to or from option -10, or when the previous option was -1.
            boolean resetContent = (this.option == -10) != (option == -10) || this.option == -1;
            // The selection is stored first so that buildStateBundle below reads the new values.
            setSelection(option, selectedDate);
            // When the adapter must change, the old one is detached before the reload and a new
            // one is built after it.
            if (resetContent) reloadLoader();
            reloadCursor(false, false, buildStateBundle());
            if (resetContent) {
                bindAdapter(createAdapter());
            }
        }
    }

    @Override
    public void onViewsReady() {
        // The adapter is created before the loader starts, so today and the binder exist before
        // any rows arrive.
        bindAdapter(createAdapter());
        initLoaderOnce(buildStateBundle());
    }

    @Override
    public void restoreExtraState(Bundle in) {
        // Mirror of saveExtraState. The keys must match.
        selectedDate = new CalendarDate(in);
        // Missing keys fall back to the Bundle defaults, 0 and false.
        option = in.getInt("Option");
        showAll = in.getBoolean(ActivityHelper.sortKey);
        groupBy = in.getBoolean("GroupBy");
        filter = new ScheduleParams.AssignmentState(in);
    }

    /**
     * Builds a task that writes the current selection to a report and shares it. The layout has
     * one header row per distinct date, then per meeting a hour, place, conductor or participants
     * row, and one spacer row.
     */
    private Runnable createMeetingPdfTask(final ExportManager.ExportAction action, final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                final ExportManager.ExportSession session = ExportManager.getSession(activity);
                // Stops before any message or database work when the session does not allow this
                // action.
                if (session.isAllowed(activity, action) == false) return;

                ErrorHandler.showMessage(activity, activity.getString(R.string.message_export));
                DatabaseSession databaseSession = new DatabaseSession(activity, true);
                Cursor cursor = null;
                try {
                    databaseSession.open();
                    // Uses the same query as the list, but with grouping forced off, so each
                    // meeting comes as its own row.
                    cursor = databaseSession.queryFieldServiceMeetings(filter, selectedDate, option, showAll, false, true, false, false);

                    String title = activity.getString(R.string.meeting_schedule);
                    String subtitle = ScheduleHelper.getSubtitle(activity, selectedDate, option);

                    ReportDocument report = new ReportDocument();
                    ReportDocument.ReportSection section = report.addSection();
                    section.setTitle(title);

                    // Option 1 leaves the subtitle off the section; every other option shows it.
                    if (option != 1) {
                        section.setSubtitle(subtitle);
                    }

                    section.setHeaderHeight(24.0f);

                    section.setHeaderHeight(62.4f);
                    ReportDocument.CellStyle headerStyle = section.createHeaderStyle();
                    headerStyle.border = section.document.createBorder();
                    headerStyle.border.top = true;
                    headerStyle.border.width++;
                    // Header rows get a top border one step wider than the default width, plus a
                    // fill color.
                    headerStyle.background = section.color("#d9e5fa");

                    ReportDocument.CellStyle mainMeetingStyle = section.createStyle();
                    mainMeetingStyle.border = section.document.createBorder();
                    mainMeetingStyle.border.bottom = true;
                    mainMeetingStyle.alignment = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Right);
	                // This style starts as a copy and then gets a new border with both top and
	                // bottom edges set, so editing it does not change mainMeetingStyle's border.
	                ReportDocument.CellStyle mainMeetingRightBorderStyle = section.copyStyle(mainMeetingStyle);
	                mainMeetingRightBorderStyle.border = section.document.createBorder();
	                mainMeetingRightBorderStyle.border.bottom = true;
	                mainMeetingRightBorderStyle.border.top = true;
	                mainMeetingRightBorderStyle.alignment = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Right);

                    ReportDocument.CellStyle dateLineStyle = section.createStyle();
                    dateLineStyle.border = section.document.createNoBorder();
                    dateLineStyle.background = section.color("#F1F1F1");

                    ReportDocument.CellStyle valueStyle = section.createStyle();
                    valueStyle.alignment = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Left);
                    valueStyle.alignment.indent = 1;

                    ReportDocument.CellStyle rightValueStyle = section.copyStyle(valueStyle);
                    rightValueStyle.border = section.document.createNoBorder();

	                // Week type rows: framed in red.
	                ReportDocument.CellStyle weekTypeStyle = section.copyStyle(rightValueStyle);
					weekTypeStyle.border = section.document.createBorder();
	                weekTypeStyle.border.top = true;
	                weekTypeStyle.border.bottom = true;
					ReportDocument.ColorValue red = new ReportDocument.ColorValue("C0392B");
	                weekTypeStyle.border.color = red;

					// The first group header is placed at row.index + 1, so content starts at row
					// 5.
					ReportDocument.ReportSection.ReportRow row = section.row(4);
                    if (cursor != null && cursor.moveToFirst()) {
	                    boolean use12H = LanguagePreference.UseFormat12H(context);
                        // An empty CalendarDate never equals a row date, so the first row always
                        // opens a group header.
                        CalendarDate groupDate = new CalendarDate();
	                    do {
		                    CalendarDate date = new CalendarDate(cursor, 6, 7, 8);
		                    // A header row is added whenever the date differs from the previous
		                    // row's date; rows are expected in date order so each date gets one
		                    // header.
		                    if (!groupDate.isSameDate(date)) {
			                    // Add header row to group
			                    row = section.row(row.index + 1);
			                    row.setHeight(6.0f);
			                    row.text(0, date.formatWeekRange(activity)).setStyle(headerStyle);
			                    section.merge(0, row.index, 1, row.index);
			                    groupDate = date;
		                    }

                            // Rows whose first column is 0 are written as a single merged date
                            // line instead of meeting details.
                            boolean isDateRow = cursor.getLong(0) == 0L;
                            if (isDateRow){
								row = section.row(row.index + 1);
								row.text(0, "   " + date.formatFull(activity)
										.concat("  (")
										.concat(date.formatShort(activity))
										.concat(")")).setStyle(dateLineStyle);
								row.cell(1).setStyle(dateLineStyle);
								section.merge(0, row.index, 1, row.index);
                            } else {
		                        ReportDocument.ReportSection.ReportRow last;
                                // A non-null column 5 produces only a week-type line. Indexes
                                // outside 0 to 6 leave that row empty, without reading the string
                                // array.
                                if (!cursor.isNull(5)) {
								    last = section.row(row.index + 1);
								    int weekType = cursor.getInt(5);
								    if (weekType >= 0 && weekType <= 6)
									    last.text(1, activity.getResources().getStringArray(R.array.weektype_list)[weekType]).setStyle(weekTypeStyle);
							    } else {
			                        int type = cursor.getInt(3);
			                        if (type == 1) {
			                    	    row = section.row(row.index + 1);
				                        row.text(0, StringUtils.getLabel(activity, R.string.assignment_detail_hour)).setStyle(mainMeetingStyle);
				                        String hourStart = RecordFactory.formatHour(cursor.getString(9), use12H);
				                        row.text(1, hourStart).setStyle(valueStyle);
			                        }

	                                // For a type-1 meeting the place row follows the hour row; for
	                                // other types it follows the previous content directly.
	                                last = section.row(row.index + 1);
			                        last.text(0, StringUtils.getLabel(activity, R.string.assignment_detail_place)).setStyle(mainMeetingStyle);
			                        last.text(1, cursor.getString(2)).setStyle(valueStyle);

			                        // Type 1 adds the conductor row and, when column 18 is
			                        // present, a group row. Type 2 adds a participants row.
			                        if (type == 1) {
	                                    last = section.row(last.index + 1);
				                        last.text(0, StringUtils.getLabel(activity, R.string.assignment_detail_conductor)).setStyle(mainMeetingRightBorderStyle);
					                    last.text(1, cursor.getString(14)).setStyle(rightValueStyle);

	                                    if (!cursor.isNull(18)) {
		                                    last = section.row(last.index + 1);
		                                    last.text(0, StringUtils.getLabel(activity, R.string.assignment_detail_group)).setStyle(mainMeetingStyle);
		                                    last.text(1, cursor.getString(18)).setStyle(valueStyle);
				                        }
			                        } else if (type == 2) {
				                        last = section.row(last.index + 1);
			                            last.text(0, StringUtils.getLabel(activity, R.string.assignment_detail_participants)).setStyle(mainMeetingRightBorderStyle);
			                            String text = "";
			                            if (!cursor.isNull(22)) {
			                                // Strip the star markers from the participant names.
			                                text = Html.fromHtml(cursor.getString(22)).toString().replace(" \u2605", "");
			                            }
			                            last.text(1, text).setStyle(valueStyle);
			                        }

	                                // Column 16, when present, gets its own row with text in the
	                                // value column only and no style.
	                                if (!cursor.isNull(16)) {
		                                last = section.row(last.index + 1);
		                                last.text(1, cursor.getString(16));
				                    }
                                }
	                            // The next meeting starts two rows below the last one written,
	                            // leaving one empty spacer row between meetings.
	                            row = section.row(last.index + 1);
                            }
                        } while (cursor.moveToNext());
                    }
                    // Create the file and then share it.
                    Uri uri = session.buildFile(activity, report, title, subtitle);
                    // A null uri means no file was produced, and nothing is shared.
                    if (uri != null) {
	                    // The sign code is worked out from the same selection that built the
	                    // report.
	                    int sign = ActivityHelper.getCodeFor140000(selectedDate, option);
	                    ExportManager.shareFile(action, uri, activity, title, subtitle, sign, R.drawable.mime_tgw, null, ActivityHelper.getMeetingsLabel(activity));
                    }
                } catch (Exception e) {
                    // Any exception is only logged, so a failed export leaves the UI with just the
                    // progress message.
                    ErrorHandler.logException(e, activity);
                }
                finally {
                    // Cursor and session are released on both success and failure.
                    ExportManager.closeCursor(cursor);
                    databaseSession.close();
                }
            }
        };
    }

    /**
     * Builds a weekly grid report. Each week is a block of rows, each day or run of rising hours
     * is a column, and each change of the range start found by RecordFactory.startOf opens a new
     * section.
     */
    private Runnable createWeeklyScheduleTask(final ExportManager.ExportAction action, final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                final ExportManager.ExportSession session = ExportManager.getSession(activity);
                if (session.isAllowed(activity, action) == false) return;

                ErrorHandler.showMessage(activity, activity.getString(R.string.message_export));
                DatabaseSession databaseSession = new DatabaseSession(activity, true);
                Cursor cursor = null;
                try {
                    databaseSession.open();

                    MeetingQuery query = new MeetingQuery(selectedDate, option);

                    // Extend the range to whole weeks.
                    CalendarDate startDate = RecordFactory.firstDate(query);
                    // The query's first and last dates are moved to Monday and Sunday, so partial
                    // weeks at either end are filled out.
                    startDate.setWeekday(CalendarDate.Weekday.monday);

                    CalendarDate endDate = RecordFactory.lastDate(query);
                    endDate.setWeekday(CalendarDate.Weekday.sunday);

                    MeetingQuery weekQuery = new MeetingQuery(startDate, endDate);
                    // The query reads showAll when the task runs; the filter field is not used by
                    // this query.
                    cursor = databaseSession.queryMeetingRange(-16, weekQuery, showAll, false, false, false, true);

                    String title = activity.getString(R.string.menu_weekly_schedule);
                    String subtitle = ScheduleHelper.getSubtitle(activity, selectedDate, option);

                    ReportDocument report = new ReportDocument();
                    ReportDocument.ReportSection section = report.addSection();
                    section.setTitle(title);

                    // Only option 6 shows the subtitle as the section label here; otherwise the
                    // label is set from the first row's week range below.
                    if (option == 6) {
                        section.label = subtitle;
                    }

                    ReportDocument.CellAlignment center = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Center);

                    // Styles come from the document rather than the section, so they can be shared
                    // by every section added later.
                    ReportDocument.CellStyle headStyle = report.createStyle();
                    headStyle.alignment = center;
                    ReportDocument.Border borderStyle = report.createBorder();
                    headStyle.border = borderStyle;
                    headStyle.border.top = true;
                    headStyle.border.width++;
                    headStyle.background = report.color("#A4C2F4");

                    // textStyle and titleStyle start as copies of headStyle, keeping its centering
                    // and then getting no border and their own background.
                    ReportDocument.CellStyle textStyle = report.copyStyle(headStyle);
                    textStyle.border = report.createNoBorder();
                    textStyle.background = report.color("#E9E9E9");

                    ReportDocument.CellStyle titleStyle = report.copyStyle(headStyle);
                    titleStyle.border = report.createNoBorder();
                    titleStyle.background = report.color("#bfd4f7");

                    ReportDocument.CellStyle idleStyle = report.createStyle();
                    idleStyle.border = report.createNoBorder();
                    idleStyle.background = report.color("#D1D1D1");

                    // An empty or null cursor still produces a file holding just the titled first
                    // section.
                    if (cursor != null && cursor.moveToFirst()) {
                        CalendarDate groupDate = new CalendarDate(); // Control sections
                        CalendarDate oldDate = new CalendarDate(); // Control week inside section.
                        boolean use12H = LanguagePreference.UseFormat12H(context);
                        String oldHour = "";
                        String oldLocation = "";
                        ReportDocument.ReportSection.ReportRow headRow = null;
                        ReportDocument.ReportSection.ReportRow assignmentRow = null;
                        // colRowIndex is the lowest row used so far in the current section, and
                        // the next week block starts just below it; headerRowIndex is the next
                        // free row in the current column.
                        int colRowIndex = 2;
                        int headerRowIndex = 2;
                        int colIndex = -1;
                        CalendarDate oldDay = new CalendarDate();
                        do {
                            CalendarDate date = new CalendarDate(cursor, 6, 7, 8);
                            // startDt is the range start used both to split sections and to detect
                            // week changes.
                            CalendarDate startDt = RecordFactory.startOf(date);
                            // The first row sets the label of the first section instead of opening
                            // a new one.
                            if (groupDate.isEmpty()) {
                                groupDate = startDt.copy();
                                section.label = date.formatWeekRange(context);
                            } else if (! groupDate.isSameDate(startDt)) {
                                // A new range start closes the open week header by merging it
                                // across the used columns, then opens a fresh section with the row
                                // and column counters reset.
                                groupDate = startDt.copy();
                                // New page: close previous rows.
                                if (headRow != null) {
                                    section.merge(0, headRow.index, colIndex, headRow.index);
                                    headRow = null;
                                }
                                // Create new section.
                                section = report.addSection();
                                section.setTitle(title);
                                section.label = date.formatWeekRange(context);
                                colRowIndex = 2;
                                colIndex = -1;
                                headerRowIndex = 2;
                            }

                            // The first row of each week writes a merged week title row and a date
                            // row for the day columns, and starts the columns again from the left.
                            if (! oldDate.sameWeek(startDt)) {
                                // Start a new week.
                                if (headRow != null) {
                                    section.merge(0, headRow.index, colIndex, headRow.index);
                                }
                                // With colRowIndex 2 the title goes to row 3, the date row to row
                                // 4, and meeting cells start from row 5.
                                headRow = section.row(colRowIndex + 1);
                                headRow.setHeight(2.0f);

                                // The title shows the start date, followed by the title_week
                                // string filled with the date six days later.
                                CalendarDate weekEnd = startDt.copy();
                                weekEnd.addDays(6);
                                String text = startDt.formatFull(activity);
                                String cw = activity.getString(R.string.title_week, weekEnd.formatFull(activity));
                                headRow.text(0, " " + text + " " + cw).setStyle(idleStyle);

                                headerRowIndex = colRowIndex + 3;
                                assignmentRow = section.row(colRowIndex + 2);
                                assignmentRow.setHeight(16.0f);
                                // The column index goes back to -1, so the first column of the
                                // week lands on index 1.
                                colIndex = -1;

                                oldDate = startDt;
                            }

                            // A new column starts on another day or when the hour does not increase.
                            if (!oldDay.isSameDate(date)
                                    || oldHour.compareTo(cursor.getString(9)) >= 0) {
                                // Columns come in pairs: a narrow spacer at colIndex + 1 and a
                                // wide content column two to the right. From -1 this gives spacer
                                // 0 and content 1, then spacer 2 and content 3.
                                oldDay = date;
		                        section.setColumnWidth(colIndex + 1, 2.8f);
                                colIndex += 2;
                                section.setColumnWidth(colIndex, 24.0f);
                                String strDate = date.formatShort(activity);
                                assignmentRow.text(colIndex, strDate).setStyle(headStyle);

                                // Each new column starts writing just below the date row, and
                                // clears the location so the first meeting prints its place title.
                                headerRowIndex = assignmentRow.index + 1;
                                oldLocation = "";
                            }
                            // String comparison of column 9 drives the rule above. For example,
                            // "10:00" after "09:30" on the same day stays in the column, while
                            // "09:00" after "10:00" starts a new one.
                            oldHour = cursor.getString(9);

                            if (! StringUtils.equalsSafe(oldLocation, cursor.getString(2))) {
                                // A change of place inside a column leaves one blank row before
                                // the new place title; the first place in a column gets none.
                                if (! oldLocation.isEmpty()) {
                                    headerRowIndex++;
                                }
                                oldLocation = cursor.getString(2);
                                // getRow is used because rows below the date row may already exist
                                // from an earlier column of the same week.
                                ReportDocument.ReportSection.ReportRow row = section.getRow(headerRowIndex++);
                                row.text(colIndex, oldLocation).setStyle(titleStyle);
                            }

                            String assignmentInfo = cursor.getString(14);
                            // Every meeting takes two rows: the formatted hour in textStyle and,
                            // below it, the text of column 14 without a style.
                            section.getRow(headerRowIndex).text(colIndex, RecordFactory.formatHour(oldHour, use12H)).setStyle(textStyle);
                            section.getRow(headerRowIndex + 1).text(colIndex, assignmentInfo);
                            headerRowIndex += 2;
                            // colRowIndex keeps the deepest row of all columns, so the next week
                            // block starts below the tallest column.
                            colRowIndex = Math.max(colRowIndex, headerRowIndex);
                        } while (cursor.moveToNext());
                        // Close the last week header row.
                        if (headRow != null) {
                            // The last week header in the last section is merged here because no
                            // later row would close it.
                            section.merge(0, headRow.index, colIndex, headRow.index);
                        }
                    }

                    // Create the file and then share it.
                    Uri uri = session.buildFile(activity, report, title, subtitle);
                    if (uri != null) {
	                    // Uses a different sign code helper than the PDF and detailed exports.
	                    int sign = ActivityHelper.getCodeFor160000(selectedDate, option);
	                    ExportManager.shareFile(action, uri, activity, title, subtitle, sign, R.drawable.mime_tgw, null, ActivityHelper.getMeetingsLabel(activity));
                    }
                } catch (Exception e) {
                    ErrorHandler.logException(e, activity);
                }
                finally {
                    ExportManager.closeCursor(cursor);
                    databaseSession.close();
                }
            }
        };
    }

    /**
     * Builds the detailed grid report. Its week, section and column handling is the same as in the
     * weekly grid, but each meeting cell lists headings and names from columns 23 and 22 instead
     * of an hour and one line.
     */
    private Runnable createDetailedScheduleTask(final ExportManager.ExportAction action, final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
	            final ExportManager.ExportSession session = ExportManager.getSession(activity);
	            if (session.isAllowed(activity, action) == false) return;

	            ErrorHandler.showMessage(activity, activity.getString(R.string.message_export));
                DatabaseSession databaseSession = new DatabaseSession(activity, true);
                Cursor cursor = null;
                try {
                    databaseSession.open();

                    MeetingQuery query = new MeetingQuery(selectedDate, option);

                    // Extend the range to whole weeks.
					CalendarDate startDate = RecordFactory.firstDate(query);
                    startDate.setWeekday(CalendarDate.Weekday.monday);

                    CalendarDate endDate = RecordFactory.lastDate(query);
                    endDate.setWeekday(CalendarDate.Weekday.sunday);

                    MeetingQuery weekQuery = new MeetingQuery(startDate, endDate);
                    // Same whole-week range as the weekly grid, with a different query id.
                    cursor = databaseSession.queryMeetingRange(-17, weekQuery, showAll, false, false, false, true);

                    String title = activity.getString(R.string.menu_detailed_schedule);
                    String subtitle = ScheduleHelper.getSubtitle(activity, selectedDate, option);

                    ReportDocument report = new ReportDocument();
                    ReportDocument.ReportSection section = report.addSection();
                    section.setTitle(title);

                    if (option == 6) {
						section.label = subtitle;
                    }

	                ReportDocument.CellAlignment center = new ReportDocument.CellAlignment(ReportDocument.CellAlignment.AlignmentType.Center);

                    ReportDocument.CellStyle headStyle = report.createStyle();
                    headStyle.alignment = center;
                    ReportDocument.Border borderStyle = report.createBorder();
		            headStyle.border = borderStyle;
                    headStyle.border.top = true;
		            headStyle.border.width++;
                    headStyle.background = report.color("#A4C2F4");

		            ReportDocument.CellStyle textStyle = report.copyStyle(headStyle);
		            textStyle.border = report.createNoBorder();
                    textStyle.background = report.color("#E9E9E9");

		            ReportDocument.CellStyle titleStyle = report.copyStyle(headStyle);
		            titleStyle.border = report.createNoBorder();
                    titleStyle.background = report.color("#bfd4f7");

                    ReportDocument.CellStyle idleStyle = report.createStyle();
		            idleStyle.border = report.createNoBorder();
                    idleStyle.background = report.color("#D1D1D1");

                    if (cursor != null && cursor.moveToFirst()) {
		                CalendarDate groupDate = new CalendarDate(); // Control sections
		                CalendarDate oldDate = new CalendarDate(); // Control week inside section.
		                String oldHour = "";
		                String oldLocation = "";
                        ReportDocument.ReportSection.ReportRow headRow = null;
                        ReportDocument.ReportSection.ReportRow assignmentRow = null;
                        int colRowIndex = 2;
                        int headerRowIndex = 2;
                        int colIndex = -1;
                        CalendarDate oldDay = new CalendarDate();
		                do {
			                CalendarDate date = new CalendarDate(cursor, 6, 7, 8);
			                CalendarDate startDt = RecordFactory.startOf(date);
                            if (groupDate.isEmpty()) {
                                groupDate = startDt.copy();
					            section.label = date.formatWeekRange(context);
                            } else if (! groupDate.isSameDate(startDt)) {
				                groupDate = startDt.copy();
				                // New page: close previous rows.
				                if (headRow != null) {
						            section.merge(0, headRow.index, colIndex, headRow.index);
						            headRow = null;
				                }
						        // Create new section.
						        section = report.addSection();
				                section.setTitle(title);
                                section.label = date.formatWeekRange(context);
                                colRowIndex = 2;
								colIndex = -1;
                                headerRowIndex = 2;
                            }

			                if (! oldDate.sameWeek(startDt)) {
				                // Start a new week.
								if (headRow != null) {
									section.merge(0, headRow.index, colIndex, headRow.index);
								}
								headRow = section.row(colRowIndex + 1);
								headRow.setHeight(2.0f);
                                CalendarDate weekEnd = startDt.copy();
                                weekEnd.addDays(6);
                                String text = startDt.formatFull(activity);
                                String cw = activity.getString(R.string.title_week, weekEnd.formatFull(activity));
                                headRow.text(0, " " + text + " " + cw).setStyle(idleStyle);

                                headerRowIndex = colRowIndex + 3;
                                assignmentRow = section.row(colRowIndex + 2);
                                assignmentRow.setHeight(16.0f);

								oldDate = startDt;
                                colIndex = -1;
                            }

		                    // A new column starts on another day or when the hour does not increase.
		                    if (!oldDay.isSameDate(date)
				                    || oldHour.compareTo(cursor.getString(9)) >= 0) {
			                    oldDay = date;
                                section.setColumnWidth(colIndex + 1, 2.8f);
								colIndex += 2;
			                    section.setColumnWidth(colIndex, 24.0f);
								String strDate = date.formatShort(activity);
		                        assignmentRow.text(colIndex, strDate).setStyle(headStyle);

			                    headerRowIndex = assignmentRow.index + 1;
			                    oldLocation = "";
		                    }
							oldHour = cursor.getString(9);

							if (! StringUtils.equalsSafe(oldLocation, cursor.getString(2))) {
								if (! oldLocation.isEmpty()) {
									headerRowIndex++;
								}
								oldLocation = cursor.getString(2);
		                        ReportDocument.ReportSection.ReportRow row = section.getRow(headerRowIndex++);
		                        row.text(colIndex, oldLocation).setStyle(titleStyle);
		                    }

		                    // Column 22 holds the entries and column 23 their headings, both split
		                    // by line below.
		                    String entries = cursor.getString(22);
		                    String heading = cursor.getString(23);
		                    if (StringUtils.isEmpty(entries)) {
							    // Without entries, only the heading row is written, and space is
							    // held for 1 + the count in column 12 more rows. With a count of
							    // 3, the next meeting starts four rows lower.
							    ReportDocument.ReportSection.ReportRow headingRow = section.getRow(headerRowIndex);
							    headingRow.text(colIndex, heading).setStyle(textStyle);
                                headerRowIndex = Math.max(headerRowIndex, headerRowIndex + 1 + cursor.getInt(12));
		                    } else {
			                    // Each line of column 23 heads the "; "-separated entries of the matching line of column 22.
			                    String[] headings = heading.split("\n");
			                    // Example: headings "H1\nH2" with entries "A; B\nC" gives the rows
			                    // H1, A, B, H2, C, so five rows are used.
			                    String[] entryLines = entries.split("\n");
			                    // rowIndex walks down the current column; the headings are
			                    // consumed in step with the entry lines through index.
			                    int rowIndex = headerRowIndex;
			                    int index = 0;
			                    for (String line : entryLines) {
				                    ReportDocument.ReportSection.ReportRow headingRow = section.getRow(rowIndex);
				                    headingRow.text(colIndex, headings[index++]).setStyle(textStyle);
				                    // Names are split on a semicolon followed by a space, and each
				                    // is trimmed before it gets its own row.
				                    String[] names = line.split("; ");
				                    rowIndex++;
				                    for (String s : names) {
					                    section.getRow(rowIndex).text(colIndex, s.trim());
					                    rowIndex++;
			                        }
			                    }
			                    // The column's next free row moves to just below the last name
			                    // written.
			                    headerRowIndex = Math.max(headerRowIndex, rowIndex);
		                    }
		                    // As in the weekly grid, this keeps the deepest column so the next
		                    // week starts below it.
		                    colRowIndex = Math.max(colRowIndex, headerRowIndex);
		                } while (cursor.moveToNext());
                        // Close the last week header row.
                        if (headRow != null) {
			                section.merge(0, headRow.index, colIndex, headRow.index);
                        }
                    }
                    // Create the file and then share it.
                    Uri uri = session.buildFile(activity, report, title, subtitle);
                    if (uri != null) {
	                    int sign = ActivityHelper.getCodeFor150000(selectedDate, option);
	                    ExportManager.shareFile(action, uri, activity, title, subtitle, sign, R.drawable.mime_tgw, null, ActivityHelper.getMeetingsLabel(activity));
                    }
                } catch (Exception e) {
                    ErrorHandler.logException(e, activity);
                }
                finally {
                    ExportManager.closeCursor(cursor);
                    databaseSession.close();
                }
            }
        };
    }

    /**
     * Detaches the adapter, reloads the cursor, then builds a new adapter, for changes that touch
     * both the query and the layout.
     */
    public void refreshAll() {
        reloadLoader();
        reloadContent();
        bindAdapter(createAdapter());
    }

    /**
     * Rebuilds only the adapter, for changes such as groupBy or the hour format that do not need a
     * new query.
     */
    public void refreshAdapter() {
        reloadLoader();
        bindAdapter(createAdapter());
    }

    /**
     * Builds a task that fills one document with both the service meeting and the public
     * witnessing sections and hands it to ImportPreference.
     */
    private Runnable createImportTask(final ExportManager.ExportAction action, final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
	            ExportManager.ExportSession session;
                ReportDocument report;
                try {
                    session = ExportManager.getSession(activity);
                    // Nothing is built unless the session agrees to begin the action converted by
                    // toAction.
                    if (session.begin(activity, ExportManager.toAction(action))) {
	                    ErrorHandler.showMessage(activity, activity.getString(R.string.message_export));

	                    report = new ReportDocument();
                        // Both reports are built; the non-short-circuit OR keeps the second one running.
                        if (buildServiceMeetingsReport(report, activity, selectedDate, option, showAll)
                            | buildPublicWitnessingReport(report, activity, selectedDate, option, showAll)
                            ) {
		                    // Reached when at least one of the two builders returned true; a
		                    // builder that failed has already logged or handled its error.
		                    int sign = ActivityHelper.getCodeFor200000(selectedDate, option);
		                    ImportPreference.sendReadyToImport(action, activity, report, session,
				                            sign, activity.getString(R.string.meeting_schedule),
                                            ScheduleHelper.getSubtitle(activity, selectedDate, option), 0L);
	                    }
                    }
                } catch (Exception e) {
                    ErrorHandler.logException(e, activity);
                }
            }
        };
    }


    /**
     * Starts the import on a new Thread, using getActivity from the calling thread.
     */
    public void runImportAsync(final ExportManager.ExportAction action) {
        Runnable task = createImportTask(action, getActivity());
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Writes the service meeting columns into the document section with that fixed name. Returns
     * false when an Error or Exception is caught, true otherwise.
     */
    public static boolean buildServiceMeetingsReport(ReportDocument doc, final Activity context, final CalendarDate start, final int option, final boolean showAll) {
        DatabaseSession database = new DatabaseSession(context, true);
        try {
            database.open();
            // The query uses the given start and option instead of the fragment fields, so this
            // static method can be called with any selection.
            Cursor cursor = database.queryReport(-16, start, option, showAll, false, false, true, true);

            // Build report.
            ReportCallback callback = new ReportCallback() {
                @Override
                public void styleRow(ReportDocument.ReportSection section, Cursor cursor, int index, int cursorIndex, ReportDocument.ReportSection.ReportRow row) {
                }

                @Override
                public void styleCell(ReportDocument.ReportSection section, Cursor cursor, int columnIndex, ReportDocument.ReportSection.ReportCell cell, ReportDocument.ReportSection.ReportRow row) {
                }

                @Override
                public boolean handleCell(ReportDocument.ReportSection section, Cursor cursor, int columnIndex, int index, ReportDocument.ReportSection.ReportRow row) {
                    // The Year column is written as a full date built from the row, and this
                    // handler reports it as handled; every other column falls through to the
                    // builder's own output.
                    if (columnIndex == cursor.getColumnIndex("Year")) {
                        CalendarDate date = new CalendarDate(cursor);
                        row.text(index, date.formatFull(context));
                        return true;
                    }
                    return false;
                }
            };

            // Columns appear in the order added: place, date, hour, conductor, groups, then notes.
            // The numbers are the column widths.
            ReportBuilder builder = new ReportBuilder(context, cursor);
            builder.showHeader = true;
            builder.addColumn("LocationName", context.getString(R.string.assignment_detail_place), 2.5f);
            String yearTitle = context.getString(R.string.day_of_week);
            builder.addColumn("Year", yearTitle, 1.4f);
	        String startTitle = context.getString(R.string.assignment_detail_hour);
	        String conductorTitle = context.getString(R.string.assignment_detail_conductor);
	        String groupTitle = context.getString(R.string.assignment_detail_group);
            builder.addColumn("HourStart", startTitle, 1f);
            builder.addColumn("ConductorName", conductorTitle, 2.5f);
            builder.addColumn("GroupListNames", groupTitle, 2.5f);
            String notesTitle = context.getString(R.string.notes);
            builder.addColumn("Notes", notesTitle, 3f);

            ReportDocument.ReportSection section = doc.getSection("IMPORT_SERVICE_MEETINGS_MS");
            // The section's next row index is moved back by one before export, so the export
            // starts one row higher than the section would place it.
            section.nextRow--;
            ExportManager.exportReport(context, section, cursor, builder, callback);
        } catch (Error e) {
            // Errors and Exceptions go to different handlers; in both cases the method returns
            // false and the session is still closed.
            ErrorHandler.handleError(e, context);
            return false;
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return false;
        } finally {
            database.close();
        }
        return true;
    }

    /**
     * Writes the public witnessing shifts to their own named section. Publishers of the same shift
     * are joined into one cell, so one output row can span several cursor rows.
     */
    public static boolean buildPublicWitnessingReport(ReportDocument doc, final Activity context, final CalendarDate start, final int option, final boolean showAll) {
	    DatabaseSession database = new DatabaseSession(context, true);
	    try {
            database.open();
            // The shift query takes a MeetingQuery built from start and option, together with
            // showAll.
            Cursor cursor = database.queryShiftPublishers(new MeetingQuery(start, option), showAll);

            // Build report.
            ReportCallback callback = new ReportCallback() {
                @Override
                public void styleRow(ReportDocument.ReportSection section, Cursor cursor, int index, int cursorIndex, ReportDocument.ReportSection.ReportRow row) {
                }

                @Override
                public void styleCell(ReportDocument.ReportSection section, Cursor cursor, int columnIndex, ReportDocument.ReportSection.ReportCell cell, ReportDocument.ReportSection.ReportRow row) {
                }

                @Override
                public boolean handleCell(ReportDocument.ReportSection section, Cursor cursor, int columnIndex, int index, ReportDocument.ReportSection.ReportRow row) {
                    if (columnIndex == cursor.getColumnIndex("Year")) {
		                CalendarDate date = new CalendarDate(cursor);
		                row.text(index, date.formatFull(context));
                        return true;
                    }

					if (columnIndex == cursor.getColumnIndex("PublisherName")) {
						// Join the publishers of consecutive rows with the same id and start hour.
						StringBuilder sb = new StringBuilder();
						// Example: rows (5, "08:00", Ann), (5, "08:00", Ben), (5, "10:00", Cy)
						// give "Ann, Ben", and Cy is left for the following row.
						sb.append(cursor.getString(columnIndex));
						int meetingIndex = cursor.getColumnIndex("_id");
						int startIndex = cursor.getColumnIndex("HourStartPW");
						long meeting = cursor.getLong(meetingIndex);
						String start = cursor.getString(startIndex);
						// The loop moves forward while _id and HourStartPW match the first row,
						// stopping at the first row that differs or at the end of the cursor.
						while(cursor.moveToNext()) {
							if (cursor.getLong(meetingIndex) == meeting && cursor.getString(startIndex).equals(start)) {
								sb.append(", ");
								sb.append(cursor.getString(columnIndex));
							} else {
								break;
							}
						}
						// Steps back one row, so the cursor rests on the last joined row, whether
						// the loop stopped on a different row or ran past the end.
						cursor.moveToPrevious();
						row.text(index, sb.toString());
						// The column after PublisherName in the cursor is written to output column
						// index + 1, which follows PublisherName in the column order below and so
						// is the Notes column.
						if (!cursor.isNull(columnIndex + 1))
							row.text(index + 1, cursor.getString(columnIndex + 1));
					    return true;
				    }

					// Notes is already filled by the PublisherName branch, so its own call only
					// reports the cell as handled.
					if (columnIndex == cursor.getColumnIndex("Notes")) {
						return true;
					}

                    return false;
                }
            };

            // The column order must keep Notes right after PublisherName, because the handler
            // writes notes through index + 1.
            ReportBuilder builder = new ReportBuilder(context, cursor);
            builder.showHeader = true;
            builder.addColumn("LocationName", context.getString(R.string.assignment_detail_place), 2.5f);
            String yearTitle = context.getString(R.string.day_of_week);
            builder.addColumn("Year", yearTitle, 1.4f);
            String startTitle = context.getString(R.string.hour);
            String endTitle = context.getString(R.string.hour_end);
            String publisherTitle = context.getString(R.string.assignment_detail_participants);
            builder.addColumn("HourStartPW", startTitle, 1f);
            builder.addColumn("HourEndPW", endTitle, 1f);
            builder.addColumn("PublisherName", publisherTitle, 3.5f);
            String notesTitle = context.getString(R.string.notes);
            builder.addColumn("Notes", notesTitle, 3f);
		    ReportDocument.ReportSection section = doc.getSection("IMPORT_PUBLIC_WITNESSING_MS");
		    // Same one-row step back as in the service meeting section, before the export fills
		    // this section.
		    section.nextRow--;
		    ExportManager.exportReport(context, section, cursor, builder, callback);
	    } catch (Error e) {
		    ErrorHandler.handleError(e, context);
		    return false;
	    } catch (Exception e) {
		    ErrorHandler.logException(e, context);
		    return false;
	    } finally {
		    database.close();
	    }
	    return true;
    }
}
