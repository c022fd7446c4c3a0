package com.service.meetingschedule;

/**
 * Speaker form (ActivityHelper.openSpeakerForm / openSpeakerSave): the name; congregation and the visiting/symposium
 * flags come from the caller.
 */
public class SpeakerDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "speakers";
    }

    @Override
    protected int getLayout() {
        return R.layout.speaker_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_full_name};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"FullName"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idCongregation", "Visiting", "Symposium"};
    }
}
