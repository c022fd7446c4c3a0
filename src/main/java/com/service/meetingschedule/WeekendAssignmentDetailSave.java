package com.service.meetingschedule;

import android.app.Activity;
import android.os.Bundle;

import com.service.common.RecordFactory;

/**
 * Weekend meeting form (ActivityHelper.openWeekendAssignment and the other openWeekend*): the speaker; congregation,
 * talk and date come from the caller.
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
        return new int[] {R.id.form_speaker};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idStudent"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idCongregation", "idTalk", "Year", "Month", "Day"};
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
