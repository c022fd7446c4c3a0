/*
 * A form for one field-service arrangement, built on RecordFormActivity: eleven views map to
 * columns by position, and other values travel in the extras bundle under the keys getKeptKeys
 * lists. onCreate fills the weekday and week spinners, the two day fields and the group and
 * conductor buttons from extras. The group dialog and the conductor picker write ids and names
 * back to extras. On save, prepareSave checks the fields and writes the kept values before the
 * base class handles the save item. onSaved then stores the group and conductor links under the
 * new record's id.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import util.ErrorHandler;

/**
 * Field-service arrangement form (ActivityHelper.openArrangementSave with the row of loadArrangementBundle,
 * openArrangementByGroup for a new one): location, weekday, week of the month, hours, shifts and publishers per
 * shift, the roles, first and last day, groups, conductors and notes. The kind (idGroup) is the chosen location's.
 * The location and the start hour are required, and a day must read yyyy-mm-dd; else nothing is saved.
 */
public class ArrangementDetailSave extends RecordFormActivity {
    /**
     * Position 0 is Sunday; prepareSave turns the position back into a Calendar weekday.
     */
    private Spinner daySpinner;
    /**
     * The selected position is stored as WeekOrder unchanged, and restored the same way.
     */
    private Spinner orderSpinner;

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
        // Each view id pairs with the column at the same index in getColumns, eleven of each, so a
        // new field must go into both arrays at the same place.
        return new int[] {R.id.form_location, R.id.form_hour_start, R.id.form_hour_end, R.id.form_shifts,
                R.id.form_publishers, R.id.form_rewinder, R.id.form_transition, R.id.form_audio, R.id.form_video,
                R.id.form_sound, R.id.form_notes};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idLocation", "HourStart", "HourEnd", "shifts", "publishers", "Rewinder", "Transition",
                "Audio", "Video", "Sound", "Notes"};
    }

    @Override
    protected String[] getKeptKeys() {
        // These values have no view of their own: prepareSave and readDate put them into extras
        // before saving.
        return new String[] {"idGroup", "DayOfWeek", "WeekOrder", "DayStart", "MonthStart", "YearStart", "DayEnd",
                "MonthEnd", "YearEnd"};
    }

    @Override
    protected String[] getChoices() {
        return new String[] {"locations", "Name"};
    }

    /**
     * The weekday spinner (@id/form_day_of_week) of a form, on the extras' DayOfWeek (1 Sunday to 7 Saturday).
     */
    static Spinner bindWeekday(Activity activity, Bundle extras) {
        String[] days = new String[7];
        for (int day = 0; day < days.length; day++) {
            // Calendar.SUNDAY is 1, so entry 0 holds Sunday's name and entry 6 Saturday's.
            days[day] = RecordFactory.getDayName(activity, day + Calendar.SUNDAY);
        }
        Spinner spinner = activity.findViewById(R.id.form_day_of_week);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, days));
        // DayOfWeek 4 selects position 3 (Wednesday); a missing key selects Sunday, and Math.max
        // turns a stored 0 into position 0 instead of -1.
        spinner.setSelection(Math.max(0, extras.getInt("DayOfWeek", Calendar.SUNDAY) - Calendar.SUNDAY));
        return spinner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        daySpinner = bindWeekday(this, extras);
        orderSpinner = findViewById(R.id.form_week_order);
        // A missing WeekOrder reads as 0, the first entry.
        orderSpinner.setSelection(extras.getInt("WeekOrder"));
        // Only a year above 0 fills the field, so a day cleared by readDate shows empty; the text
        // is padded to yyyy-mm-dd with ASCII digits (Locale.ROOT), the form readDate parses back.
        showDate(R.id.form_date_start, "Start");
        showDate(R.id.form_date_end, "End");
        showSelection(R.id.form_groups, "GroupList", R.string.meetingschedule_groups);
        showSelection(R.id.form_conductors, "ConductorList", R.string.midweek_duration);
        findViewById(R.id.form_groups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseGroups();
            }
        });
        findViewById(R.id.form_conductors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The brothers to pick from, as the location form picks its publishers; the ids come back as "ListIds".
                Intent intent = new Intent(ArrangementDetailSave.this, StudentListActivity.class);
                intent.putExtra("ForMultiSelection", true);
                intent.putExtra("ForSelection", true);
                intent.putExtra("SelectToOther", true);
                Bundle assistant = new Bundle();
                assistant.putString("Title", getString(R.string.midweek_duration));
                // The ids already chosen go along so the list can start with them selected.
                assistant.putLongArray("ListIds", AppUtils.toLongArray(extras.getString("ConductorListIds")));
                intent.putExtra("Assistant", assistant);
                // Request code 26 is matched in onActivityResult.
                startActivityForResult(intent, 26);
            }
        });
    }

    private void showDate(int viewId, String suffix) {
        if (extras.getInt("Year" + suffix) > 0) {
            ((EditText) findViewById(viewId)).setText(String.format(Locale.ROOT, "%04d-%02d-%02d",
                    extras.getInt("Year" + suffix), extras.getInt("Month" + suffix), extras.getInt("Day" + suffix)));
        }
    }

    /** The button shows the chosen names, or its label when there are none. */
    private void showSelection(int viewId, String prefix, int label) {
        String names = extras.getString(prefix + "Names");
        ((Button) findViewById(viewId)).setText(names == null || names.length() == 0 ? getString(label) : names);
    }

    /** The service groups to check; OK keeps the checked ones. */
    private void chooseGroups() {
        DatabaseSession database = new DatabaseSession(this, true);
        final List<AppUtils.GroupFilter> groups;
        try {
            database.open();
            groups = database.queryTable("groups", false);
        } finally {
            database.close();
        }
        // The last entry stands for all groups.
        groups.remove(groups.size() - 1);
        // String.valueOf turns a missing value into the text "null", which matches no group id, so
        // nothing starts checked.
        List<String> chosen = Arrays.asList(String.valueOf(extras.getString("GroupListIds")).split(","));
        String[] labels = new String[groups.size()];
        final boolean[] checked = new boolean[groups.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = groups.get(i).toString();
            // Ids are compared as text, so the stored list must hold plain numbers joined by
            // commas.
            checked[i] = chosen.contains(String.valueOf(groups.get(i).groupId));
        }
        new AlertDialog.Builder(this).setTitle(R.string.meetingschedule_groups)
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The array is shared with the OK handler; Cancel leaves extras as they
                        // were.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder ids = new StringBuilder();
                        StringBuilder names = new StringBuilder();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                // Groups 3 and 5 checked build ",3,5" and substring(1) stores
                                // "3,5"; names drop their leading ", " the same way, and none
                                // checked stores empty strings.
                                ids.append(",").append(groups.get(i).groupId);
                                names.append(", ").append(groups.get(i));
                            }
                        }
                        extras.putString("GroupListIds", ids.length() == 0 ? "" : ids.substring(1));
                        extras.putString("GroupListNames", names.length() == 0 ? "" : names.substring(2));
                        showSelection(R.id.form_groups, "GroupList", R.string.meetingschedule_groups);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 26 && resultCode == RESULT_OK) {
            ActivityHelper.IdSelection selection = ActivityHelper.loadIdsAndNames(this, data.getStringExtra("ListIds"));
            if (selection != null) {
                extras.putString("ConductorListIds", selection.ids);
                // Names come back joined by "; " and are rejoined with ", " to match the group
                // button's form.
                extras.putString("ConductorListNames", selection.names == null ? "" : selection.names.replace("; ", ", "));
                showSelection(R.id.form_conductors, "ConductorList", R.string.midweek_duration);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When prepareSave fails the event is consumed here, so the base class never sees the save
        // item and nothing is written.
        if (item.getItemId() == R.id.form_save && !prepareSave()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the start hour and the days, and puts the kind, weekday, week and days among the kept extras. Without
     * a location the form's own check tells that nothing is selected.
     */
    private boolean prepareSave() {
        Cursor location = (Cursor) ((Spinner) findViewById(R.id.form_location)).getSelectedItem();
        if (location == null) {
            return true;
        }
        // The checks run in order and stop at the first failure; readDate writes its own day as it
        // passes, so a bad end day leaves the start day already in extras.
        if (!AppUtils.validateRequired((EditText) findViewById(R.id.form_hour_start), this, true)
                || !readDate(R.id.form_date_start, "Start") || !readDate(R.id.form_date_end, "End")) {
            return false;
        }
        // The kind is read from the idGroup column of the location's cursor row, not chosen by the
        // user.
        extras.putLong("idGroup", location.getLong(location.getColumnIndex("idGroup")));
        // The inverse of bindWeekday: position 3 becomes 4.
        extras.putInt("DayOfWeek", daySpinner.getSelectedItemPosition() + Calendar.SUNDAY);
        extras.putInt("WeekOrder", orderSpinner.getSelectedItemPosition());
        return true;
    }

    /** An empty field clears the day (0); text that is no yyyy-mm-dd day gets its message. */
    private boolean readDate(int viewId, String suffix) {
        EditText field = findViewById(viewId);
        String text = field.getText().toString().trim();
        Calendar date = Calendar.getInstance();
        date.clear();
        if (text.length() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            // Without leniency a month 13 or a 30th of February is rejected instead of rolling
            // over into the next month or year.
            format.setLenient(false);
            try {
                date.setTime(format.parse(text));
            } catch (ParseException e) {
                field.setError(getString(R.string.msg_invalid_date));
                field.requestFocus();
                return false;
            }
        }
        // Empty text stores 0 for year, month and day, which showDate treats as no day.
        boolean set = text.length() > 0;
        extras.putInt("Year" + suffix, set ? date.get(Calendar.YEAR) : 0);
        // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 that showDate prints.
        extras.putInt("Month" + suffix, set ? date.get(Calendar.MONTH) + 1 : 0);
        extras.putInt("Day" + suffix, set ? date.get(Calendar.DAY_OF_MONTH) : 0);
        return true;
    }

    @Override
    protected void onSaved(long id, ContentValues values) {
        DatabaseSession database = new DatabaseSession(this, false);
        try {
            database.open();
            // The links need the id of the record just saved, so they are stored here, after the
            // insert or update.
            database.saveArrangementLinks(id, extras.getString("GroupListIds"), extras.getString("ConductorListIds"));
        } catch (Exception e) {
            // A failure here is only shown; the record itself stays saved and super.onSaved still
            // runs.
            ErrorHandler.showError(e, this);
        } finally {
            database.close();
        }
        super.onSaved(id, values);
    }
}
