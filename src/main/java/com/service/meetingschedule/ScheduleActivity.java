package com.service.meetingschedule;

import android.os.Bundle;

import com.service.common.RecordFactory;

/**
 * The students' schedule (MainActivity's tray entry 19): the student assignments of the period of the date the
 * caller passes (its unit), listed as S89ListActivity lists them.
 */
public class ScheduleActivity extends S89ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int unit = new RecordFactory.CalendarDate(getIntent().getExtras()).unit;
        if (unit != 0 && !getIntent().hasExtra("Option")) {
            getIntent().putExtra("Option", unit);
        }
        super.onCreate(savedInstanceState);
    }
}
