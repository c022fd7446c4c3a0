package com.service.meetingschedule;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Spinner;

import java.util.Calendar;

/**
 * A publisher's available time (ActivityHelper.openPublisherSchedule / openPublisherScheduleSave): weekday and hours;
 * the publisher comes from the caller, and the title names them. The publishers-by-times sheet of the arrangements
 * reads these times.
 */
public class PublisherScheduleDetailSave extends RecordFormActivity {
    private Spinner daySpinner;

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
        return new int[] {R.id.form_hour_start, R.id.form_hour_end};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"HourStart", "HourEnd"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idPublisher", "DayOfWeek"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (extras.getString("PublisherName") != null) {
            setTitle(extras.getString("PublisherName"));
        }
        daySpinner = ArrangementDetailSave.bindWeekday(this, extras);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.form_save) {
            extras.putInt("DayOfWeek", daySpinner.getSelectedItemPosition() + Calendar.SUNDAY);
        }
        return super.onOptionsItemSelected(item);
    }
}
