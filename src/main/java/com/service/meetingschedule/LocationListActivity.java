package com.service.meetingschedule;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The locations by name; a tap opens the location's detail screen, the add item the form of a new location.
 */
public class LocationListActivity extends RecordListActivity {

    /**
     * The schedules of locations are shown under group headers exactly when they are grouped.
     */
    public static boolean isGroupMode(boolean groupBy) {
        return groupBy;
    }

    @Override
    protected Cursor query(DatabaseSession database) {
        return database.queryRows("locations", "Name");
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"Name"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openLocationDetail(this, id, row.getString(row.getColumnIndex("Name")), 1500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.menu_add_location).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            ActivityHelper.openLocationNew(this, 0, 1500);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
