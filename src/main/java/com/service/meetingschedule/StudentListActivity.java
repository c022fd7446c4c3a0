package com.service.meetingschedule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import base.BaseListActivity;

import com.service.common.AppUtils;

import data.GroupSelector;
import export.ExportManager;
import loader.ListLoader;

import java.util.List;

/**
 * Host of MeetingListFragment: students, publishers or brothers (extra "IdTab" = ListType code), a
 * family ("idStudent", "FullName"), the e-mail recipients ("SelectToAssignments") or a picker
 * ("SelectToPublisher", "SelectToExcluded", "SelectToOther" with "IdItem" and the "Assistant"
 * bundle). A multi-selection returns the checked ids as "ListIds"; a single pick returns the row; both hand
 * back the caller's "IdParent".
 * The group selector (loader 0 loads the service groups) filters the list.
 */
public class StudentListActivity extends BaseListActivity implements LoaderManager.LoaderCallbacks {
	private MeetingListFragment listFragment;
	private GroupSelector groupSelector;
	private MeetingListFragment.ListType listType;
	private int option;
	private int sortMenu;
	private boolean sortAscending;
	private boolean groupBy;
	private boolean selectToAssignments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		Bundle assistant = extras.getBundle("Assistant");
		option = extras.getInt("IdItem");
		selectToAssignments = extras.getBoolean("SelectToAssignments");
		if (extras.getBoolean("SelectToPublisher") || extras.getBoolean("SelectToExcluded"))
			listType = MeetingListFragment.ListType.Publishers;
		else if (extras.getBoolean("SelectToOther"))
			listType = MeetingListFragment.ListType.Brothers;
		else
			listType = MeetingListFragment.ListType.fromCode(extras.getInt("IdTab"));
		SharedPreferences prefs = getPrefs();
		sortMenu = prefs.getInt("IdMenuSort", 11);
		sortAscending = prefs.getBoolean("sortASC", true);
		groupBy = prefs.getBoolean("GroupBy", false);

		setupContent(R.layout.student_list, 0, listType == MeetingListFragment.ListType.Publishers ? R.string.title_publishers
				: listType == MeetingListFragment.ListType.Brothers ? R.string.title_brothers : R.string.title_students, false);
		if (assistant != null && assistant.containsKey("Title"))
			setTitle(assistant.getString("Title"));
		groupSelector = new GroupSelector(this, getPrefsName());
		groupSelector.setListener(new GroupSelector.GroupChangeListener() {
			@Override
			public void onGroupChanged(int index, long groupId, boolean silent) {
				listFragment.updateListId(groupId);
			}
		});
		long idGroup = groupSelector.getDefaultGroupId();
		boolean editing = extras.getBoolean(MeetingListFragment.EditingModeKey);
		// The family view only shows the family; the pick of the family starts from its members.
		if (extras.containsKey("idStudent") && !editing)
			multiSelect = false;
		listFragment = (MeetingListFragment) findListFragment();
		if (listFragment == null) {
			listFragment = new MeetingListFragment();
			if (extras.containsKey("idStudent") && !editing)
				listFragment.showFamily(extras.getLong("idStudent"), extras.getString("FullName"),
						extras.getBoolean(MeetingListFragment.FilerParentKey), false);
			else if (extras.containsKey("idStudent"))
				listFragment.setFamilyArgs(-2, 23, true, 0, false, multiSelect, extras.getLong("idStudent"), extras.getString("FullName"),
						extras.getBoolean(MeetingListFragment.FilerParentKey), true, familyOf(extras.getLong("idStudent")));
			else if (selectToAssignments)
				listFragment.showAssignments(idGroup, sortMenu, sortAscending, option, groupBy, assistant);
			else if (listType == MeetingListFragment.ListType.Brothers)
				listFragment.showBrothers(idGroup, sortMenu, sortAscending, option, groupBy, multiSelect, assistant);
			else if (listType == MeetingListFragment.ListType.Publishers)
				listFragment.showPublishers(idGroup, sortMenu, sortAscending, option, groupBy, multiSelect, assistant);
			else
				listFragment.setFamilyArgs(idGroup, sortMenu, sortAscending, option, groupBy, multiSelect, 0, null, false, false, assistant);
			if (extras.containsKey("idStudent") || (assistant != null && assistant.getBoolean("ShowHeader")))
				listFragment.setHasOptions(true);
			listFragment.tabIndex = listType.getCode();
			getSupportFragmentManager().beginTransaction().add(R.id.list_fragment, listFragment).commit();
		}
		initToolbar();
		initLoader(0, null, this);

		if (multiSelect) {
			addButton.setVisibility(View.GONE);
			View select = findViewById(R.id.fab_select);
			select.setVisibility(View.VISIBLE);
			select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnSelection();
				}
			});
		} else if (pickMode || extras.containsKey("idStudent")) {
			addButton.setVisibility(View.GONE);
		} else {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A person added here gets the list's own status or flag, so the list shows them.
					ActivityHelper.openStudentWithName(StudentListActivity.this,
							listType == MeetingListFragment.ListType.Publishers ? 1 : 0,
							listType == MeetingListFragment.ListType.Brothers ? "SexMF" : null, 510);
				}
			});
		}
	}

	/** The members of the person's family, as the checked ids of the pick. */
	private Bundle familyOf(long id) {
		Bundle family = new Bundle();
		DatabaseSession database = new DatabaseSession(this, true);
		try {
			database.open();
			family.putLongArray("ListIds", AppUtils.toLongArray(database.queryFamilyIds(id)));
		} finally {
			database.close();
		}
		return family;
	}

	private String getPrefsName() {
		return "students" + (listType == MeetingListFragment.ListType.Publishers ? "Publisher" : listType.name());
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(getPrefsName(), MODE_PRIVATE);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new GroupLoader(this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		groupSelector.setGroups(getTitle().toString(), (List) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		groupSelector.clear();
	}

	@Override
	protected void onDestroy() {
		destroyLoader(0);
		super.onDestroy();
	}

	/** The e-mail list sends a mail to the checked rows; every other multi-selection returns "ListIds". */
	private void returnSelection() {
		if (selectToAssignments) {
			sendEmails();
			return;
		}
		returnIds(new Intent(), listFragment.getCheckedItemsKey());
	}

	/** The picked ids as "ListIds", with the caller's "IdParent" handed back. */
	private void returnIds(Intent intent, String ids) {
		intent.putExtra("ListIds", ids);
		intent.putExtra("IdParent", getIntent().getLongExtra("IdParent", 0));
		setResult(RESULT_OK, intent);
		finish();
	}

	private void sendEmails() {
		// getSelectedEmails unchecks the rows without an e-mail and names them in an error.
		if (listFragment.getSelectedEmails().length() == 0) {
			showMessage(R.string.studentList_selectNone_emsg);
			return;
		}
		StringBuilder to = new StringBuilder();
		SparseBooleanArray checked = listFragment.getCheckedPositions();
		for (int i = 0; i < checked.size(); i++) {
			Bundle row = checked.valueAt(i) ? listFragment.getItemBundle(checked.keyAt(i)) : null;
			if (row != null && row.getString("Email") != null)
				to.append(",").append(row.getString("Email"));
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to.substring(1)));
		intent.putExtra(Intent.EXTRA_SUBJECT, getTitle().toString());
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	@Override
	public void onItemClicked(Cursor cursor, View view, int position, boolean longClick) {
		// In multi-selection a tap only toggles the check; header rows have _id 0.
		if (multiSelect || cursor == null)
			return;
		selectedItem = AppUtils.cursorToBundle(cursor);
		long id = selectedItem.getLong("_id");
		if (id == 0)
			return;
		if (pickMode) {
			returnIds(new Intent().putExtras(selectedItem), String.valueOf(id));
		} else {
			ActivityHelper.openStudentDetail(this, id, selectedItem.getString("FullName"), selectedItem.getInt("Favorite"), 510);
		}
	}

	@Override
	public void onPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (pickMode || multiSelect)
			return;
		selectedItem = ActivityHelper.getStudentBundleFromMenu(menuInfo, this);
		if (selectedItem != null) {
			String name = selectedItem.getString("FullName");
			menu.setHeaderTitle(name);
			menu.add(Menu.NONE, 11, 0, getString(R.string.editMenu_label, name));
			menu.add(Menu.NONE, 12, 0, getString(R.string.deleteItem_label, name));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				ActivityHelper.openStudentSave(this, selectedItem, 510);
				return true;
			case 12:
				AppUtils.showConfirmWithId(this, selectedItem.getString("FullName"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityHelper.deleteById(StudentListActivity.this, selectedItem.getLong("_id"));
						listChanged();
					}
				});
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 510 && resultCode == RESULT_OK)
			listChanged();
	}

	private void listChanged() {
		listFragment.reloadList();
		setResult(RESULT_OK);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.student_list, menu);
		initSortMenu(menu, new SearchCallback() {
			@Override
			public void onQueryChanged(String query) {
				listFragment.setFilterText(query);
			}
		});
		MenuItem sortItem = menu.findItem(R.id.set_menu);
		setSortMenuItem(sortItem);
		SubMenu sorts = sortItem.getSubMenu();
		sorts.add(1, 11, 1, R.string.sort_name);
		sorts.add(1, 12, 2, R.string.sort_last_name);
		sorts.add(1, 13, 3, R.string.sort_birth);
		sorts.add(1, 21, 4, R.string.sort_baptism);
		sorts.add(1, 22, 5, R.string.sort_frequency);
		// The sorts 5 to 8 order the candidates of the assignment picker: 5 the students', 8 the publishers'.
		if (option == -2000) {
			if (listType == MeetingListFragment.ListType.Students)
				sorts.add(1, 5, 6, R.string.sort_assistant);
			sorts.add(1, 6, 7, R.string.sort_next_assignment);
			sorts.add(1, 7, 8, R.string.sort_last_assignment);
			if (listType == MeetingListFragment.ListType.Publishers)
				sorts.add(1, 8, 9, R.string.sort_partner);
		}
		sorts.setGroupCheckable(1, true, true);
		if (sorts.findItem(sortMenu) != null)
			sorts.findItem(sortMenu).setChecked(true);
		menu.findItem(R.id.menu_group_by).setChecked(groupBy);
		menu.findItem(R.id.menu_export).setVisible(!pickMode);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		int id = item.getItemId();
		if (id == 5 || id == 6 || id == 7 || id == 8 || id == 11 || id == 12 || id == 13 || id == 21 || id == 22) {
			// Choosing the checked sort again flips the direction.
			sortAscending = id != sortMenu || !sortAscending;
			sortMenu = id;
			item.setChecked(true);
			listFragment.updateSortOrder(sortMenu, sortAscending);
		} else if (id == R.id.menu_group_by) {
			groupBy = !groupBy;
			item.setChecked(groupBy);
			listFragment.updateGroupBy(groupBy);
		} else if (id == R.id.menu_export_publishers) {
			listFragment.startExportThread(ExportManager.ExportAction.Export);
			return true;
		} else if (id == R.id.export_sort_default || id == R.id.menu_export_list) {
			listFragment.startImportThread(ExportManager.ExportAction.Export, id, null, null, null, getTitle().toString());
			return true;
		} else {
			return false;
		}
		getPrefs().edit().putInt("IdMenuSort", sortMenu).putBoolean("sortASC", sortAscending).putBoolean("GroupBy", groupBy).apply();
		return true;
	}

	/** The service groups, the "all" entry last. */
	private static final class GroupLoader extends ListLoader {
		private final Context context;

		GroupLoader(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public List loadInBackground() {
			DatabaseSession db = new DatabaseSession(context, true);
			try {
				db.open();
				return db.queryTable("groups", false);
			} finally {
				db.close();
			}
		}
	}
}
