/*
 * Shows public talks in a list filtered by a group selector and sorted by number, title, subject
 * or speaker, and runs the talk actions started from its menus. onCreate reads the intent extras
 * for the share, assign and selection modes and restores the saved sort. It then sets up the list
 * fragment and the floating button and starts loader 0, whose subject rows publishSelection hands
 * to the group selector. Every group change and sort change calls refreshList, which reloads the
 * fragment with the current sort query and filter arguments. Export and share actions are
 * remembered in lastMenuId so that a permission result can replay them, and history exports run on
 * a background thread.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import base.BaseListActivity;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.RecordFactory;
import com.service.common.RecordFactory.CalendarDate;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.List;

import data.DataManager.SortQueryBuilder;
import data.GroupSelector;
import data.ScheduleParams;
import export.ExportManager;
import export.ExportManager.ExportAction;
import export.ExportManager.ExportSession;
import androidx.loader.content.Loader;
import loader.AsyncLoader;
import loader.ListLoader;
import report.ReportDocument;
import report.ReportDocument.Border;
import report.ReportDocument.BorderSet;
import report.ReportDocument.CellAlignment;
import report.ReportDocument.CellStyle;
import report.ReportDocument.ReportSection;
import report.ReportDocument.ReportSection.ReportRow;
import search.SearchHelper;
import util.ErrorHandler;
import util.StringUtils;

public class PublicTalkListActivity extends BaseListActivity implements
		androidx.loader.app.LoaderManager.LoaderCallbacks, AppUtils.Refreshable {

	private MenuItem sortSpeakerItem;
	private androidx.loader.app.LoaderManager.LoaderCallbacks loaderCallbacks;
	/**
	 * Student filter used in assign mode; its groupId is the student id multiplied by
	 * ActivityHelper.unsetParentId, and the add button divides it back out.
	 */
	private AppUtils.GroupFilter assignedStudent;
	/**
	 * Comma-separated ids captured when the export dialog opens; they are kept in saved state so
	 * the chosen action uses the same snapshot.
	 */
	private String checkedIds;
	private GroupSelector groupSelector;
	PublicTalkListFragment listFragment;
	private MenuItem sortNumberItem;
	private MenuItem sortTitleItem;
	private MenuItem sortSubjectItem;

	/**
	 * Created lazily by openDetailPane; when present it gets the first chance at activity results,
	 * context items and menu building.
	 */
	private PublicTalkDetailActivity.PublicTalkDetailController detailController = null;

	private boolean selectToShare = false;
	private boolean selectToAssign = false;
	private boolean forSelection = false;

	/**
	 * Set to -1 by dismissDetail and kept across recreation so the caller still receives RESULT_OK
	 * after a rotation.
	 */
	private int resultCode = 0;
	private MenuItem sortMenuItem = null;

	private Boolean sortAscending = Boolean.TRUE;

	/**
	 * The sort type is also the id of its sort menu item: 5 number, 6 title, 7 subject, 8 speaker.
	 */
	private int sortType = 5;
	private final SearchCallback searchListener = new SearchListener(this);
	private List loadedGroups = null;
	/**
	 * Remembers the group that was shown before a header click switched groups, so Back can return
	 * to it.
	 */
	private PublicTalkListActivity.SelectionState selectionState = new PublicTalkListActivity.SelectionState();
	/**
	 * Id of the export or share menu action last requested; continuePendingAction replays it after
	 * a permission prompt.
	 */
	private int lastMenuId = -1;

	/**
	 * Returns the bundle of the long-pressed row, or null, in which case no items are added. Item
	 * ids 10 view, 11 edit, 12 delete, 14 remove and 17 outlines must match onContextItemSelected.
	 */
	public static Bundle populateContextMenu(Context context,
			ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo,
			boolean allGroups) {
		Bundle itemBundle = ActivityHelper
				.getPublicTalkBundleFromMenu(menuInfo, context);
		if (itemBundle != null) {
			menu.setHeaderTitle(buildTitle(context, itemBundle));
			String talkWord = context.getString(R.string.publicTalk_word)
					.toLowerCase();
			menu.add(Menu.NONE, 10, 0,
					context.getString(R.string.viewMenu_label, talkWord));
			menu.add(Menu.NONE, 11, 0,
					context.getString(R.string.editMenu_label, talkWord));
			// With every group shown, the talk can only be deleted outright; inside one group it
			// is removed from that group instead.
			if (allGroups) {
				menu.add(Menu.NONE,
						12,
						0,
						context.getString(
								R.string.deleteItem_label,
								talkWord));
			} else {
				menu.add(Menu.NONE,
						14,
						0,
						context.getString(
								R.string.removeMenu_label,
								talkWord));
			}

			menu.add(Menu.NONE, 17,
					0, R.string.toolOutlines_label);
		}

		return itemBundle;
	}

	private AppUtils.GroupFilter getSelectedGroup() {
		return groupSelector.getCurrentGroup();
	}

	private String getSortColumn() {
		return getSortColumnName(this.sortType);
	}

	/**
	 * Returns null for type 8, so the fragment gets no sort column for the speaker sort.
	 */
	public static String getSortColumnName(int sortType) {
		switch (sortType) {
		case 5:
			return "Number";
		case 6:
			return "Title";
		case 7:
			return "Subject";
		default:
			return null;
		}
	}

	/**
	 * Assign mode keeps its own preferences file, so its speaker sort (8) does not carry over into
	 * the ordinary list.
	 */
	private SharedPreferences getPrefs() {
		return this.selectToAssign ? getSharedPreferences("publictalksAssign",
				0) : getSharedPreferences("publictalks", 0);
	}

	private String getContextTitle() {
		return buildTitle(this, selectedItem);
	}

	/**
	 * The talk word resource acts as the format pattern and receives the talk Number, e.g. 42.
	 */
	public static String buildTitle(Context context, Bundle itemBundle) {
		return StringUtils.format(
				context.getString(R.string.publicTalk_word),
				String.valueOf(itemBundle.getInt("Number")));
	}

	/**
	 * Before a new group is selected, the current group is stored and lastChanged is set, so
	 * onKeyUp can undo the switch once.
	 */
	private void switchGroup(long groupId) {
		long lastGroupId = getSelectedGroup().groupId;
		if (lastGroupId != groupId) {
			this.selectionState.lastChanged = true;
			this.selectionState.groupId = lastGroupId;
			this.groupSelector.selectGroup(groupId, false);
		}

	}

	public static boolean isNoGroupSort(int sort, long groupId) {
		// True only for the subject sort (7) combined with group id 0.
		return sort == 7 && groupId == 0L;
	}

	private boolean isAllGroupSelected() {
		AppUtils.GroupFilter groupFilter = getSelectedGroup();
		if (groupFilter == null) {
			return false;
		} else {
			return groupFilter.isAll();
		}
	}

	/**
	 * Logs any failure and returns false, so callers skip the refresh; the session is closed in
	 * every case.
	 */
	private boolean deleteCurrentTalk() {
		DatabaseSession databaseSession = new DatabaseSession(this, false);

		try {
			databaseSession.open();
			return databaseSession.deleteTalk(this.selectedItem.getLong("_id"));
		} catch (Exception e) {
			ErrorHandler.logException(e, this);
			return false;
		} finally {
			databaseSession.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate. In assign mode sortType 8 becomes the
		// fallback used when the assign preferences hold no saved sort.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.selectToShare = extras.getBoolean("SelectToShare", false);
			this.selectToAssign = extras.getBoolean("SelectToAssign", false);
			this.forSelection = extras.getBoolean(
					MeetingScheduleFragment3.forInvitationKey, false);
			if (this.selectToAssign) {
				this.sortType = 8;
				this.sortAscending = Boolean.TRUE;
				long studentId = extras.getLong("idStudent", 0L);
				// A student id of 0 means no student, so no student filter is created and the
				// default group is used.
				if (studentId != 0L) {
					this.assignedStudent = new AppUtils.GroupFilter(studentId
							* ActivityHelper.unsetParentId,
							extras.getString("StudentName", ""));
				}
			}
		}

		super.onCreate(savedInstanceState);

		this.setupContent(R.layout.publictalk_content,
				R.layout.publictalk_details, R.string.publicTalk_list, false);
		this.groupSelector = new GroupSelector(this, "publictalks");
		this.groupSelector
				.setListener(new GroupSelector.GroupChangeListener() {
					@Override
					public void onGroupChanged(int groupIndex, long groupId,
							boolean isAll) {
						// Any group change, including one made by switchGroup or applySelection,
						// reloads the list.
						PublicTalkListActivity.this.refreshList();
					}
				});
		SharedPreferences prefs = this.getPrefs();
		// The saved sort overrides the defaults; the value comes from the preferences file chosen
		// by getPrefs.
		this.sortType = prefs.getInt("IdMenuSort", this.sortType);
		this.sortAscending = prefs.getBoolean("sortASC", this.sortAscending);

		long groupId;
		if (this.assignedStudent == null) {
			groupId = this.groupSelector.getDefaultGroupId();
		} else {
			groupId = this.assignedStudent.groupId;
			this.groupSelector.setSelectedGroupId(groupId);
		}

		this.listFragment = (PublicTalkListFragment) this.findListFragment();
		// The final flag is false in assign mode and in selection-for-invitation mode.
		this.listFragment.setup(this.getSortQuery(), this.sortType,
				this.getSortColumn(), groupId, this.multiSelect,
				!this.selectToAssign && !this.forSelection);
		this.initToolbar();

		// In multi-select mode the add button is hidden (8 is View.GONE) and the select button is
		// shown (0 is View.VISIBLE).
		if (this.multiSelect) {
			this.addButton.setVisibility(8);
			FloatingActionButton selectButton = (FloatingActionButton) this
					.findViewById(R.id.fab_select);
			selectButton.setVisibility(0);
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PublicTalkListActivity.this.selectToShare) {
						PublicTalkListActivity.this.showExportOptions();
					} else {
						// Outside share mode, the checked ids go back to the caller as ListIds
						// with RESULT_OK (-1), plus IdParent when the caller supplied it.
						Intent intent = new Intent();
						intent.putExtra(
								"ListIds",
								PublicTalkListActivity.this
										.getCheckedIds());
						if (extras != null) {
							intent.putExtra("IdParent",
									extras.getLong("IdParent"));
						}

						PublicTalkListActivity.this.setResult(-1, intent);
						PublicTalkListActivity.this.finish();
					}

				}
			});
		} else if (this.forSelection) {
			this.addButton.setVisibility(8);
		} else {
			this.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PublicTalkListActivity activity = PublicTalkListActivity.this;
					if (activity.assignedStudent != null) {
						// The student id comes back by division. If no talk bundle loads, the
						// click does nothing; otherwise the speaker editor opens with SelectTalk
						// set.
						Bundle data = ActivityHelper
								.loadPublicTalkBundle(
										activity.assignedStudent.groupId
												/ ActivityHelper.unsetParentId,
										activity);
						if (data != null) {
							data.putBoolean("SelectTalk", true);
							ActivityHelper.openSpeakerSave(activity, data,
									1500);
						}
						return;
					}

					// Without a student, a new talk is opened for the specific id of the current
					// group, with request code 1500.
					ActivityHelper.openPublicTalkByGroup(activity,
							PublicTalkListActivity.this
									.getSelectedGroup()
									.getSpecificId(),
							1500);
				}
			});
		}

		// Loader 0 loads the subject groups; restartTalkLoader reuses this callbacks reference.
		this.loaderCallbacks = this;
		this.initLoader(0, null, this);
	}

	public void HeaderClickHandler(View header) {
		Bundle bundle = this.listFragment.getItemBundleForView(header);
		// The header row bundle carries the group to jump to.
		long groupId = bundle.getLong("idGroup");
		this.switchGroup(groupId);
	}

	public void onGroupsLoaded(Loader loader, List data) {
		// Only loader 0 results are published, since no other loader id is started here.
		if (loader.getId() == 0) {
			this.publishSelection(data);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance at the item. The detail pending flag is then
		// cleared, so a later permission result resumes this list action rather than a detail
		// action.
		if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			if (this.detailController != null) {
				this.detailController.pendingAction = false;
			}

			switch (item.getItemId()) {
			case 5:
			case 6:
			case 7:
			case 8:
				this.onSortItemSelected(item);
				return true;
			case R.id.menu_close:
				this.setResult(0);
				this.finish();
				return true;
			case R.id.menu_selectAll:
				this.listFragment.selectAll();
				return true;
			case R.id.menu_unselectAll:
				this.listFragment.deselectAll();
				return true;
			case R.id.menu_export_all:
			case R.id.menu_select:
			case R.id.menu_export_group:
			case R.id.menu_export_history:
			case R.id.menu_email_all:
			case R.id.menu_email:
			case R.id.menu_email_group:
			case R.id.menu_email_history:
				// The action is stored before it runs so that a permission result can run it again
				// through continuePendingAction.
				this.lastMenuId = item.getItemId();
				this.runPendingAction();
				return true;
			case R.id.menu_subject:
				this.openSubjectSettings();
				return true;
			case R.id.menu_groups:
				// Request 0 opens a new multi-select list in share mode without waiting for a
				// result.
				this.launchSelection(0);
				return true;
			default:
				return false;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		this.groupSelector.clear();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// When permission is granted, both 8501 and 8502 resume the pending action; when it is
		// denied, only 8502 still resumes.
		if (AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
			switch (requestCode) {
			case 8501:
			case 8502:
				this.continuePendingAction();
			}
		} else {
			switch (requestCode) {
			case 8502:
				this.continuePendingAction();
			default:
			}
		}

	}

	@Override
	public void onItemClicked(Cursor cursor, View view, int position,
			boolean longClick) {
		// In dual pane the row is shown in the side pane. In single pane, multi-select ignores
		// clicks, and pick mode returns the row to the caller.
		if (this.isDualPane()) {
			this.selectedItem = AppUtils.cursorToBundle(cursor);
			this.openDetailPane();
		} else if (!this.multiSelect) {
			this.selectedItem = AppUtils.cursorToBundle(cursor);
			if (this.pickMode) {
				this.returnSelectionResult();
			} else {
				this.showTalkDetails();
			}
		}
	}

	@Override
	public void onCreateDetailContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (this.detailController != null) {
			this.detailController.populateMenu(menu, v, menuInfo);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.talklist, menu);
		this.setupSortMenu(menu);
		// The sort item is looked up by the id that equals sortType; if the stored type matches no
		// item, the number item is checked instead.
		MenuItem sort = this.sortMenuItem.getSubMenu().findItem(this.sortType);
		if (sort == null) {
			sort = this.sortNumberItem;
		}

		this.checkSortItem(sort);
		boolean actionsVisible = true;
		// Pick mode hides subject settings and all share, export and group actions, and shows
		// close.
		if (this.pickMode) {
			menu.findItem(R.id.menu_close).setVisible(true);
			menu.findItem(R.id.menu_subject).setVisible(false);
			actionsVisible = false;
		}

		if (this.multiSelect) {
			menu.findItem(R.id.menu_selectAll).setVisible(true);
			menu.findItem(R.id.menu_unselectAll).setVisible(true);
		}

		if (!actionsVisible) {
			menu.findItem(R.id.menu_share).setVisible(false);
			menu.findItem(R.id.menu_export).setVisible(false);
			menu.findItem(R.id.menu_groups).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Key 4 is Back: after a header click it restores the earlier group and consumes the key,
		// so only a second Back leaves.
		case 4:
			if (this.selectionState.lastChanged) {
				this.selectionState.applySelection(this.groupSelector);
				return true;
			}
			break;
		// Key 84 is Search; it expands the search view only while that view is visible.
		case 84:
			if (this.searchItem.isVisible()) {
				SearchHelper.expand(this.searchItem);
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.resultCode = savedInstanceState.getInt("ResultOk");
		this.lastMenuId = savedInstanceState.getInt("lastIdMenu");
		this.checkedIds = savedInstanceState.getString("listIdsChecked");
		this.selectionState.restoreState(savedInstanceState);
		// A RESULT_OK from before recreation is set again, unless a detail controller will handle
		// it.
		if (this.resultCode == -1) {
			this.resetResultIfNoDetail();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", this.resultCode);
		outState.putString("listIdsChecked", this.checkedIds);
		outState.putInt("lastIdMenu", this.lastMenuId);
		this.selectionState.saveState(outState);
	}

	@Override
	public void onPrepareContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (!this.multiSelect) {
			this.selectedItem = populateContextMenu(this, menu, v, menuInfo,
					isAllGroupSelected());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		long recordId;

		// When the detail controller consumes the result, the list does no further work.
		if (this.detailController != null
				&& this.detailController.handleActivityResult(requestCode,
						resultCode, data)) {
			return;
		}

		// A RESTART_ACTIVITY flag finishes this instance, passes the result on and starts the same
		// intent again.
		if (data != null
				&& data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent intent = this.getIntent();
			this.setResult(resultCode, data);
			this.finish();
			this.startActivity(intent);
		} else {
			// Request 0 always refreshes the list and dismisses the detail, whatever the result
			// code.
			if (requestCode == 0) {
				this.refreshList();
				this.dismissDetail();
			}

			// Only RESULT_OK (-1) is handled beyond this point.
			switch (resultCode) {
			case -1:
				recordId = this.getReturnExtraId(data);
				switch (requestCode) {
				// On RESULT_OK, 1015 goes to the shared selection handler and 1500 highlights the
				// saved talk; both show the list as it is now.
				case 1015:
					ActivityHelper.handleSelectionResult(requestCode,
							resultCode, data, this);
					this.refreshList();
					this.clearFragmentSelection();
					break;
				case 1500:
					this.setSelectedTalk(recordId);
					this.refreshList();
					this.dismissDetail();
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The detail controller gets the first chance at the item; the ids below come from
		// populateContextMenu.
		if (this.detailController != null
				&& this.detailController.handleMenuItem(item)) {
			return true;
		} else {
			switch (item.getItemId()) {
			case 17:
				PublicTalkDetailActivity.PublicTalkDetailController.openFromNumber(this,
						this.selectedItem.getInt("Number"));
				return true;
			case 11:
				this.openTalkEditor();
				return true;
			case 12:
				this.confirmDelete();
				return true;
			case 14:
				this.confirmRemove();
				return true;
			case 10:
				this.showTalkDetails();
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Loader 0 is destroyed and the group list is cleared before the base class tears down.
		this.destroyLoader(0);
		if (this.groupSelector != null) {
			this.groupSelector.clear();
		}

		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// Restarting loader 0 reloads the subject groups, which republishes them to the selector.
		this.restartTalkLoader();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {

		this.onGroupsLoaded(loader, (List) data);
	}

	@Override
	public AsyncLoader onCreateLoader(int id, Bundle args) {
		return new PublicTalkListActivity.TalkSubjectLoader(this, args);
	}

	@Override
	public void onCursorRowChanged(Cursor cursor, View view, int index,
			boolean isLongClick) {
		// Row changes are passed on only when a detail pane exists.
		if (this.detailController != null) {
			this.detailController.onCursorChanged(cursor, isLongClick);
		}

	}

	private void confirmDelete() {
		// The list is reloaded only if the delete succeeds, and a failed delete leaves the detail
		// open.
		AppUtils.showConfirmWithId(this, this.getContextTitle(),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (PublicTalkListActivity.this.deleteCurrentTalk()) {
							PublicTalkListActivity.this.dismissDetail();
							PublicTalkListActivity.this.reloadList();
						}

					}
				});
	}

	private boolean removeTalkSelected() {
		return removeTalk(this, this.selectedItem);
	}

	private void launchSelection(int groups) {
		launchTalkSelection(this, groups);
	}

	/**
	 * Calls unassignTalk on the row id rather than deleting the talk. Errors are reported and give
	 * false, and the session is always closed.
	 */
	public static boolean removeTalk(Context context, Bundle selectedItem) {
		DatabaseSession databaseSession = new DatabaseSession(context, false);

		try {
			databaseSession.open();
			return databaseSession.unassignTalk(selectedItem.getLong("_id"));
		} catch (Exception e) {
			ErrorHandler.report(e, context);
			return false;
		} finally {
			databaseSession.close();
		}

	}

	/**
	 * Request code 0 starts share mode with no result expected. Any other code starts the list for
	 * a result, which returns ListIds.
	 */
	public static void launchTalkSelection(Activity context, int requestCode) {
		Intent intent = new Intent(context, PublicTalkListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		if (requestCode == 0) {
			intent.putExtra("SelectToShare", true);
			context.startActivity(intent);
		} else {
			context.startActivityForResult(intent, requestCode);
		}

	}

	private void confirmRemove() {
		AppUtils.showConfirmDialogAlt(this, this.getContextTitle(),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (PublicTalkListActivity.this.removeTalkSelected()) {
							PublicTalkListActivity.this.dismissDetail();
							PublicTalkListActivity.this.reloadList();
						}

					}
				});
	}

	private void showSelectionDialog(List items,
			DialogInterface.OnClickListener clickListener) {
		// The ids are saved to the field here, so the action chosen later uses exactly this set.
		this.checkedIds = this.getCheckedIds();
		if (StringUtils.isEmpty(this.checkedIds)) {
			ErrorHandler
					.showMessage(this, R.string.studentList_selectNone_emsg);
		} else {
			String[] idList = this.checkedIds.split(",");
			// The title reads as header, text and "selected / rows", e.g. 3 checked out of 40 rows
			// gives "3 / 40".
			int totalCount = this.getCheckedCount();
			ScheduleParams adapter = new ScheduleParams(
					this, items);
			StringBuilder titleBuilder = (new StringBuilder(
					this.groupSelector.getHeaderTitle()))
					.append(this.getString(R.string.exporting_msg_selectText))
					.append(" ").append(idList.length).append(" / ")
					.append(totalCount);
			(new AlertDialog.Builder(this))
					.setTitle(titleBuilder)
					.setIcon(AppUtils.tintDrawableDefault(this,
							R.drawable.ic_ic_publictalk)).setAdapter(adapter,
							clickListener).setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null).show();
		}

	}

	private void openTalkEditor() {
		ActivityHelper.openPublicTalkSave(this, this.selectedItem,
				1500);
	}

	private void showTalkDetails() {
		this.openTalkDetail(this.selectedItem);
	}

	/**
	 * The list passed in is changed in place and kept as loadedGroups. Any failure is logged, and
	 * the selector is then not updated.
	 */
	private void publishSelection(List items) {
		try {
			this.loadedGroups = items;
			AppUtils.GroupFilter groupAll;
			if (this.assignedStudent != null) {
				// Inserts the student filter at the front of the loaded list itself, so
				// loadedGroups contains it too.
				items.add(0, this.assignedStudent);
			}

			if (items.size() > 0) {

				// The last entry is relabelled only if it is the "all" filter. For example, [A, B,
				// All] with a student becomes [student, A, B, All], and All gets its label.
				groupAll = (AppUtils.GroupFilter) items.get(items.size() - 1);
				if (groupAll.isAll()) {
					groupAll.setLabelAndName(
							this.getString(R.string.dataGroup_all),
							this.getString(R.string.dataGroup_all));
				}
			}

			this.groupSelector.setGroups(
					this.getString(R.string.publicTalk_list), this.loadedGroups);
		} catch (Exception e) {
			ErrorHandler.logException(e, this);
		}

	}

	private void openTalkDetail(Bundle item) {
		ActivityHelper.openPublicTalkActivity(this, item.getLong("_id"),
				item.getInt("Number"), item.getString("Title"),
				1500);
	}

	private String getCheckedIds() {
		// Returns null before the fragment is attached.
		return this.listFragment != null ? this.listFragment
				.getCheckedItemsKey() : null;
	}

	private int getCheckedCount() {
		return this.listFragment != null ? this.listFragment.getRowCount() : 0;
	}

	private void showExportOptions() {
		ArrayList options = new ArrayList();
		// The first entry uses the label-only constructor and acts as a heading. The dialog index
		// is used directly in options, so its order must match the adapter.
		options.add(new ScheduleParams.AssignmentState(this
				.getString(R.string.exporting_msg_chooseAction)));
		options.add(new ScheduleParams.AssignmentState(R.id.menu_share,
				this.getString(R.string.over_action_share)));
		options.add(new ScheduleParams.AssignmentState(R.id.menu_export,
				this.getString(R.string.exporting_msg_make)));
		this.showSelectionDialog(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PublicTalkListActivity.this.lastMenuId = ((ScheduleParams.AssignmentState) options
						.get(which)).getId();
				PublicTalkListActivity.this.runPendingExportOrShare();
			}
		});
	}

	private void setSelectedTalk(long id) {
		if (this.listFragment != null) {
			this.listFragment.activateId(id);
		}

	}

	private static String buildExportFileName(int minYear, int maxYear) {
		// For example, 2020 and 2025 give "S99_2020-2025".
		return "S99_" + minYear + "-" + maxYear;
	}

	private void openDetailPane() {
		// The first call creates and configures the controller and then binds the row. Later calls
		// only rebind, and they refresh only while the detail is visible.
		if (this.detailController == null) {
			this.showMessage(R.string.publicTalk_word);
			this.detailController = new PublicTalkDetailActivity.PublicTalkDetailController(this,
					this.getDetailContainer(), this.selectedItem);
			this.detailController.setup();
			this.detailController
					.setActivationListener(this.getContainerId(),
							new BaseListActivity.ActivationListener() {
								@Override
								public void onIdActivated(long id) {
									PublicTalkListActivity.this
											.setSelectedTalk(id);
									PublicTalkListActivity.this.clearFragmentSelection();
								}
							});
			this.detailController.setMode(0);
			this.detailController.bindItem(this.selectedItem);
			this.detailController.setMenuRes(this.getResourceValue(
					R.menu.publictalk_detail));
		} else {
			this.detailController.bindItem(this.selectedItem);
			this.detailController.updateItem(this.selectedItem);
			if (this.isDetailVisible()) {
				this.detailController.refresh();
			}
		}

	}

	/**
	 * Runs on the thread started by runActionInBackground and writes talk dates into a PDF.
	 * Nothing happens unless the export session allows the action. The writer is closed after the
	 * database work, including when createPdf fails.
	 */
	private static Runnable createS99ExportTask(final ExportAction action,
			final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				ExportSession workflow = ExportManager.getSession(activity);
				if (workflow.canExport(activity, action)) {
					ErrorHandler.showMessage(activity,
							R.string.exporting_msg_start);
					PdfWriter writer = new PdfWriter(activity);
					DatabaseSession db = new DatabaseSession(activity, true);
					Cursor results = null;

					try {
						ExportSession destination = ExportPreference.GetS99File(activity);
						CalendarDate today = RecordFactory.today();
						int serviceYear = today.serviceYear;
						// The range covers six service years; for example, service year 2024 gives
						// 2020 to 2025.
						int startYear = serviceYear - 4;
						int endYear = serviceYear + 1;
						DimenIds ids;
						if (writer.createPdf(destination, true, workflow,
								PublicTalkListActivity.buildExportFileName(
										startYear, endYear))
								&& !(ids = new DimenIds(activity, writer)).isDisabled()) {
							// Row height comes from the S99 size preference, or from its default
							// resource when that preference is unset.
							float rowheight = AppUtils
									.parseFloat(PreferenceManager
											.getDefaultSharedPreferences(activity)
											.getString(
													"prefExportS99ConfSizeReports",
													activity.getString(R.string.settingsExportS99ConfSizeReports_defaultValue)));
							CharSequence[] names = activity.getResources()
									.getTextArray(R.array.concat_name_options);
							int rowindex = 0;
							int nameLength = names.length;

							// Headers cycle through six consecutive years
							for (int nameIndex = 0; nameIndex < nameLength; ++nameIndex) {
								CharSequence name = names[nameIndex];
								// The year offset runs 0 to 5 and then wraps, so the seventh name
								// is written with startYear again.
								writer.writeHeader(name.toString(), startYear
										+ rowindex, rowheight);
								if (rowindex == 5) {
									rowindex = 0;
								} else {
									++rowindex;
								}
							}

							db.open();
							results = db.queryTalkRows(startYear, endYear, false);
							if (results != null && results.moveToFirst()) {
								int yearIndex = results.getColumnIndex("Year");
								int monthIndex = results.getColumnIndex("Month");
								int dayIndex = results.getColumnIndex("Day");
								int numIndex = results.getColumnIndex("Number");

								do {
									int num = results.getInt(numIndex);
									// Only talk numbers up to 194 are written. The position comes
									// from the year offset and the talk number.
									if (num <= 194) {
										CalendarDate talkDate = new CalendarDate(
												results, yearIndex,
												monthIndex, dayIndex);
										writer.writeRow(ids.positionFor(
												talkDate.serviceYear - startYear, num),
												talkDate.format(activity), rowheight);
									}
								} while (results.moveToNext());
							}

							ExportManager.exportFile(action, workflow
									.getUri(), activity, activity
									.getString(R.string.publicTalk_title),
									activity
											.getString(R.string.exportPublicTalks_msg_title),
									ActivityHelper.getCodeFor249Scaled(today),
									R.drawable.ic_ic_publictalk, null,
									ActivityHelper.getMeetingsLabel(activity));
						}
					} catch (Exception e) {
						ErrorHandler.logException(e, activity);
					} finally {
						if (results != null) {
							results.close();
						}

						db.close();
					}

					writer.close();
				}

			}
		};
	}

	private void resetResultIfNoDetail() {
		if (this.detailController == null) {
			this.setResult(this.resultCode, new Intent());
		}

	}

	/**
	 * Builds a table report of talk dates per service year, saves it through the export session
	 * and shares or exports it. Column 0 holds the number (width 8), column 1 the title (width
	 * 64), and columns 2 to 7 one year each (width 14). The first two rows are blank, and the
	 * third holds the year headings.
	 */
	private static Runnable createExportTask(final ExportAction action,
			final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				ExportSession session = ExportManager.getSession(activity);
				if (session.canExport(activity, action)) {
					ErrorHandler.showMessage(activity, R.string.exporting_msg_start);
					DatabaseSession database = new DatabaseSession(activity, true);
					Cursor cursor = null;

					try {
						database.open();
						CalendarDate date = RecordFactory.today();
						int serviceYear = date.serviceYear;
						int minYear = serviceYear - 4;
						int maxYear = serviceYear + 1;
						String title = activity
								.getString(R.string.publicTalk_title);
						String sectionTitle = activity
								.getString(R.string.exportPublicTalks_msg_title);
						ReportDocument report = new ReportDocument();
						ReportSection section = report
								.addSection(sectionTitle);
						section.setTitle(title);
						section.setWidth(0, 8.0F);
						section.setWidth(1, 64.0F);
						section.addRow();
						section.addRow();
						ReportRow row = section.addRow();
						row.setHeight(5.0F);

						CellAlignment centered = new CellAlignment(
								CellAlignment.AlignmentType.Center);
						CellStyle yearStyle = section.newStyle();
						yearStyle.alignment = centered;
						BorderSet borders = yearStyle.borders;
						Border.BorderWeight medium = Border.BorderWeight.medium;
						borders.top.width = medium;
						borders.left.width = medium;
						borders.right.width = medium;

						// Title cells use automatic alignment with indent 1.
						CellStyle headerStyle = report.createStyle();
						(headerStyle.alignment = new CellAlignment(
								CellAlignment.AlignmentType.Automatic)).indent = 1;

						// Every year cell of a talk row gets this centred style with thin borders,
						// so empty years still show a grid.
						CellStyle style = section.newCellStyle();
						style.alignment = centered;
						BorderSet cellBorders = section.newBorders();
						style.borders = cellBorders;
						Border.BorderWeight thin = Border.BorderWeight.thin;
						cellBorders.bottom.width = thin;
						cellBorders.top.width = thin;
						cellBorders.left.width = thin;
						cellBorders.right.width = thin;

						int headerColumn = 2;
						// Year headings get medium top, left and right borders and start at column
						// 2, in line with the talk cells.
						for (int year = minYear; year <= maxYear; ++year) {
							section.setWidth(headerColumn, 14.0F);
							row.cell(headerColumn, year).setStyle(yearStyle);
							++headerColumn;
						}

						cursor = database.queryTalkRows(minYear, maxYear, true);
						if (cursor != null && cursor.moveToFirst()) {
							int numberIndex = cursor
									.getColumnIndex("Number");
							int titleIndex = cursor.getColumnIndex("Title");
							int yearIndex = cursor.getColumnIndex("Year");
							int monthIndex = cursor.getColumnIndex("Month");
							int dayIndex = cursor.getColumnIndex("Day");
							int lastKey = -1;
							ReportRow lastRow = null;

							do {
								// One row per talk number, one column per year
								if (lastRow == null
										|| lastKey != cursor
												.getInt(numberIndex)) {
									lastRow = section.addRow();
									lastRow.cell(0, cursor.getInt(numberIndex));
									lastRow.text(1,
											cursor.getString(titleIndex))
											.setStyle(headerStyle);
									int column = 2;
									for (int year = minYear; year <= maxYear; ++year) {
										lastRow.emptyCell(column).setStyle(style);
										++column;
									}

									lastKey = cursor.getInt(numberIndex);
								}

								CalendarDate talkDate = new CalendarDate(
										cursor, yearIndex, monthIndex,
										dayIndex);
								if (!talkDate.isEmpty()) {
									// The column is serviceYear + 2 - minYear. With minYear 2020, a
									// talk in service year 2022 goes to column 4. Rows without a
									// date keep their empty cells.
									lastRow.setValue(
											talkDate.serviceYear + 2
													- minYear,
											talkDate.format(activity));
								}
							} while (cursor.moveToNext());
						}

						Uri out = session.buildReport(activity,
								report,
								PublicTalkListActivity.buildExportFileName(
										minYear, maxYear));
						// When buildReport returns null, nothing is exported.
						if (out != null) {
							ExportManager.exportWithAttachments(action,
									out, activity, title, sectionTitle,
									ActivityHelper.getCodeFor249Scaled(date),
									R.drawable.ic_ic_publictalk, null,
									ActivityHelper
											.getMeetingsLabel(activity),
									new String[0]);
						}
					} catch (Exception exception) {
						ErrorHandler.logException(exception,
								activity);
					} finally {
						if (cursor != null) {
							cursor.close();
						}

						database.close();
					}
				}

			}
		};
	}

	private void dismissDetail() {
		// Without a detail pane, closing clears the checked rows and sets RESULT_OK, so the caller
		// learns that the list changed.
		if (this.detailController != null) {
			this.detailController.close();
		} else {
			this.clearFragmentSelection();
			this.resultCode = -1;
			this.resetResultIfNoDetail();
		}

	}

	private String getSortQuery() {
		return buildSortQuery(this.sortType, this.sortAscending);
	}

	private void setupSortMenu(Menu menu) {
		// The sort items are added with their sort type as item id (5 to 8) and in order 1 to 4.
		this.initSortMenu(menu, this.searchListener);
		this.sortMenuItem = menu.findItem(R.id.set_menu);
		this.setSortMenuItem(this.sortMenuItem);
		Menu subMenu = this.sortMenuItem.getSubMenu();
		// Sort items use their sort type as item id
		this.sortNumberItem = subMenu.add(
				0, 5, 1, R.string.sort_publicTalk_no);
		this.sortTitleItem = subMenu.add(
				0, 6, 2, R.string.sort_publicTalk_title);
		this.sortSubjectItem = subMenu.add(
				0, 7, 3, R.string.sort_publicTalk_subject);
		this.sortSpeakerItem = subMenu.add(
				0, 8, 4, R.string.sort_outline_speaker);
		this.sortNumberItem.setCheckable(true);
		this.sortTitleItem.setCheckable(true);
		this.sortSubjectItem.setCheckable(true);
		this.sortSpeakerItem.setCheckable(true);
	}

	private void checkSortItem(MenuItem item) {
		// Only the checked item can carry the down icon, which marks a descending sort;
		// onSortItemSelected reads that icon back.
		this.sortNumberItem.setChecked(false);
		this.sortTitleItem.setChecked(false);
		this.sortSubjectItem.setChecked(false);
		this.sortSpeakerItem.setChecked(false);
		item.setChecked(true);
		this.sortNumberItem.setIcon(null);
		this.sortTitleItem.setIcon(null);
		this.sortSubjectItem.setIcon(null);
		this.sortSpeakerItem.setIcon(null);
		if (!this.sortAscending.booleanValue()) {
			item.setIcon(R.drawable.ic_sort_down);
		}

	}

	/**
	 * Type 6 sorts by title, then number. Type 7 sorts by subject, then GroupSort, then number.
	 * Type 8 sorts first by Last, then by Number in the opposite direction, so buildSortQuery(8,
	 * true) gives descending numbers. Any other type sorts by number.
	 */
	public static String buildSortQuery(int sortType, boolean ascending) {
		SortQueryBuilder builder = new SortQueryBuilder("publictalks", ascending);
		switch (sortType) {
			case 6:
				builder.addColumn("Title");
				builder.addSort(null, "Number");
				break;
			case 7:
				builder.addSort(null, "Subject");
				builder.addOrderColumn(null, "GroupSort", true);
				builder.addSort(null, "Number");
				break;
			case 8:
				builder.addPrimarySort(null, "Last");
				builder.addOrderColumn(null, "Number", !ascending);
				break;
			default:
				builder.addSort(null, "Number");
				break;
		}

		return builder.toString();
	}

	private void openSubjectSettings() {
		GeneralPreference.OpenListPublicTalkSubject(this);
	}

	private void runPendingExportOrShare() {
		switch (this.lastMenuId) {
		// Uses the ids snapshot from showSelectionDialog and zips the result only under the
		// speaker sort (8).
		case R.id.menu_export:
			this.runActionForTalkIds(ExportAction.Export, this.checkedIds,
					this.sortType == 8);
			break;
		case R.id.menu_share:
			this.runActionForTalkIds(ExportAction.Share, this.checkedIds,
					this.sortType == 8);
		}

	}

	private void runPendingAction() {
		// Each export id has a share twin. "All" runs on the checked groups' members with zip,
		// "group" does the same without zip, "select" runs on the list, and "history" builds the
		// year report in the background.
		switch (this.lastMenuId) {
		case R.id.menu_export_all:
			this.runActionForGroupMembers(ExportAction.Export, true);
			break;
		case R.id.menu_select:
			this.runActionForGroupSelection(ExportAction.Export);
			break;
		case R.id.menu_export_group:
			this.runActionForGroupMembers(ExportAction.Export, false);
			break;
		case R.id.menu_export_history:
			this.runActionInBackground(ExportAction.Export);
			break;
		case R.id.menu_email_all:
			this.runActionForGroupMembers(ExportAction.Share, true);
			break;
		case R.id.menu_email:
			this.runActionForGroupSelection(ExportAction.Share);
			break;
		case R.id.menu_email_group:
			this.runActionForGroupMembers(ExportAction.Share, false);
			break;
		case R.id.menu_email_history:
			this.runActionInBackground(ExportAction.Share);
			break;
		default:
			break;
		}

	}

	private void runActionForTalkIds(ExportAction action, String talkIds,
			boolean zipFile) {
		this.listFragment.runAction(action, null, talkIds, zipFile);
	}

	private void runActionForGroupMembers(ExportAction action, boolean zipFile) {
		this.listFragment.runAction(action, this.groupSelector
				.getCheckedGroupIds(), null, zipFile);
	}

	private void runActionForGroupSelection(ExportAction action) {
		this.listFragment.runActionForList(action, this.groupSelector
				.getCheckedGroupIds());
	}

	private void runActionInBackground(ExportAction action) {
		Thread task;
		// The S99 preference chooses the PDF layout over the table report.
		if (ExportPreference.GetS99Enabled(this)) {
			task = new Thread(createS99ExportTask(action, this));
		} else {
			task = new Thread(createExportTask(action, this));
		}

		task.start();
	}

	private void continuePendingAction() {
		// Share mode replays the dialog choice, a pending detail action comes next, and any other
		// case replays the last list menu action.
		if (this.selectToShare) {
			this.runPendingExportOrShare();
		} else if (this.detailController != null
				&& this.detailController.pendingAction) {
			this.detailController.openPendingAction();
		} else {
			this.runPendingAction();
		}

	}

	private void clearFragmentSelection() {
		if (this.listFragment != null) {
			this.listFragment.clearSelection();
		}

	}

	private void restartTalkLoader() {
		this.restartLoader(0, null, this.loaderCallbacks);
	}

	private void refreshList() {
		// Does nothing before the fragment exists; otherwise it applies the current sort and group
		// filter.
		if (this.listFragment != null) {
			this.listFragment.reloadList(this.getSortQuery(), this.sortType,
					this.getSortColumn(), this.groupSelector.getFilterArgs());
		}

	}

	private void returnSelectionResult() {
		Intent intent = new Intent();
		// The whole selected row bundle becomes the result extras.
		intent.putExtras(this.selectedItem);
		this.setResult(-1, intent);
		this.finish();
	}

	private void onSortItemSelected(MenuItem menuItem) {
		// Selecting the checked item again toggles the sort direction
		Drawable icon = menuItem.getIcon();
		// An icon appears only on a checked, descending item. So an unchecked item gives
		// ascending, a checked ascending item flips to descending, and a checked descending item
		// flips back to ascending.
		this.sortAscending = Boolean.valueOf(icon != null
				|| !menuItem.isChecked());
		this.sortType = menuItem.getItemId();
		this.refreshList();
		// The new sort is stored in the file that matches the current mode, and checkSortItem then
		// updates the check and icon.
		SharedPreferences.Editor editor = this.getPrefs().edit();
		editor.putInt("IdMenuSort", this.sortType);
		editor.putBoolean("sortASC", this.sortAscending.booleanValue());
		editor.apply();
		this.checkSortItem(menuItem);
	}

	private static final class TalkSubjectLoader extends ListLoader {
		private Context context;

		public TalkSubjectLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
		}

		/**
		 * Reads every row of publictalks_subjects. A failure propagates to the loader after the
		 * session is closed.
		 */
		@Override
		public List loadInBackground() {
			DatabaseSession db = new DatabaseSession(this.context, true);

			List subjects;
			try {
				db.open();
				subjects = db.queryTable("publictalks_subjects", false);
			} finally {
				db.close();
			}

			return subjects;
		}
	}

	/**
	 * Holds one level of undo for header group switches and is written into and read back from
	 * saved instance state.
	 */
	private class SelectionState {
		public boolean lastChanged;
		public long groupId;

		public SelectionState() {
			this.lastChanged = false;
		}

		public void restoreState(Bundle bundle) {
			this.lastChanged = bundle.getBoolean("lastChanged", false);
			this.groupId = bundle.getLong("idGroup");
		}

		public void applySelection(GroupSelector selector) {
			// The flag is cleared before the group is restored, so a second Back falls through to
			// normal handling.
			this.lastChanged = false;
			selector.selectGroup(this.groupId, false);
		}

		public void saveState(Bundle bundle) {
			bundle.putBoolean("lastChanged", this.lastChanged);
			bundle.putLong("idGroup", this.groupId);
		}
	}
}
