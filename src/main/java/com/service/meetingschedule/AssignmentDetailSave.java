package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;

/**
 * Student assignment form (ActivityHelper.openAssignmentNew / openAssignmentForm / openAssignmentForStudent): the
 * student, part type, hall and date, starting from the caller's, or for a new assignment from the last one saved.
 */
public class AssignmentDetailSave extends RecordFormActivity {
    private Spinner part;
    private Spinner hall;

    @Override
    protected String getTable() {
        return "assignments";
    }

    @Override
    protected int getLayout() {
        return R.layout.assignment_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_student, R.id.form_date};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idStudent", "Year"};
    }

    @Override
    protected Bundle getPickerBundle(String column) {
        return buildFilterBundle(getDate(), getRowId(), part.getSelectedItemPosition(), false);
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"Assignment", "Hall", "Year", "Month", "Day"};
    }

    /**
     * Part type, hall and date of the last assignment saved, the starting values of the next new one. MainActivity
     * keeps them in its saved state (save/restore).
     */
    private static Bundle lastSaved = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("_id")) {
            Bundle values = new Bundle(lastSaved);
            if (getIntent().getExtras() != null) {
                values.putAll(getIntent().getExtras());
            }
            getIntent().replaceExtras(values);
        }
        super.onCreate(savedInstanceState);
        part = findViewById(R.id.form_part);
        part.setAdapter(ArrayAdapter.createFromResource(this, R.array.assignment_types, android.R.layout.simple_spinner_item));
        part.setSelection(AppUtils.parseIntOrZero(String.valueOf(extras.get("Assignment"))));
        hall = findViewById(R.id.form_hall);
        hall.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[] {
                ScheduleHelper.hallName(this, 0), ScheduleHelper.hallName(this, 1), ScheduleHelper.hallName(this, 2)}));
        hall.setSelection(AppUtils.parseIntOrZero(String.valueOf(extras.get("Hall"))));
    }

    /** Save keeps the chosen part type and hall with the row. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        extras.putInt("Assignment", part.getSelectedItemPosition());
        extras.putInt("Hall", hall.getSelectedItemPosition());
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaved(long id, ContentValues values) {
        lastSaved = new Bundle();
        for (String key : getKeptKeys()) {
            lastSaved.putString(key, values.getAsString(key));
        }
        super.onSaved(id, values);
    }

    public static void save(Bundle outState) {
        outState.putBundle("AssignmentDetailSave", lastSaved);
    }

    public static void restore(Bundle savedInstanceState) {
        Bundle saved = savedInstanceState.getBundle("AssignmentDetailSave");
        if (saved != null) {
            lastSaved = saved;
        }
    }

    /**
     * The filter bundle of the person lists and DatabaseSession's candidate queries: date, part type and whether
     * the assistant is looked for; idWeek is the week's row.
     */
    public static Bundle buildFilterBundle(RecordFactory.CalendarDate date, long idWeek, int assignment,
            boolean assistant) {
        Bundle bundle = new Bundle();
        date.saveTo(bundle);
        bundle.putLong("idWeek", idWeek);
        bundle.putInt("Assignment", assignment);
        bundle.putBoolean("AssignmentAssistant", assistant);
        return bundle;
    }

    /**
     * Opens the form of the page row for the given request code.
     */
    public static void openDetailForm(Activity activity, Bundle bundle, int requestCode) {
        ActivityHelper.openAssignmentForm(activity, bundle, requestCode);
    }

    /**
     * The slips (S-89) of the week and hall of a page row, under the given title and subtitle.
     */
    public static void openWeekForm(Activity activity, Bundle bundle, String title, String subtitle) {
        Intent intent = new Intent(activity, S89ListActivity.class);
        new RecordFactory.CalendarDate(bundle, "Week").addToIntent(intent);
        intent.putExtra("Option", RecordFactory.PERIOD_WEEK);
        intent.putExtra("Hall", bundle.getInt("Hall"));
        intent.putExtra("Title", title);
        intent.putExtra("Subtitle", subtitle);
        activity.startActivity(intent);
    }

    /**
     * Shows the fields of a page row.
     */
    public static void openDetail(Activity activity, Bundle bundle) {
        activity.startActivity(new Intent(activity, RecordDetailActivity.class).putExtras(bundle));
    }
}
