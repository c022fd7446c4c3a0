package com.service.meetingschedule;

/**
 * A publisher's hours (ActivityHelper.openPublisherSchedule / openPublisherScheduleSave); the publisher comes from
 * the caller.
 */
public class PublisherScheduleDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "publisherschedules";
    }

    @Override
    protected int getLayout() {
        return R.layout.publisher_schedule_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_day_of_week, R.id.form_hour_start, R.id.form_hour_end};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"DayOfWeek", "HourStart", "HourEnd"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idPublisher"};
    }
}
