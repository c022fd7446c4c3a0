package com.service.meetingschedule;

/**
 * Student or publisher form (ActivityHelper.startStudentDetailForm / openStudentSave): name and pioneer flag; the
 * status comes from the caller.
 */
public class StudentDetailSaveActivity extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "students";
    }

    @Override
    protected int getLayout() {
        return R.layout.student_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_full_name, R.id.form_pioneer};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"FullName", "Pioneer"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"Status"};
    }
}
