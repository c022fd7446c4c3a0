/*
 * Builds the invitation table export on the thread it is run on, using the fragment's week date,
 * option and hidden flag as they are at that moment. It queries the invitation rows and defines
 * seven columns with relative widths. It then hands the cursor, the builder and an
 * InvitationRowCallback to ExportManager.exportTable. Exceptions are reported to the activity, and
 * the database session is closed in every case.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import export.ExportManager;
import report.ReportBuilder;
import util.ErrorHandler;

class InvitationTableRunnable implements Runnable {
	final MeetingScheduleFragment3 fragment;
	final Activity activity;
	final ExportManager.ExportAction action;
	InvitationTableRunnable(MeetingScheduleFragment3 fragment, Activity activity, ExportManager.ExportAction action) {
			this.fragment=fragment;
			this.activity=activity;
			this.action=action;
	}
	@Override
	public void run() {
		// Created outside the try so that the finally block can close it even when open or the
		// query throws.
		DatabaseSession session = new DatabaseSession(fragment.context, true);
		try {
			session.open();
			Cursor cursor = session.queryInvitationRows(fragment.weekDate, fragment.option, fragment.includeHidden, false);
			String summary = activity.getString(R.string.text_invitations),
					header=ScheduleHelper.headerTitle(activity, fragment.weekDate, fragment.option);
			// Define callback for class-specific formatting
			InvitationRowCallback callback = new InvitationRowCallback(this);
			// Add columns
			ReportBuilder builder = new ReportBuilder(activity, cursor);
			if (fragment.option == 1) { 
				builder.highlightRows = true;
			}
			builder.addColumn("Year", activity.getString(R.string.label_date), 1.7f);
			builder.addColumn("StudentName", activity.getString(R.string.label_name_speaker), 3f);
			builder.addColumn("Congregation", activity.getString(2131755634), 2.5f);
			builder.addColumn("Coordinator", activity.getString(R.string.label_coordinator_homegroup), 3f);
			// Number and Title share this heading, and the callback merges each Title cell into
			// the Number column on its left, so the two read as a single column.
			String numberColumnTitle = "   ".concat(activity.getString(R.string.label_number));
			builder.addColumn("Number", numberColumnTitle, 0.7f);
			builder.addColumn("Title", numberColumnTitle, 5.3f);
			builder.addColumnResource("Notes", R.string.label_notes, 3.5f);
			ExportManager.exportTable(action, cursor, builder, activity.getString(R.string.text_title_student_candidates), callback, activity, summary, header, 
					ActivityHelper.getCodeFor130000(fragment.weekDate, fragment.option),
					2131230922, 
					null,
					ActivityHelper.getMeetingsLabel(fragment.context));
		} catch (Exception e) {	
			ErrorHandler.reportException(e, activity);
		} finally {session.close();}
	} // end run
}
