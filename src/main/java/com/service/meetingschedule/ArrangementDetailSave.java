package com.service.meetingschedule;

/**
 * Field-service arrangement form (ActivityHelper.openArrangementSave / openArrangementByGroup): hours and notes; kind
 * (idGroup), weekday and location come from the caller.
 */
public class ArrangementDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "arrangements";
    }

    @Override
    protected int getLayout() {
        return R.layout.arrangement_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_hour_start, R.id.form_hour_end, R.id.form_day_of_week, R.id.form_notes};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"HourStart", "HourEnd", "DayOfWeek", "Notes"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idGroup", "idLocation"};
    }
}
