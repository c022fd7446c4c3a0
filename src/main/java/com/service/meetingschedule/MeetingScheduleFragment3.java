/*
 * Shows the meeting schedule as a list and exports it as shared sheets, tables and import
 * packages. The query state (week date, option, hidden flag, assignment and invitation mode) is
 * saved to and restored from a Bundle, and that same Bundle drives ScheduleCursorLoader, which
 * picks one of three queries. buildAdapter chooses the columns, the layout and the ViewBinder from
 * the option and the assignment mode. The bind helpers map fixed cursor positions to views, and
 * return false when the adapter should still write its default text. startShare and startImport
 * run the export work on new threads, each of which opens its own database session and builds a
 * ReportDocument.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.adapter.BindingAdapter;
import com.service.common.AppUtils;
import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import data.CursorListAdapter;
import data.ScheduleParams.AssignmentState;
import export.ExportManager;
import app.base.CursorListFragment;
import report.ReportBuilder;
import report.ReportCallback;
import report.ReportDocument;
import report.ReportDocument.BorderSide;
import report.ReportDocument.CellAlignment;
import report.ReportDocument.CellStyle;
import report.ReportDocument.ColorValue;
import report.ReportDocument.ReportSection;
import report.ReportDocument.ReportSection.ReportCell;
import report.ReportDocument.ReportSection.ReportRow;
import util.ErrorHandler;
import util.StringUtils;

/**
 * Lists the meeting schedule and exports it as reports.
 */
public class MeetingScheduleFragment3 extends CursorListFragment {
	
	// Query fields
	CalendarDate weekDate;
	/**
	 * The value -10 selects the year grouping, which buildAdapter, changeOptionAndRefresh and the
	 * exports test directly. The value 1 turns on row highlighting in the table exports and drops
	 * the subtitle of the print sheet.
	 */
	int option;
	/**
	 * Saved under ActivityHelper.sortKey rather than under a key of its own.
	 */
	public boolean includeHidden;
	/**
	 * Restored only outside invitation mode, so it keeps its previous value, possibly null, in
	 * invitation mode. Its id decides between year mode and month mode.
	 */
	private AssignmentState assignment;
	
	// Other, nonpersistent fields
	private CalendarDate today;
	
	// Extra fields
	private boolean invitationMode = false;
	/**
	 * Bundle key for invitationMode. It is read both by restoreExtraState and by
	 * ScheduleCursorLoader.
	 */
	public static String forInvitationKey="forInvitation";
	
	/**
	 * The mode comes from the assignment id, not from option: -10 means year mode and -11 means
	 * month mode. A null assignment is neither.
	 */
	private boolean isYearMode() {
		return assignment!=null && assignment.getId()==-10;
	}
	private boolean isMonthMode() {
		return assignment!=null && assignment.getId()==-11;
	}
	public static void bindHighlighted(Context context, View view, CalendarDate date, CalendarDate today) {
		applyHighlight(context, view, date.isSameDate(today));
	}
	/**
	 * Both branches set the color and the typeface, so a recycled row view never keeps the bold
	 * accent of another row.
	 */
	public static void applyHighlight(Context context, View view, boolean isHighlighted) {
		TextView labelView = ((TextView)view);
		if (isHighlighted) { 
	        labelView.setTextColor(AppUtils.getAccentColor(context));
	        labelView.setTypeface(null, Typeface.BOLD);
		} else {
	        labelView.setTextColor(AppUtils.getColorCompat(context, R.color.Body_Text));
            labelView.setTypeface(null, Typeface.NORMAL);
		}
	}
	/**
	 * Adds the chairman columns on top of bindColumns, with bold titles for multi rows. Column 22
	 * passes blank check value 1, so the chairman label also shows on rows whose week type is 1.
	 */
	private boolean bindDetailColumns(View view, Cursor cursor, int columnIndex) {
		switch (columnIndex) { // Chairman fields
			case 22: return bindLabeledTextOrBlank(view, cursor, columnIndex, R.string.label_name_chairman, 1);
			case 23:
				// INVISIBLE keeps the view's space in the layout, whereas GONE would remove it.
				view.setVisibility(cursor.getInt(columnIndex) == 1? View.VISIBLE: View.INVISIBLE);
				return true;
			default: return bindColumns(view, cursor, columnIndex, true);
		}
	}
	private boolean bindCommonColumns(View view, Cursor cursor, int columnIndex) {
		return bindColumns(view, cursor, columnIndex, false);
	}
	/**
	 * Binds the columns shared by every list layout, using fixed cursor positions: column 7 equal
	 * to 1 means confirmed, column 9 is the week type, and column 14 equal to 0 marks a multi row.
	 * A true return means the view is fully bound; false lets the adapter also write the default
	 * text.
	 */
	private boolean bindColumns(View view, Cursor cursor, int columnIndex, boolean boldTitle) {
		switch (columnIndex) {
		case 2: {
			// Builds a first-of-month date from columns 1 and 2. An empty date hides the month
			// heading.
			CalendarDate date = new CalendarDate(cursor.getInt(1), cursor.getInt(columnIndex), 1);
			if (date.isEmpty()) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				((TextView)view).setText(RecordFactory.getTypeTitle(context, date, 1));
			} return true;
		}
		case 3: {
			CalendarDate date = new CalendarDate(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
			bindHighlighted(context, view, date, today);
			// Returns false so that the adapter still writes the day text after the highlight has
			// been applied.
			return false;
		}
		case 9: {
			TextView typeView = ((TextView)view);
			// A recycled view may still hold the bold style of another row.
			typeView.setTypeface(null, Typeface.NORMAL);
			// With a nonzero week type, a multi row shows the bold week type in the search color.
			// Otherwise it shows confirmed, or the week type followed by unconfirmed. With week
			// type 0 it shows confirmed, no meeting for a negative row id, or unconfirmed.
			if (cursor.getInt(columnIndex) != 0) {
				if (cursor.getLong(14) != 0) {
					if (cursor.getInt(7) == 1) {
						typeView.setText(R.string.text_confirmed);
						typeView.setTextColor(AppUtils.getColorCompat(context, R.color.Good_Text));
					} else {
						typeView.setText(StringUtils.join(ScheduleFormatter.formatValue(context, cursor, columnIndex), context.getString(R.string.text_unconfirmed)));
						typeView.setTextColor(AppUtils.getColorCompat(context, R.color.Warning_Text));
					} typeView.setTypeface(null, Typeface.NORMAL);
				} else {
					typeView.setText(ScheduleFormatter.formatValue(context, cursor, columnIndex));
			        typeView.setTextColor(AppUtils.getColorCompat(context, R.color.Search_Text));
			        typeView.setTypeface(null, Typeface.BOLD);
				}
			} else if (cursor.getInt(7) == 1) {
				typeView.setText(R.string.text_confirmed);
				typeView.setTextColor(AppUtils.getColorCompat(context, R.color.Good_Text));
			} else {
				if (cursor.getInt(0) < 0) {
					typeView.setText(R.string.text_no_meeting);
				} else {
					typeView.setText(R.string.text_unconfirmed);
				} typeView.setTextColor(AppUtils.getColorCompat(context, R.color.Warning_Text));
			} return true;
		}
		case 12: {
			StringBuilder text;
			if (!cursor.isNull(columnIndex)) {
				// Rows with column 14 equal to 0 count as multi. They show column 15 in
				// parentheses, and a bold title when boldTitle is set. Other rows show column
				// 15 after an arrow.
				boolean isMulti = cursor.getLong(14) == 0;
				text = new StringBuilder();
				// The text is parsed by Html.fromHtml below, so these tags render the title part
				// as bold.
				if (boldTitle && isMulti) text.append("<b>");
				text.append(cursor.getString(columnIndex)); // Title
				// Column 19 is appended after a slash, as in "Title / Part".
				if (!cursor.isNull(19)) {
					text.append(" / ").append(cursor.getString(19));
				} if (!cursor.isNull(15)) {
					if (isMulti) {
						text.append(" (").append(cursor.getString(15)).append(")");
					} else {
						text.append(" \u2794 ").append(cursor.getString(15)); // Use arrow
					}
				} if (boldTitle && isMulti) text.append("</b>");
			} else {
				// A missing title on a week with a nonzero type hides the view. Otherwise the
				// speaker label shows, followed by the warning-colored no meeting text when the
				// row id is positive. For example, week type 0, row id 5 and a null title give the
				// label and then the warning.
				if (cursor.getInt(9) != 0) {
					view.setVisibility(View.GONE);
					return true;
				}
				text = new StringBuilder();
				text.append(StringUtils.resolve(context, R.string.label_name_speaker))
						.append(" ");
				if (cursor.getInt(0) > 0) {
					text.append(AppUtils.formatColoredText(context, R.string.text_no_meeting, R.color.Warning_Text));
				}
			}
			((TextView)view).setText(Html.fromHtml(text.toString()));
			view.setVisibility(View.VISIBLE);
			return true;
		}
		// Column 31 is shown with column 32 in parentheses when that is nonzero, as in "Text (3)".
		// Without column 31, the number label is followed by column 32. When column 32 is 0, it is
		// instead followed by the no meeting warning, but only for a week of type 0 with a
		// positive row id.
		case 31: {
			StringBuilder text = new StringBuilder();
			if (!cursor.isNull(columnIndex)) {
				text.append(cursor.getString(columnIndex));
				if (cursor.getInt(32) != 0) {
					text.append(" (")
						.append(cursor.getInt(32))
						.append(")");
				}
			} else {
				text.append(StringUtils.resolve(context, R.string.label_number))
						.append(" ");
				if (cursor.getInt(32) != 0) {
					text.append(cursor.getInt(32));
				} else if (cursor.getInt(9) == 0 && cursor.getInt(0) > 0) {
					text.append(AppUtils.formatColoredText(context, R.string.text_no_meeting, R.color.Warning_Text));
				}
			}
			((TextView)view).setText(Html.fromHtml(text.toString()));
			view.setVisibility(View.VISIBLE);
			return true;
		}
		case 13:
			view.setVisibility(((cursor.getInt(columnIndex)==1)? View.VISIBLE: View.INVISIBLE));
			return true;
		case 36:
			// Hidden when null. Returning false lets the adapter still fill in the text when a
			// value is present.
			view.setVisibility(cursor.isNull(columnIndex)? View.GONE: View.VISIBLE);
			return false; // Also bind default view
		} return false; // Also bind default view
	}
	/**
	 * Used in year mode when the option is not -10 and the conductor flag is off. Column 22 shows
	 * the formatted chairman label, or disappears when it is null; column 23 shows the favorite
	 * marker. All other columns go to bindCommonColumns, which has no bold titles.
	 */
	private boolean bindCommonChairmanColumns(View view, Cursor cursor, int columnIndex) {
		switch (columnIndex) { // Chairman fields
			case 22:
				if (!cursor.isNull(columnIndex)) {
					TextView chairmanNameView = ((TextView)view);
					chairmanNameView.setText(StringUtils.format(context, R.string.label_name_chairman, cursor.getString(columnIndex)));
					chairmanNameView.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				} return true;
			case 23:
				view.setVisibility(((cursor.getInt(columnIndex)==1?View.VISIBLE:View.INVISIBLE)));
				return true;
			default: return bindCommonColumns(view, cursor, columnIndex);
		}
	}
	private boolean bindLabeledText(View view, Cursor cursor, int columnIndex, int labelResourceID) {
		return bindLabeledTextOrBlank(view, cursor, columnIndex, labelResourceID, 0);
	}
	/**
	 * Shows a colored label followed by the value. A row whose week type (column 9) is neither 0
	 * nor blankCheckValue hides the view; bindLabeledText passes 0, so only type 0 weeks show the
	 * label. A null value shows the label alone, plus a no meeting warning for a positive row id.
	 * That happens only when the row date lies between today and nextMonth; otherwise the view is
	 * hidden.
	 */
	private boolean bindLabeledTextOrBlank(View view, Cursor cursor, int columnIndex, int labelResourceID, int blankCheckValue) {
		int type = cursor.getInt(9);
		if (type!=0 && type!=blankCheckValue) {
			view.setVisibility(View.GONE);
		} else if (cursor.isNull(columnIndex)) {
			// Columns 1 to 3 give the year, month and day of the row.
			CalendarDate date = new CalendarDate(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
			CalendarDate today = RecordFactory.today();
			// unit is set before copy() so nextMonth is built from the same unit before
			// adjust(2) moves it.
			today.unit = 1;
			CalendarDate nextMonth = today.copy();
			nextMonth.adjust(2);
			if (!date.isSameOrAfter(today) || !nextMonth.isSameOrAfter(date)) { // Only show the empty label for upcoming dates
				view.setVisibility(View.GONE);
				return true;
			}
			StringBuilder message = new StringBuilder();
			// The label is wrapped in a color tag for Html.fromHtml, while the value that follows
			// keeps the default text color.
			message.append(AppUtils.wrapInColorTag(context, StringUtils.resolve(context, labelResourceID), 2131099754))
					.append(" ");
			if (cursor.getInt(0) > 0) {
				message.append(AppUtils.formatColoredText(context, R.string.text_no_meeting, R.color.Warning_Text));
			} ((TextView)view).setText(Html.fromHtml(message.toString()));
			view.setVisibility(View.VISIBLE);
		} else {
			String label = AppUtils.wrapInColorTag(context, StringUtils.resolve(context, labelResourceID), 2131099754)+" "+cursor.getString(columnIndex);
			((TextView)view).setText(Html.fromHtml(label));
			view.setVisibility(View.VISIBLE);
		}
		return true;
	}
	
	/**
	 * Writes the meeting list into the IMPORT_SCHEDULE_WEEKEND_MS section and returns whether
	 * rendering finished. The callback writes full dates and leaves Number and Song blank when
	 * they are 0; every other field uses the default text. Both Errors and Exceptions are caught
	 * and reported, so the caller only sees false, and the session is closed either way.
	 */
	public static boolean exportSchedule(ReportDocument out, final Activity activity, CalendarDate weekDate, int option, boolean includeHidden) {
		boolean success=false;
		DatabaseSession session = new DatabaseSession(activity, true);
		try {
			session.open();
			Cursor cursor = session.queryMeetings(weekDate, option, includeHidden, false);
			// Define callback for class-specific formatting
			ReportCallback callback = new ReportCallback() {
				@Override
				public boolean handleCell(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
					if (fieldIndex == cursor.getColumnIndex("Year")) {
						CalendarDate date = new CalendarDate(cursor);
						row.setCell(columnIndex, date.formatFull(activity));
						return true;
					} else if ((fieldIndex == cursor.getColumnIndex("Number"))
							|| (fieldIndex == cursor.getColumnIndex("Song"))) {
						// True for 0 leaves the cell blank; any other value goes to the default
						// rendering.
						return cursor.getInt(fieldIndex) == 0; // Use empty value instead of 0
					} return false; // Go with default
				}
				@Override
				public void styleCell(ReportSection section, Cursor cursor, int fieldIndex, ReportCell cell, ReportRow row) {
				}
				@Override
				public void styleRow(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
				}
			};
			// Add columns
			ReportBuilder builder = new ReportBuilder(activity, cursor);
			builder.showHeader = true;
			builder.addColumn("Year", activity.getString(R.string.label_date), 1.4f);
			builder.addColumn("ChairmanName", activity.getString(R.string.label_name_chairman), 2.5f);
			builder.addColumn("Song", activity.getString(R.string.label_song), 1.5f);
			builder.addColumn("Number", activity.getString(R.string.label_number), 1.5f);
			builder.addColumn("Title", activity.getString(R.string.label_title), 4f);
			builder.addColumn("StudentName", activity.getString(R.string.label_name_speaker), 2.5f);
			builder.addColumn("Congregation", activity.getString(R.string.label_congregation), 2.5f);
			builder.addColumn("SymposiumName", activity.getString(R.string.label_name_student), 2.5f);
			builder.addColumn("ReaderName", activity.getString(R.string.label_name_reader), 2.5f);
			builder.addColumn("PrayerName_C", activity.getString(R.string.label_name_prayer), 2.5f);
			builder.addColumn("Notes", activity.getString(R.string.label_notes), 3f);
			// Build section
			ReportSection section = out.section("IMPORT_SCHEDULE_WEEKEND_MS");
			// Moves the first rendered row of the section one place up before rendering.
			section.nextRow--;
			ExportManager.renderReport(activity, section, cursor, builder, callback);
			success=true;
		} catch (Error e) {
			ErrorHandler.reportError(e, activity);
		} catch (Exception e) {
			ErrorHandler.reportException(e, activity);
		} finally {
			session.close();
		}
		return success;
	}
	/**
	 * Column 3 shows the full date built from columns 1 to 3. Every other column goes to
	 * bindCommonColumns.
	 */
	private boolean bindCommonYearColumns(View view, Cursor cursor, int columnIndex) {
		switch (columnIndex) {
		case 3:
			CalendarDate date = new CalendarDate(cursor.getInt(1), cursor.getInt(2), cursor.getInt(columnIndex));
			((TextView)view).setText(date.formatFull(context));
			return true;
		default: return bindCommonColumns(view, cursor, columnIndex);
		}
	}
	///////////////////////// Commands  ///////////////////////////////////
	private void clearAdapter() {
		// Null unbinds the current adapter before a new one is built.
		bindAdapter(null);
	}
	// Options
	private boolean isConductorEnabled() {
		// This profile flag also decides whether the conductor table is added when sharing, and
		// which extra rows buildPrintTable writes.
		ActivityHelper.ProfileFlags flags = new ActivityHelper.ProfileFlags(context);
		return flags.cbeEnabled;
	}
	/**
	 * Writes the query state under the same keys that ScheduleCursorLoader and restoreExtraState
	 * read. The assignment is saved only outside invitation mode, where it has to be non-null
	 * here.
	 */
	@Override
	public void saveExtraState(Bundle outState) {
		// Save query parameters
		weekDate.saveTo(outState);
		outState.putInt("Option", option);
		outState.putBoolean(ActivityHelper.sortKey, includeHidden);
		outState.putBoolean(forInvitationKey, invitationMode);
		if (!invitationMode) {assignment.saveTo(outState);}
	}
	/**
	 * Sets all the query fields together. Nothing reloads until reloadCursor or one of the refresh
	 * methods is called.
	 */
	public void configure(AssignmentState state, int newOption, CalendarDate date, boolean newIncludeHidden) {
		this.assignment = state;
		this.setOption(newOption, date);
		this.includeHidden = newIncludeHidden;
	}
	/**
	 * Switches to invitation mode, starting from today with hidden rows included, the
	 * publictalks_assignments sort order and multi-selection. The loader picks its invitation
	 * query from this flag once it reaches the state bundle.
	 */
	public void setupInvitationMode() {
		invitationMode = true;
		weekDate = RecordFactory.today();
		includeHidden = true;
		sortOrder = DatabaseSession.sortOrderFor("publictalks_assignments", "", true);
		multiSelection = true;
	}
	/**
	 * buildAdapter reads the mode, so the new assignment only changes the list layout once the
	 * adapter is rebuilt.
	 */
	public void setAssignment(AssignmentState newAssignment) {
		this.assignment = newAssignment;
	}
	public void setOption(int newOption, CalendarDate date) {
		this.option = newOption;
		this.weekDate = date.copy();
	}
	/**
	 * Picks the export by mode: month mode builds the invitation table, year mode with the
	 * conductor flag builds the student table, and everything else shares the print sheet. getActivity() is
	 * evaluated on the calling thread; the runnable runs on a new thread.
	 */
	public void startShare(ExportManager.ExportAction action) {
		if (isMonthMode()) {
			(new Thread(newInvitationRunnable(action, getActivity()))).start();
		} else if (isYearMode() && isConductorEnabled()) {
			(new Thread(newTableRunnable(action, getActivity()))).start();
		} else {
			(new Thread(newShareRunnable(action, getActivity()))).start();
		}
	}
	/**
	 * The import package is built on a new thread from the fragment's query fields as they stand
	 * when that thread runs.
	 */
	public void startImport(ExportManager.ExportAction action) {
		(new Thread(newImportRunnable(action, getActivity()))).start();
	}
	public void reloadCursor() {
		final boolean noSoftClear = false; 
		loadCursor(noSoftClear, buildStateBundle());
	}
	public void changeOption(int option, CalendarDate date) {
		// Reloads only when the option or the week date actually changes; repeating the current
		// choice does nothing.
		boolean changeData = this.option!=option
			|| !weekDate.isSameDate(date);
		changeOptionAndRefresh(option, date, changeData);		
	}
	/**
	 * Applies the new option and reloads; the adapter is rebuilt when the row layout changes.
	 * @param refreshAll whether anything needs to be reloaded
	 */
	private void changeOptionAndRefresh(int newOption, CalendarDate date, boolean refreshAll) {		
		if (refreshAll) {
			// Option -10 uses a different row layout, so moving into or out of -10, or leaving
			// option -1, forces a new adapter. For example, changing from 1 to -10 clears the
			// adapter, reloads, and binds one built for the year layout, while changing from 1 to
			// 2 only reloads.
			boolean wasYearOption = this.option==-10,
					isYearOption = newOption==-10,
					differentUI = wasYearOption != isYearOption || this.option==-1;
			// Must come before buildAdapter, which reads the new option.
			setOption(newOption, date);
			if (differentUI) clearAdapter();
			reloadCursor(false, false, buildStateBundle());	
			if (differentUI) {
				bindAdapter(buildAdapter());
			}
		}
	}
	/**
	 * Rebuilds the adapter and reloads the cursor.
	 */
	public void refreshAll() {
		clearAdapter();
		reloadCursor();
		bindAdapter(buildAdapter());
	}
	/**
	 * Rebuilds the adapter.
	 */
	public void refreshAdapter() {
		clearAdapter();
		bindAdapter(buildAdapter());
	}
	/**
	 * Loads the cursor on a background thread from a state Bundle alone, so it holds no reference
	 * to the fragment. Invitation mode queries invitations, an assignment id of -11 queries
	 * invitation rows, and every other case queries meetings.
	 */
	public static final class ScheduleCursorLoader extends CursorLoader {
		private Context context;
		private CalendarDate date;
		private int option;
		private String sortOrder;
		private boolean includeHidden;
		private AssignmentState assignment;
		private boolean invitationMode;
		public ScheduleCursorLoader(Context context, Bundle state) {
			super(context);
			this.context = context;
			this.date = new CalendarDate(state);
			this.option = state.getInt("Option");
			this.sortOrder = state.getString(CursorListFragment.KEY_SORT);
			this.includeHidden = state.getBoolean(ActivityHelper.sortKey);
			// Built from the bundle even in invitation mode, but read only on the path outside
			// invitation mode.
			this.assignment = new AssignmentState(state);
			this.invitationMode = state.getBoolean(forInvitationKey);
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor;
			// Each load opens its own session. The finally block closes it even when a query
			// throws, in which case no cursor is returned.
			DatabaseSession session = new DatabaseSession(context, true);
			try {
				session.open();
				if (invitationMode) cursor=session.queryInvitations(date, option, includeHidden);
				else if (assignment.getId()==-11) cursor=session.queryInvitationRows(date, option, includeHidden, false);
				else cursor=session.queryMeetings(date, option, includeHidden, true);
				if (cursor!=null) cursor.getCount(); // Pre-cache the rows
			} finally {session.close();}
			return cursor;
		}
		
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle state) {
		return new ScheduleCursorLoader(context, state);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		showCount=false;
	}
	@Override
	public void restoreExtraState(Bundle state) {
		// Mirrors saveExtraState key by key. In invitation mode the assignment keeps its current
		// value.
		weekDate = new CalendarDate(state);
		option = state.getInt("Option");
		includeHidden = state.getBoolean(ActivityHelper.sortKey);
		invitationMode=state.getBoolean(forInvitationKey);
		if (!invitationMode) assignment = new AssignmentState(state);
	}
	@Override
	public void onViewsReady() {
		// The adapter is bound first; the loader is then started once with the current query
		// state.
		bindAdapter(buildAdapter());
		Bundle args = buildStateBundle();
		initLoaderOnce(args);
	}
	private BindingAdapter buildAdapter() {
		BindingAdapter adapter;
		(today = RecordFactory.today()).normalize();
		// Make a binding adapter with the right columns
		List<String> columns = new ArrayList<String>();
		// Columns and labels are added in pairs and must stay the same length, because each label
		// id names the view bound to the column at the same position.
		List<Integer> labels = new ArrayList<Integer>();
		int layout;
		// The first column depends on the grouping: Year for option -10, and Month otherwise, with
		// idCongregation added in month mode.
		if (option==-10) {
			columns.add("Year");
			labels.add(2131296852);
		} else if (isMonthMode()) {
			columns.add("Month");
			labels.add(2131296852);
			columns.add("idCongregation");
			labels.add(2131296851);
		} else {
			columns.add("Month");
			labels.add(2131296852);
		}
		columns.add("Day");
		labels.add(2131296830);
		columns.add("WeekType");
		labels.add(2131296956);
		columns.add("Title");
		labels.add(2131296966);
		columns.add("StudentName");
		labels.add(2131296953);
		columns.add("StudentFavorite");
		labels.add(2131296954);
		columns.add("Notes");
		labels.add(2131296906);
		SimpleCursorAdapter.ViewBinder binder;
		// Invitation mode adds the Invitations column. Its binder shows a plural count of sent
		// invitations from column 37, and hides the view when that count is 0.
		if (invitationMode) {
			columns.add("Invitations");
			labels.add(2131296797);
			binder = new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					if (columnIndex==37) {
						int invitations = cursor.getInt(columnIndex);
						if (invitations==0) view.setVisibility(View.GONE);
						else {
							view.setVisibility(View.VISIBLE);
							TextView invitationView = (TextView)view;
							invitationView.setText(context.getResources().getQuantityString(R.plurals.number_sent_invitations, invitations, invitations));
							invitationView.setTextColor(AppUtils.getColorCompat(context, R.color.Secondary_Text));
						} return true;
					} else return bindCommonColumns(view, cursor, columnIndex);
				}
			};
			layout = R.layout.list_item_schedule_invitation;
		} else {
			layout = R.layout.list_item_schedule;
			// Customize the mapping and binder, depending on the grouping
			if (isMonthMode()) {
				binder = new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
						return bindCommonColumns(view, cursor, columnIndex);
					}
				};
			} else if (isYearMode()) {
				// Year mode with an option other than -10 adds the chairman columns only when the
				// conductor flag is off.
				if (option != -10) {
					if (!isConductorEnabled()) {
						columns.add("ChairmanName");
						labels.add(2131296797);
						columns.add("ChairmanFavorite");
						labels.add(2131296799);
						binder = new SimpleCursorAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
								return bindCommonChairmanColumns(view, cursor, columnIndex);
							}
						};
					} else {
						binder = new SimpleCursorAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
								return bindCommonColumns(view, cursor, columnIndex);
							}
						};
					}
				} else {
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							return bindCommonYearColumns(view, cursor, columnIndex);
						}
					};
					layout = R.layout.list_item_congregation;
				}
			} else {
				// Default mode always shows the chairman. With any option other than -10 it also
				// adds the reader, prayer, substitute and song columns as labeled text, and uses
				// the wide layout.
				columns.add("ChairmanName");
				labels.add(2131296797);
				columns.add("ChairmanFavorite");
				labels.add(2131296799);
				if (option != -10) {
					columns.add("ReaderName");
					labels.add(2131296932);
					columns.add("ReaderFavorite");
					labels.add(2131296938);
					columns.add("PrayerName_C");
					labels.add(2131296922);
					columns.add("PrayerFavorite_C");
					labels.add(2131296921);
					columns.add("WatchtowerSubstituteName");
					labels.add(2131296978);
					columns.add("Song");
					labels.add(2131296945);
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							switch (columnIndex) {
							case 25: return bindLabeledText(view, cursor, columnIndex, 2131755507);
							case 28: {
								// Column 28 is hidden when column 8 is 1, and column 35 is hidden
								// when it is null, before the labeled text is bound.
								if (cursor.getInt(8) == 1) {
									view.setVisibility(View.GONE);
									return true;
								} return bindLabeledText(view, cursor, columnIndex, 2131755493);
							}
							case 35: {
								if (cursor.isNull(columnIndex)) {
									view.setVisibility(View.GONE);
									return true;
								} return bindLabeledText(view, cursor, columnIndex, 2131755464);
							}
							case 26:
							case 29:
								view.setVisibility(cursor.getInt(columnIndex) == 1? View.VISIBLE: View.INVISIBLE);
								return true;
							case 33: return bindLabeledText(view, cursor, columnIndex, R.string.label_song);
							default: return bindDetailColumns(view, cursor, columnIndex); // NB binds common columns too
							}
						}
					}; // end binder
					layout = R.layout.list_item_schedule_wide;
				} else {
					binder = new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
							// Columns that bindCommonYearColumns reports as bound stop there, so
							// column 12 keeps its plain title in this layout. Only the columns it
							// leaves unbound go on to bindDetailColumns.
							if (bindCommonYearColumns(view, cursor, columnIndex)) return true;
							return bindDetailColumns(view, cursor, columnIndex);
						}
					};
					layout = R.layout.list_item_congregation;
				}
			}
		}
		// Bind all columns to the adapter
		adapter = new CursorListAdapter(context, layout, 2131492945, null, columns, labels);
		// Bind special columns to the adapter
		adapter.setViewBinder(binder);
		return adapter;
	}
	/**
	 * Share path for the print sheet. It checks the export session and shows a preparing message,
	 * then builds the sheet and, when the conductor flag is set, the conductor table. It writes
	 * the document and sends it only when a URI comes back. The fragment's weekDate, option and
	 * includeHidden are read when the runnable runs, not when it is created.
	 */
	private Runnable newShareRunnable(final ExportManager.ExportAction action, final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					String summary = activity.getString(R.string.text_meeting_schedule);
					ExportManager.ExportSession exportSession = ExportManager.session(activity);
					boolean ready = exportSession.canExport(activity, action);
					if (ready) {
						// Show an indication that something is happening
						ErrorHandler.showMessage(activity, activity.getString(R.string.message_preparing));
						String header=ScheduleHelper.headerTitle(activity, weekDate, option);
						// Build the document
						ActivityHelper.ProfileFlags flags = new ActivityHelper.ProfileFlags(activity);
						ReportDocument doc = new ReportDocument();
						MeetingScheduleFragment3.buildPrintTable(activity, doc, weekDate, option, includeHidden, header, flags);
						if (flags.cbeEnabled) {
							ConductorSchedule.addTable(activity, doc, -18, weekDate, option, includeHidden, header);
						} 
						// Save
						Uri uri = exportSession.writeReport(activity, doc, summary, header);
						// Share it
						if (uri!=null) {
							int uid = ActivityHelper.getCodeFor110000Offset(weekDate, option);
							ExportManager.sendFile(action, uri, activity, summary, header, uid, 2131230922,
									null, ActivityHelper.getMeetingsLabel(context)); 
						}
					}
				} catch (Exception e) {
					ErrorHandler.reportException(e, activity);
				}
			} // end run()
		};
	}

	private Runnable newInvitationRunnable(final ExportManager.ExportAction action, Activity activity) {
		return new InvitationTableRunnable(this, activity, action);
	}
	/**
	 * Student table for year mode with the conductor flag. Each meeting spans several report rows,
	 * so the callback moves section.nextRow itself.
	 */
	private Runnable newTableRunnable(final ExportManager.ExportAction action, final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				DatabaseSession session = new DatabaseSession(activity, true);
				try {
					session.open();
					Cursor cursor = session.queryMeetings(weekDate, option, includeHidden, true);
					String summary = activity.getString(R.string.text_students),
							header=ScheduleHelper.headerTitle(activity, weekDate, option);
					// With option -10, rows with _id 0 write no date header.
					final boolean showDate = option != -10;
					// Define callback for class-specific formatting
					ReportCallback callback = new ReportCallback() {
						// The styles are created in styleCell for StudentName. headerRow is the
						// row that the current meeting's cells belong to, and lastDate keeps the
						// last date group written so that a repeated group is skipped.
						CellStyle boldStyle, rightStyle, plainStyle, plainRightStyle, headerStyle, shadeStyle;
						private ReportRow headerRow;
						private CalendarDate lastDate=new CalendarDate();
						private boolean fontSizeSet=false;
						@Override
						public boolean handleCell(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
							if (fieldIndex == cursor.getColumnIndex("Year")) {
								// headerRow starts as the cursor's own row. A new date group moves
								// it to a fresh row below, and any cell on a row that differs from
								// headerRow is only shaded.
								headerRow = row;
								CalendarDate date = new CalendarDate(cursor);
								if (cursor.getLong(cursor.getColumnIndex("_id"))==0) { // Date
									if (showDate && !lastDate.isSameGroup(date)) {
										row.setHeight(2.8f);
										lastDate = date.copy();
										row.setCell(columnIndex, date.formatShort(context)).setStyle(shadeStyle);
										headerRow = section.newRow(row.index+1); // Header for the following cells
									} 
								} else {
									row.setCell(columnIndex, "    ".concat(date.formatFull(context)));
									section.nextRow+=2;
								}
								return true;
							} else if (fieldIndex == cursor.getColumnIndex("StudentName")) {
								if (headerRow != row) {
									row.cell(columnIndex).setStyle(shadeStyle); // Apply shading to the row
									return true;
								}
								// A nonblank congregation goes in parentheses, right-aligned, in
								// the row below the name.
								String congregationName = cursor.getString(cursor.getColumnIndex("Congregation"));
								if (!StringUtils.isBlank(congregationName)) {
									ReportRow parentheticalRow = section.rowAt(row.index+1);
									String parenthetical = "(".concat(congregationName).concat(")");
									parentheticalRow.setCell(columnIndex, parenthetical).setStyle(rightStyle); 
								}
								String symposiumPart=cursor.getString(cursor.getColumnIndex("SymposiumName"));
								if (!StringUtils.isBlank(symposiumPart)) {
									String title = StringUtils.concatWithSeparator(cursor.getString(fieldIndex), " / ", symposiumPart);
									row.setCell(columnIndex, title);
									// The first name that carries a symposium part lowers the
									// column's font size once, for the whole section.
									if (!fontSizeSet) {
										fontSizeSet=true;
										section.cellAt(columnIndex).setFontSize(11.2f);
									} return true;
								}
							} else if (fieldIndex == cursor.getColumnIndex("Number")) {
								if (headerRow != row) {
									row.cell(columnIndex).setStyle(shadeStyle); // Apply shading to the row
									return true;
								}
								// A zero number leaves the cell blank. Any other number gets a
								// trailing space and right alignment, so 42 becomes "42 ".
								if (cursor.getInt(fieldIndex) == 0) {
									return true;
								}
								row.setCell(columnIndex, String.valueOf(cursor.getInt(fieldIndex)).concat(" ")).setStyle(plainRightStyle);
								return true;
							} else if (fieldIndex == cursor.getColumnIndex("Title")) {
								if (headerRow != row) {
									row.cell(columnIndex).setStyle(shadeStyle); // Apply shading to the row
									return true;
								} if (cursor.isNull(fieldIndex)) {
									int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
									if (weekType == 0) {
										row.setCell(columnIndex, context.getString(R.string.text_no_meeting)).setStyle(boldStyle);
									} else {
										row.setCell(columnIndex, ScheduleFormatter.weekTypeName(context, weekType)).setStyle(boldStyle);
									}
								}
								else row.setCell(columnIndex, cursor.getString(fieldIndex)).setStyle(plainStyle);
								ReportRow titleRow;
								// Under the title come a song line, when the song is above 0, and
								// then the notes, each on a new row. An unconfirmed talk that has
								// both a title and a speaker gets the unconfirmed text placed
								// before its notes.
								int song = cursor.getInt(cursor.getColumnIndex("Song"));
								if (song > 0) {
									titleRow = section.newRow(row.index+1);
									String formatSong = context.getString(R.string.label_song),
											text = StringUtils.formatPair(context, formatSong, String.valueOf(song));
									titleRow.setCell(columnIndex, text).setStyle(boldStyle);
								} else {
									titleRow = row;
								}
								String notes = cursor.getString(cursor.getColumnIndex("Notes"));
								if (cursor.getInt(cursor.getColumnIndex("Confirmed"))==0
										&& !cursor.isNull(cursor.getColumnIndex("Title"))
										&& !cursor.isNull(cursor.getColumnIndex("StudentName"))) {
									notes = StringUtils.concatWithSeparator(context.getString(R.string.text_unconfirmed), "\n", notes);
								}
								if (!StringUtils.isBlank(notes)) {
									titleRow = section.newRow(titleRow.index+1);
									titleRow.setCell(columnIndex, notes);
								}
								// nextRow moves past the last line written, but always at least
								// two rows below the title row. For example, a title at row 10
								// with both song and notes ends at row 12, giving 13; with
								// neither, nextRow is 12.
								section.nextRow = Math.max(titleRow.index+1,
										row.index+1+1); // Skip over the empty row
								return true;
							} else if (headerRow != row) {
								row.cell(columnIndex).setStyle(shadeStyle); // Apply shading to the row
								return true;
							}
							return false;
						}
						@Override
						public void styleCell(ReportSection section, Cursor cursor, int fieldIndex, ReportCell cell, ReportRow row) {
							if (fieldIndex == cursor.getColumnIndex("StudentName")) {
								// All six styles are rebuilt each time the StudentName cell is
								// styled. rightStyle and plainRightStyle start as copies of the
								// bold and plain styles and then change their alignment.
								headerStyle = section.newEmptyStyle();
								headerStyle.border = section.styles.createBorder();
								headerStyle.border.color = new ColorValue("C0392B");
								boldStyle = section.newEmptyStyle();
								boldStyle.border = section.styles.createBorder();
								boldStyle.border.bold = true;
								rightStyle=section.copyStyle(boldStyle);
								rightStyle.alignment = new CellAlignment(CellAlignment.AlignmentType.Right);
								plainStyle=section.newEmptyStyle();
								plainStyle.border=section.styles.createNoBorder();
								plainStyle.alignment=new CellAlignment();
								plainStyle.alignment.indent=1;
								plainRightStyle=section.copyStyle(plainStyle);
								plainRightStyle.alignment = new CellAlignment(CellAlignment.AlignmentType.Right);
								// The shade style turns off all four border lines, so adjacent
								// shaded cells join into one band.
								shadeStyle = section.newEmptyStyle();
								shadeStyle.border=section.styles.createNoBorder();
								shadeStyle.background=section.color("d9e5fa");
								shadeStyle.borders=section.newBorders();
								shadeStyle.borders.top.lineStyle=BorderSide.LineStyle.none;
								shadeStyle.borders.left.lineStyle=BorderSide.LineStyle.none;
								shadeStyle.borders.bottom.lineStyle=BorderSide.LineStyle.none;
								shadeStyle.borders.right.lineStyle=BorderSide.LineStyle.none;
							} else if (fieldIndex == cursor.getColumnIndex("Title")) {
								// Merge with the number column
								section.mergeCells(cell.column-1, row.index, cell.column, row.index);
							}
						}
						@Override
						public void styleRow(ReportSection section, Cursor cursor, int fieldIndex, int columnIndex, ReportRow row) {
						}
					};
					// Add columns
					ReportBuilder builder = new ReportBuilder(activity, cursor);
					if (option == 1) { 
						builder.highlightRows = true;
					}
					builder.addColumn("Year", activity.getString(R.string.label_date), 1.5f);
					String numberColumnTitle = "   ".concat(activity.getString(R.string.label_number));
					// As in the invitation table, Number and Title share a heading, and styleCell
					// merges Title into the Number column.
					builder.addColumn("Number", numberColumnTitle, 0.7f);
					builder.addColumn("Title", numberColumnTitle, 5.7f);
					builder.addColumn("StudentName", activity.getString(R.string.label_name_speaker), 2.5f);
					ExportManager.exportTable(action, cursor, builder, context.getString(R.string.text_title_student_candidates), callback, activity, summary, header, 
							ActivityHelper.getCodeFor120000(weekDate, option),
							2131230922, 
							null,
							ActivityHelper.getMeetingsLabel(context));
				}
				catch (Exception e) {ErrorHandler.reportException(e, activity);}
				finally {session.close();}
			} // end run()
		};
	}
	/**
	 * Import path: it builds the schedule section, and only when that succeeds adds the brothers
	 * roster and the student records before handing the document to ImportPreference.
	 */
	private Runnable newImportRunnable(final ExportManager.ExportAction action, final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					ExportManager.ExportSession exportSession = ExportManager.session(activity);
					boolean ready = exportSession.canImport(activity, ExportManager.asImport(action));
					if (ready) {
						// Show an indication that something is happening
						ErrorHandler.showMessage(activity, activity.getString(R.string.message_preparing));
						// Build the document
						ReportDocument doc = new ReportDocument();
						boolean success = MeetingScheduleFragment3.exportSchedule(doc, activity, weekDate, option, includeHidden);
						if (success) {
							ScheduleHelper.addRoster(doc, activity, MeetingListFragment.ListType.Brothers);
							SpeakerListFragment.addRecords(doc, activity, null, ActivityHelper.getStudentsQuery(activity),
									null, -1, 2);
							int uid = ActivityHelper.getCodeFor800(weekDate, option);
							String summary = activity.getString(R.string.text_meeting_schedule),
									header = ScheduleHelper.headerTitle(activity, weekDate, option);
							ImportPreference.sendReadyToImport(action, activity, doc, exportSession, uid, summary, header, 0L);
						}
					}
				} catch (Exception e) {
					ErrorHandler.reportException(e, activity);
				}
			} // end run()
		};
	}

	/**
	 * Writes the meetings of the period as a sheet into the document.
	 * @param context
	 * @param doc to write into
	 * @param weekDate
	 * @param option
	 * @param includeHidden
	 * @param header
	 * @param flags
	 */
	public static void buildPrintTable(final Context context, ReportDocument doc, CalendarDate weekDate, int option, boolean includeHidden, String header, ActivityHelper.ProfileFlags flags) {
		// Writes a two-column block per meeting, while rows whose _id is 0 become a shaded, merged
		// date header. A null or empty cursor leaves only the title and spacers. Failures are
		// reported and the cursor and the session are always closed.
		DatabaseSession session = new DatabaseSession(context, true);
		Cursor cursor = null;
		try {
			session.open();
			cursor = session.queryMeetings(weekDate, option, includeHidden, true);
			// Build columns
			String title = context.getString(R.string.text_meeting_schedule);
			ReportSection section = doc.section(context.getString(R.string.text_title_student_candidates));
			section.setTitle(title);
			if (option!=1) {
				section.setSubtitle(header);
			} section.addSpacer(24f);
			section.addSpacer(62.4f);

			// Define multiple cell styles
			CellStyle headerCellStyle=section.newStyle();
			headerCellStyle.border=section.styles.createBorder();
			headerCellStyle.border.visible=true;
			headerCellStyle.border.width++;
			headerCellStyle.background=section.color("#d9e5fa");
			CellStyle ruleCellStyle=section.newEmptyStyle();
			ruleCellStyle.border=section.styles.createBorder();
			ruleCellStyle.border.bold=true;
			ruleCellStyle.alignment = new CellAlignment(CellAlignment.AlignmentType.Right);
			// Starts as a copy of ruleCellStyle, then gets its own visible bold border and right
			// alignment. It labels the talk row.
			CellStyle emptyRuleCellStyle=section.copyStyle(ruleCellStyle);
			emptyRuleCellStyle.border=section.styles.createBorder();
			emptyRuleCellStyle.border.bold=true;
			emptyRuleCellStyle.border.visible=true;
			emptyRuleCellStyle.alignment = new CellAlignment(CellAlignment.AlignmentType.Right);
			CellStyle valueCellStyle=section.newEmptyStyle();
			valueCellStyle.border=section.styles.createNoBorder();
			valueCellStyle.background=section.color("#F1F1F1");

			CellStyle contentStyle=section.newEmptyStyle();
			contentStyle.alignment = new CellAlignment(CellAlignment.AlignmentType.Left);
			contentStyle.alignment.indent=1;
			CellStyle emptyContentStyle=section.copyStyle(contentStyle);
			emptyContentStyle.border=section.styles.createNoBorder();
			// Fill data
			ReportRow row=section.newRow(4);
			if (cursor != null && cursor.moveToFirst()) { 
				// Get column indices
				final int idColumn = cursor.getColumnIndex("_id"),
						yearColumn = cursor.getColumnIndex("Year"),
						monthColumn = cursor.getColumnIndex("Month"),
						dayColumn = cursor.getColumnIndex("Day"),
						chairmanColumn = cursor.getColumnIndex("ChairmanName"),
						songColumn = cursor.getColumnIndex("Song"),
						titleColumn = cursor.getColumnIndex("Title"),
						numberColumn = cursor.getColumnIndex("Number"),
						studentColumn = cursor.getColumnIndex("StudentName"),
						congregationColumn = cursor.getColumnIndex("Congregation"),
						readerColumn = cursor.getColumnIndex("ReaderName"),
						prayerColumn = cursor.getColumnIndex("PrayerName_C"),
						prayerFlagColumn = cursor.getColumnIndex("Prayer"),
						substituteColumn = cursor.getColumnIndex("WatchtowerSubstituteName"),
						notesColumn = cursor.getColumnIndex("Notes");
				// Read once per sheet, and shown for any meeting that has no substitute.
				String watchtowerConductor= LocalCongregationPreference.getWatchtowerConductor(context);
				// Extra rows only when the flag is set
				boolean showConductor=false,
						showPrayer=false,
						showReader=false;
				// With the flag off, each meeting block has date, chairman, song, talk and speaker
				// rows, a notes row when notes are present, and a blank row.
				if (flags.cbeEnabled) {			
					showConductor=!StringUtils.isBlank(watchtowerConductor);
					showPrayer=true;
					showReader=true;
				}
				do { // Iterate over cursor rows
					CalendarDate date = new CalendarDate(cursor, yearColumn, monthColumn, dayColumn);
					boolean isDayGroup = cursor.getLong(idColumn) == 0;
					if (isDayGroup) { // Group header
						row=section.newRow(row.index+1);
						row.setHeight(6f);
						row.setCell(0, date.formatShort(context)).setStyle(headerCellStyle);
						section.mergeCells(0, row.index, 1, row.index);
					} else { // Visible body field rows
						{ // Date
							row = section.newRow(row.index+1);
							row.setCell(0, "   "+date.formatFull(context)).setStyle(valueCellStyle);
							row.cell(1).setStyle(valueCellStyle);
							section.mergeCells(0, row.index, 1, row.index);
						}
						{ // Chairman name
							row = section.newRow(row.index+1);
							row.setCell(0, StringUtils.resolve(context, R.string.label_name_chairman))
									.setStyle(ruleCellStyle);
							row.setCell(1, cursor.getString(chairmanColumn))
									.setStyle(contentStyle);
						}
						{
							row = section.newRow(row.index+1);
							row.setCell(0, StringUtils.resolve(context, R.string.label_song))
									.setStyle(ruleCellStyle);
							// A zero song leaves the value cell empty.
							if (cursor.getInt(songColumn)!=0)
							row.setIntCell(1, cursor.getInt(songColumn))
									.setStyle(contentStyle);
						}
						{
							row = section.newRow(row.index+1);
							row.setCell(0, StringUtils.resolve(context, R.string.label_number))
									.setStyle(emptyRuleCellStyle);
							String talkTitle = cursor.getString(titleColumn);
							// A nonzero number is appended, as in "Title (42)", or stands alone
							// as "(42)" for a talk without a title.
							if (cursor.getInt(numberColumn)!=0) 
								talkTitle = StringUtils.join(talkTitle, "(".concat(String.valueOf(cursor.getInt(numberColumn))).concat(")"));
							row.setCell(1, talkTitle)
									.setStyle(emptyContentStyle);
						}
						{
							String name = cursor.getString(studentColumn),
									congregation = cursor.getString(congregationColumn);
							// A nonblank congregation is appended in parentheses after the
							// speaker's name.
							if (!StringUtils.isBlank(congregation))
								name = name.concat(" (").concat(congregation).concat(")");
							row = section.newRow(row.index+1);
							row.setCell(0, StringUtils.resolve(context, R.string.label_name_speaker))
									.setStyle(ruleCellStyle);
							row.setCell(1, name)
								.setStyle(contentStyle);
						} if (showConductor) {
							row = section.newRow(row.index+1);
							// The first optional row gets height 5, so the reader row takes that
							// height only when the conductor row is absent.
							row.setHeight(5f);
							row.setCell(0, StringUtils.resolve(context, R.string.label_name_conductor))
									.setStyle(ruleCellStyle);
							// A substitute name, when present, replaces the configured conductor.
							if (cursor.isNull(substituteColumn))
								row.setCell(1, watchtowerConductor)
										.setStyle(contentStyle);
							else
								row.setCell(1, cursor.getString(substituteColumn))
										.setStyle(contentStyle);
						} if (showReader) {
							row = section.newRow(row.index+1);
							if (!showConductor) row.setHeight(5f);
							row.setCell(0, StringUtils.resolve(context, R.string.label_name_reader))
									.setStyle(ruleCellStyle);
							row.setCell(1, cursor.getString(readerColumn))
									.setStyle(contentStyle);
						} if (showPrayer) {
							row = section.newRow(row.index+1);
							row.setCell(0, StringUtils.resolve(context, R.string.label_name_prayer))
									.setStyle(ruleCellStyle);
							// Any flag value other than 1 falls back to the PrayerName_C column.
							int prayerFlag = cursor.getInt(prayerFlagColumn);
							if (prayerFlag == 1) // Student prays
								row.setCell(1, cursor.getString(studentColumn))
										.setStyle(contentStyle);
							else
								row.setCell(1, cursor.getString(prayerColumn))
									.setStyle(contentStyle);
						} if (!StringUtils.isBlank(cursor.getString(notesColumn))) {
							row = section.newRow(row.index+1);
							// Notes go only into the value column, with no label in column 0.
							row.setCell(1, cursor.getString(notesColumn));
						} 
						// Empty row after each meeting
						row = section.newRow(row.index+1);
					} // end ifelse
				} while (cursor.moveToNext());
			} // end if cursor is empty
		} catch (Exception e) {ErrorHandler.reportFailure(e, context);}
		finally {if (cursor != null) cursor.close(); session.close();}
	}
}
