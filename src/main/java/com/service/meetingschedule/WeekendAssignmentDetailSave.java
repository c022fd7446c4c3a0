package com.service.meetingschedule;

import android.app.Activity;
import android.os.Bundle;

import com.service.common.RecordFactory;

/**
 * Weekend meeting form (ActivityHelper.openWeekendAssignment and the other openWeekend*): the speaker; congregation,
 * talk and date come from the caller.
 */
public class WeekendAssignmentDetailSave extends RecordFormActivity {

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
