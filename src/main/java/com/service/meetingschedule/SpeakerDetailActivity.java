package com.service.meetingschedule;

import android.os.Bundle;

/**
 * The fields of the speaker whose "_id" the caller passes (ActivityHelper.openSpeakerDetail).
 */
public class SpeakerDetailActivity extends RecordDetailActivity {

    @Override
    protected Bundle load(long id) {
        return ActivityHelper.loadSpeakerBundle(id, this);
    }
}
