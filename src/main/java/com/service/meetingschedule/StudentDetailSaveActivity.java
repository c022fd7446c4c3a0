package com.service.meetingschedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Student or publisher form (ActivityHelper.startStudentDetailForm / openStudentSave): name and pioneer flag; the
 * status and the flags (value 1, such as the part a new person is added for) come from the caller.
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
        List<String> keys = new ArrayList<>();
        keys.add("Status");
        for (String key : extras.keySet()) {
            if (Integer.valueOf(1).equals(extras.get(key))) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }
}
