package com.service.meetingschedule;

import android.database.Cursor;
import android.os.Bundle;

import com.service.common.RecordFactory;

/**
 * The student assignments (S-89 slips) of the period the caller passes: its date, "Option" (period type, default
 * one week), "Hall" (default every hall) and ActivityHelper.sortKey (show all). A tap opens the assignment's form.
 */
public class S89ListActivity extends RecordListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("Title")) {
            setTitle(getIntent().getStringExtra("Title"));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(getIntent().getStringExtra("Subtitle"));
            }
        }
    }

    @Override
    protected Cursor query(DatabaseSession database) {
        Bundle extras = getIntent().getExtras();
        return database.queryMidweekAssignments(extras.getInt("Hall", -1), new RecordFactory.CalendarDate(extras),
                extras.getInt("Option", 6), extras.getBoolean(ActivityHelper.sortKey, true));
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"StudentName", "AssistantName"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openAssignmentForm(this, ActivityHelper.loadAssignmentBundle(id, this), 1500);
    }
}
