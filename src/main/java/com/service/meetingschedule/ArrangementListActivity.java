package com.service.meetingschedule;

import android.database.Cursor;

/**
 * The field-service arrangements by weekday and hour; a tap opens the arrangement's form.
 */
public class ArrangementListActivity extends RecordListActivity {

    @Override
    protected Cursor query(DatabaseSession database) {
        return database.queryRows("arrangements", "DayOfWeek, HourStart");
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"HourStart", "Notes"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openArrangementSave(this, ActivityHelper.loadArrangementBundle(id, this), 1500);
    }
}
