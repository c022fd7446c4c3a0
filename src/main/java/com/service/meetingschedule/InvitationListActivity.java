package com.service.meetingschedule;

import android.database.Cursor;
import android.os.Bundle;

import com.service.common.RecordFactory;

/**
 * The speakers' invitations of the period the caller passes (its date and "Option"); a tap opens the weekend
 * meeting's form.
 */
public class InvitationListActivity extends RecordListActivity {

    @Override
    protected Cursor query(DatabaseSession database) {
        Bundle extras = getIntent().getExtras();
        return database.queryInvitations(new RecordFactory.CalendarDate(extras), extras.getInt("Option"), true);
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"StudentName", "Title"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openWeekendAssignment(this, ActivityHelper.loadWeekendBundle(id, this), 1500);
    }
}
