package com.service.meetingschedule;

import android.database.Cursor;

/**
 * The locations by name; a tap opens the location's detail screen.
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
}
