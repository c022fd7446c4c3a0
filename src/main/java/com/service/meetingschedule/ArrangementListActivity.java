package com.service.meetingschedule;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import base.BaseListActivity;

import com.service.common.AppUtils;

import data.CursorListAdapter;
import data.GroupSelector;
import export.ExportManager;

import java.util.Arrays;

/**
 * Host of MeetingScheduleFragment: the recurring field-service arrangements (tray entry Arrangements), with search,
 * sort (day of the week or location), group by kind and the kind selector (meetings for field service, public
 * witnessing, all). A tap or the context menu opens the arrangement's form, the add button a new one; the export
 * menu prints the listed arrangements (printGroup) or the publishers-by-times sheet (printPublishers).
 */
public class ArrangementListActivity extends BaseListActivity {
    private MeetingScheduleFragment listFragment;
    private GroupSelector groupSelector;
    private int sortMenu;
    private boolean groupBy;
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortMenu = getPrefs().getInt("IdMenuSort", 1);
        groupBy = getPrefs().getBoolean("GroupBy", false);
        setupContent(R.layout.student_list, 0, R.string.lbl_arrangements, false);
        groupSelector = new GroupSelector(this, "arrangements");
        groupSelector.setGroups(getString(R.string.lbl_arrangements), Arrays.asList(
                new AppUtils.GroupFilter(1, getString(R.string.title_field_service)),
                new AppUtils.GroupFilter(2, getString(R.string.schedule_public_witnessing)),
                new AppUtils.GroupFilter(AppUtils.GroupFilter.ALL_ID, getString(R.string.dataGroup_all))));
        groupSelector.setListener(new GroupSelector.GroupChangeListener() {
            @Override
            public void onGroupChanged(int index, long groupId, boolean silent) {
                updateFilter();
            }
        });
        listFragment = (MeetingScheduleFragment) findListFragment();
        if (listFragment == null) {
            listFragment = new MeetingScheduleFragment();
            listFragment.setFilters(getSortOrder(), sortMenu, getIndexColumn(), groupBy, groupSelector.getDefaultGroupId(),
                    false);
            getSupportFragmentManager().beginTransaction().add(R.id.list_fragment, listFragment).commit();
        }
        initToolbar();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.openArrangementByGroup(ArrangementListActivity.this, groupSelector.getDefaultGroupId(), 1500);
            }
        });
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("arrangements", MODE_PRIVATE);
    }

    /** Sort 2 orders by location, with its first letters as the fast-scroll sections; sort 1 by day and hour. */
    private String getSortOrder() {
        return sortMenu == 2 ? "LocationName, DayOfWeek, HourStart" : "DayOfWeek, HourStart, LocationName";
    }

    private String getIndexColumn() {
        return sortMenu == 2 ? "LocationName" : "";
    }

    private void updateFilter() {
        listFragment.updateFilter(getSortOrder(), sortMenu, getIndexColumn(), groupSelector.getDefaultGroupId(), groupBy);
        getPrefs().edit().putInt("IdMenuSort", sortMenu).putBoolean("GroupBy", groupBy).apply();
    }

    @Override
    public void onItemClicked(Cursor cursor, View view, int position, boolean longClick) {
        // Group header rows have _id 0.
        if (cursor != null && cursor.getLong(cursor.getColumnIndex("_id")) != 0) {
            ActivityHelper.openArrangementSave(this,
                    ActivityHelper.loadArrangementBundle(cursor.getLong(cursor.getColumnIndex("_id")), this), 1500);
        }
    }

    @Override
    public void onPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        selectedItem = CursorListAdapter.isHeaderItem(menuInfo) ? null
                : ActivityHelper.getArrangementBundleFromMenu(menuInfo, this);
        if (selectedItem != null) {
            String name = selectedItem.getString("LocationName");
            menu.setHeaderTitle(name);
            menu.add(Menu.NONE, 11, 0, getString(R.string.editMenu_label, name));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 11) {
            ActivityHelper.openArrangementSave(this, selectedItem, 1500);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1500 && resultCode == RESULT_OK) {
            listFragment.refreshList();
            // The main screen reloads its field-service page on this result (request 535).
            setResult(RESULT_OK);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.arrangement_list, menu);
        initSortMenu(menu, new SearchCallback() {
            @Override
            public void onQueryChanged(String text) {
                query = text;
                listFragment.setSearchQuery(text);
            }
        });
        MenuItem sortItem = menu.findItem(R.id.set_menu);
        setSortMenuItem(sortItem);
        SubMenu sorts = sortItem.getSubMenu();
        sorts.add(1, 1, 1, R.string.filter_sort_dayofweek_asc);
        sorts.add(1, 2, 2, R.string.general_filter_location);
        sorts.setGroupCheckable(1, true, true);
        sorts.findItem(sortMenu).setChecked(true);
        menu.findItem(R.id.menu_group_by).setChecked(groupBy);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == 1 || id == 2) {
            sortMenu = id;
            item.setChecked(true);
        } else if (id == R.id.menu_group_by) {
            groupBy = !groupBy;
            item.setChecked(groupBy);
        } else if (id == R.id.menu_export_list) {
            listFragment.printGroup(ExportManager.ExportAction.Export, groupSelector.getCurrentGroup().toString(), query);
            return true;
        } else if (id == R.id.menu_export_publishers) {
            listFragment.printPublishers(ExportManager.ExportAction.Export, getTitle(), query);
            return true;
        } else {
            return false;
        }
        updateFilter();
        return true;
    }
}
