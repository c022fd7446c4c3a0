package com.service.meetingschedule;

/**
 * Public talk form (ActivityHelper.openPublicTalkSave / openPublicTalkDetail): number and title; the subject group
 * comes from the caller.
 */
public class PublicTalkDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "publictalks";
    }

    @Override
    protected int getLayout() {
        return R.layout.publictalk_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_number, R.id.form_title};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"Number", "Title"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idGroup"};
    }
}
