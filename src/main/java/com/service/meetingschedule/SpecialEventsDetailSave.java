package com.service.meetingschedule;

/**
 * Special event form (ActivityHelper.openSpecialEventSave): title and notes; week type and date come from the caller.
 */
public class SpecialEventsDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "specialevents";
    }

    @Override
    protected int getLayout() {
        return R.layout.special_event_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_title, R.id.form_notes};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"Title", "Notes"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"WeekType", "Year", "Month", "Day"};
    }
}
