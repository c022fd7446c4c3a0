package com.service.meetingschedule;

import android.os.Bundle;

import com.service.common.RecordFactory;

/**
 * Midweek meeting form (ActivityHelper.openMidweekSave): the chairman of the week the caller passes.
 */
public class MidweekAssignmentDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "midweek";
    }

    @Override
    protected int getLayout() {
        return R.layout.midweek_assignment_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_chairman};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idChairmanLAMM"};
    }

    /**
     * The filter bundle of the brothers who can take part type assignment in the week of row id.
     */
    public static Bundle buildBundle(RecordFactory.CalendarDate date, int assignment, long id) {
        return AssignmentDetailSave.buildFilterBundle(date, id, assignment, false);
    }
}
