package com.service.meetingschedule;

import android.database.Cursor;

/**
 * The speakers; a tap opens the speaker's detail screen.
 */
public class SpeakerListActivity extends RecordListActivity {

    /**
     * Kind of speaker a new speaker form is opened for (ActivityHelper.openSpeakerForm).
     */
    public enum SpeakerListMode {
        none, visiting, symposium
    }

    @Override
    protected Cursor query(DatabaseSession database) {
        return database.queryRows("speakers", "FullName");
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"FullName"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        ActivityHelper.openSpeakerById(this, id, SpeakerListMode.none, 1500);
    }
}
