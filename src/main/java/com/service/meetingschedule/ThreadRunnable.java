package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import export.ExportManager;
import report.ReportBuilder;
import util.ErrorHandler;
import util.StringUtils;

/**
 * Exports a MeetingListFragment's rows (name, group, phone, e-mail) as they are listed, with the
 * given sort and search text when set. The list state is taken when the task is created.
 */
class ThreadRunnable implements Runnable {
	final MeetingListFragment fragment;
	final Activity activity;
	final String title;
	final int option;
	final String subtitle;
	final ExportManager.ExportAction action;
	final Bundle args = new Bundle();
	final MeetingListFragment.MeetingCursorLoader loader;

	ThreadRunnable(MeetingListFragment fragment, Activity activity, String title, int option, String subtitle,
			ExportManager.ExportAction action, String sort, String filter) {
		this.fragment = fragment;
		this.activity = activity;
		this.title = title;
		this.option = option;
		this.subtitle = subtitle;
		this.action = action;
		fragment.saveState(args);
		if (!StringUtils.isEmpty(sort))
			args.putString("Sort", sort);
		if (filter != null)
			args.putString("Search", filter);
		// A loader is made on the thread that starts the task (it needs that thread's looper).
		loader = new MeetingListFragment.MeetingCursorLoader(activity, args);
	}

	@Override
	public void run() {
		try {
			Cursor cursor = loader.loadInBackground();
			ReportBuilder builder = new ReportBuilder(activity, cursor);
			builder.addTextColumn("FullName", title, 8);
			builder.addColumn("GroupDesc", R.string.column_group_desc, 4);
			builder.addColumn("PhoneMobile", R.string.column_phone_mobile, 4);
			builder.addColumn("Email", R.string.column_email, 6);
			ExportManager.exportCursor(action, cursor, builder, null, null, activity, title, subtitle == null ? title : subtitle,
					ActivityHelper.getCodeForRoleOffset(fragment.listType, args.getLong("idGroup"), option), R.drawable.ic_export, null,
					ActivityHelper.getPublishersLabel(activity));
		} catch (Exception e) {
			ErrorHandler.logException(e, activity);
		}
	}
}
