package com.service.meetingschedule;

import android.database.Cursor;

/**
 * The special events by date; a tap opens the event's form.
 */
public class SpecialEventsListActivity extends RecordListActivity {

    @Override
    protected Cursor query(DatabaseSession database) {
        return database.queryRows("specialevents", "Year, Month, Day");
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"Title", "Notes"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openSpecialEventSave(this, ActivityHelper.loadSpecialEventBundle((int) id, this), 1500);
    }
}
