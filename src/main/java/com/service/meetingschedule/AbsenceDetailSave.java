package com.service.meetingschedule;

/**
 * Absence form (ActivityHelper.openAbsenceNew / openAbsenceSave): the absent person, the first and last day, and a note.
 */
public class AbsenceDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "absences";
    }

    @Override
    protected int getLayout() {
        return R.layout.absence_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_student, R.id.form_date, R.id.form_date_end, R.id.form_notes};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idStudent", "Year", "YearEnd", "Notes"};
    }
}
