package com.service.meetingschedule;

import android.os.Bundle;

import com.service.common.RecordFactory;

import java.util.Arrays;

/**
 * Midweek meeting form (ActivityHelper.openMidweekSave): the parts of the week the caller passes, each picked among
 * the brothers who take that part, and the notes.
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
        return new int[] {R.id.form_chairman, R.id.form_prayer_opening, R.id.form_treasures, R.id.form_gems,
                R.id.form_counselor1, R.id.form_counselor2, R.id.form_living1, R.id.form_living2, R.id.form_living3,
                R.id.form_congregation_bs, R.id.form_reader_bs, R.id.form_prayer, R.id.form_notes};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idChairmanLAMM", "idPrayerO", "idTreasures", "idGems", "idCounselor1", "idCounselor2",
                "idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS", "idPrayerC", "Notes"};
    }

    /** The part type of each person column (DatabaseSession's brothers' roles). */
    private static final int[] PARTS = {-260, -250, -270, -280, -290, -290, -310, -310, -310, -410, -420, -250};

    @Override
    protected Bundle getPickerBundle(String column) {
        return buildBundle(getDate(), PARTS[Arrays.asList(getColumns()).indexOf(column)], getRowId());
    }

    /**
     * The filter bundle of the brothers who can take part type assignment in the week of row id.
     */
    public static Bundle buildBundle(RecordFactory.CalendarDate date, int assignment, long id) {
        return AssignmentDetailSave.buildFilterBundle(date, id, assignment, false);
    }
}
