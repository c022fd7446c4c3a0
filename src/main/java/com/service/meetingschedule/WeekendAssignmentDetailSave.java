package com.service.meetingschedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Spinner;

import com.service.common.AppUtils;
import com.service.common.RecordFactory;
import com.service.common.widgets.EditTextDate;

/**
 * Weekend meeting form (ActivityHelper.openWeekendAssignment and the other openWeekend*): what the weekend row shows,
 * the date (required), speaker, talk (picked from the speaker's talks), chairman, reader, prayer, song and notes; the
 * congregation comes from the caller.
 */
public class WeekendAssignmentDetailSave extends RecordFormActivity {

    /**
     * MainActivity's Invitations filter passes the speaker's own record (its "_id" is the speaker): the form opens
     * a new meeting for that speaker, as openWeekendAssignmentForStudent does.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra("FullName")) {
            getIntent().putExtra("idStudent", getIntent().getLongExtra("_id", 0L)).removeExtra("_id");
        }
        super.onCreate(savedInstanceState);
    }

    /** A meeting without a date shows on no page: an empty date gets its message, and nothing is saved. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.form_save
                && !AppUtils.validateRequired((EditTextDate) findViewById(R.id.form_date), this, true)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTable() {
        return "weekend";
    }

    @Override
    protected int getLayout() {
        return R.layout.weekend_assignment_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_speaker, R.id.form_date, R.id.form_talk, R.id.form_chairman, R.id.form_reader,
                R.id.form_prayer, R.id.form_song, R.id.form_notes};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idStudent", "Year", "idTalk", "idChairman", "idReader", "idPrayerC", "Song", "Notes"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idCongregation"};
    }

    /** The picker of a part: chairman, reader or closing prayer, the speaker left out. */
    @Override
    protected Bundle getPickerBundle(String column) {
        int part = "idChairman".equals(column) ? -430 : "idReader".equals(column) ? -440 : -250;
        return createBundle(getDate(), part, getRowId(), getSpeaker().getSelectedItemId());
    }

    /** The talk field opens the public talks of the form's speaker (PublicTalkListActivity "SelectToAssign"). */
    @Override
    protected void openPicker(String column, int requestCode) {
        if (!"idTalk".equals(column)) {
            super.openPicker(column, requestCode);
            return;
        }
        Cursor speaker = (Cursor) getSpeaker().getSelectedItem();
        ActivityHelper.putStudentAndStart(this, getSpeaker().getSelectedItemId(),
                speaker == null ? null : speaker.getString(speaker.getColumnIndex("FullName")), requestCode,
                new Intent(this, PublicTalkListActivity.class).putExtra("SelectToAssign", true).putExtra("ForSelection", true));
    }

    @Override
    protected Bundle loadPicked(String column, long id) {
        return "idTalk".equals(column) ? ActivityHelper.loadPublicTalkBundle(id, this) : super.loadPicked(column, id);
    }

    /** A talk shows as "Title (Number)", as the weekend row shows it. */
    @Override
    protected String describe(Bundle row) {
        return row.containsKey("Title") ? row.getString("Title") + " (" + row.get("Number") + ")" : super.describe(row);
    }

    private Spinner getSpeaker() {
        return findViewById(R.id.form_speaker);
    }

    @Override
    protected String[] getChoices() {
        return new String[] {"speakers", "FullName"};
    }

    /**
     * The filter bundle of the brothers who can take part type assignment in the weekend meeting of row weekendId;
     * studentId (the speaker) is left out.
     */
    public static Bundle createBundle(RecordFactory.CalendarDate date, int assignment, long weekendId, long studentId) {
        Bundle bundle = AssignmentDetailSave.buildFilterBundle(date, weekendId, assignment, false);
        bundle.putLong("idStudent", studentId);
        return bundle;
    }

    public static void openDetail(Activity activity, Bundle bundle) {
        AssignmentDetailSave.openDetail(activity, bundle);
    }
}
