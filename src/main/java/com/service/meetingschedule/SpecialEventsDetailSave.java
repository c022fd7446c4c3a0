package com.service.meetingschedule;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.service.common.RecordFactory;
import com.service.common.widgets.EditTextDate;

import java.util.Arrays;

/**
 * Special event form (ActivityHelper.openSpecialEventSave): title, week type (R.array.weektype_list from 1),
 * date and notes, starting from what the caller passes.
 */
public class SpecialEventsDetailSave extends RecordFormActivity {
    private Spinner weekType;
    private EditTextDate date;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] types = getResources().getStringArray(R.array.weektype_list);
        weekType = findViewById(R.id.form_week_type);
        weekType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                Arrays.asList(types).subList(1, types.length)));
        weekType.setSelection(Math.max(0, extras.getInt("WeekType", 1) - 1));
        date = findViewById(R.id.form_date);
        date.setDate(new RecordFactory.CalendarDate(extras));
    }

    /** Save keeps the chosen week type and date with the row. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2131296482) {
            extras.putInt("WeekType", weekType.getSelectedItemPosition() + 1);
            if (date.getDate() != null && !date.getDate().isEmpty()) {
                date.getDate().saveTo(extras);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
