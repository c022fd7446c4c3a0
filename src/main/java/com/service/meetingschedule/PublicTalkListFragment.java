package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.base.CursorListFragment;

import com.service.common.RecordFactory;

import data.CursorListAdapter;
import export.ExportManager;
import report.ReportBuilder;
import util.ErrorHandler;

import java.util.Arrays;

/**
 * The public talks of PublicTalkListActivity. The subject sort (7) lists the talks under subject
 * header rows, whose taps go to the activity's HeaderClickHandler.
 */
public class PublicTalkListFragment extends CursorListFragment {
	private int sortType;
	private boolean rowActions = true;

	/**
	 * Sets the list state; called by the activity before the list loads. Without rowActions the
	 * rows get no context menu.
	 */
	public void setup(String sortQuery, int sortType, String indexColumn, long groupId, boolean multiSelect, boolean rowActions) {
		this.sortOrder = sortQuery;
		this.sortType = sortType;
		this.indexColumn = indexColumn;
		this.idGroup = groupId;
		this.multiSelection = multiSelect;
		this.rowActions = rowActions;
	}

	public void reloadList(String sortQuery, int sortType, String indexColumn, long groupId) {
		this.sortOrder = sortQuery;
		this.sortType = sortType;
		this.indexColumn = indexColumn;
		this.idGroup = groupId;
		reloadList();
	}

	public void search(String query) {
		searchText = query;
		reloadList();
	}

	public void clearSelection() {
		deselectAll();
	}

	@Override
	protected void onViewsReady() {
		if (!rowActions) {
			unregisterForContextMenu(listView);
		}
		bindAdapter(new CursorListAdapter(context, R.layout.publictalk_item, R.layout.publictalk_header, null,
				Arrays.asList("Number", "Title", "Subject"), Arrays.asList(R.id.number, R.id.title, R.id.subject)));
		initLoaderOnce(buildStateBundle());
	}

	@Override
	public void saveExtraState(Bundle args) {
		args.putInt("SortType", sortType);
		args.putBoolean("RowActions", rowActions);
	}

	@Override
	public void restoreExtraState(Bundle args) {
		sortType = args.getInt("SortType");
		rowActions = args.getBoolean("RowActions", true);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new TalkLoader(context, args);
	}

	/**
	 * Exports the talks of the comma-joined groupIds, or the comma-joined talkIds when given; with
	 * bySubject the rows are ordered by subject and carry a subject column. Runs on a new thread.
	 */
	public void runAction(final ExportManager.ExportAction action, final String groupIds, final String talkIds, final boolean bySubject) {
		final Activity activity = getActivity();
		final String sort = bySubject ? "Subject, Number" : sortOrder;
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseSession db = new DatabaseSession(activity, true);
				try {
					db.open();
					Cursor cursor = db.queryPublicTalksByIds(groupIds, talkIds, sort);
					ReportBuilder builder = new ReportBuilder(activity, cursor);
					builder.addColumn("Number", R.string.sort_publicTalk_no, 2);
					builder.addColumn("Title", R.string.sort_publicTalk_title, 20);
					if (bySubject) {
						builder.addColumn("Subject", R.string.sort_publicTalk_subject, 10);
					}
					ExportManager.exportCursor(action, cursor, builder, null, null, activity,
							activity.getString(R.string.publicTalk_title), activity.getString(R.string.publicTalk_list),
							ActivityHelper.getCodeFor249Scaled(RecordFactory.today()), R.drawable.ic_ic_publictalk, null,
							ActivityHelper.getMeetingsLabel(activity));
				} catch (Exception e) {
					ErrorHandler.logException(e, activity);
				} finally {
					db.close();
				}
			}
		}).start();
	}

	/** Exports the talks of the comma-joined groupIds in the list's order. */
	public void runActionForList(ExportManager.ExportAction action, String groupIds) {
		runAction(action, groupIds, null, false);
	}

	/** Reads the list state written by saveState; the subject sort adds the subject header rows. */
	static final class TalkLoader extends CursorLoader {
		private final Context context;
		private final String sortOrder;
		private final String searchText;
		private final long idGroup;
		private final boolean groupBy;

		TalkLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			sortOrder = args.getString(KEY_SORT);
			searchText = args.getString(KEY_SEARCH);
			idGroup = args.getLong(KEY_ID_GROUP);
			groupBy = args.getInt("SortType") == 7;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor;
			DatabaseSession database = new DatabaseSession(context, true);
			try {
				database.open();
				cursor = database.queryPublicTalks(sortOrder, searchText, idGroup, groupBy);
				if (cursor == null) {
					return null;
				}
				cursor = new CursorListFragment.HeaderAwareCursor(cursor);
			} finally {
				database.close();
			}
			return cursor;
		}
	}
}
