package com.service.meetingschedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Student or publisher form (ActivityHelper.startStudentDetailForm / openStudentSave): name, sex, status, group,
 * phone, e-mail, birth and baptism dates, and the flags of the parts and tasks a person can take, which the lists,
 * the pickers and the fill read. A new person starts with the status and flags (value 1) of the caller.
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
        return new int[] {R.id.form_full_name, R.id.form_sex, R.id.form_status, R.id.form_group, R.id.form_phone,
                R.id.form_email, R.id.form_birth, R.id.form_baptism, R.id.form_can_assistant, R.id.form_can_bible_reading,
                R.id.form_can_initial_call, R.id.form_can_return_visits, R.id.form_can_explaining, R.id.form_can_bible_study,
                R.id.form_can_talk, R.id.form_can_prayers, R.id.form_can_chairman_lamm, R.id.form_can_treasures,
                R.id.form_can_gems, R.id.form_can_discussion, R.id.form_can_counselor, R.id.form_can_living,
                R.id.form_can_congregation_bs, R.id.form_can_reader_bs, R.id.form_can_chairman_weekend,
                R.id.form_can_reader_weekend, R.id.form_can_field_service_meeting, R.id.form_can_public_witnessing,
                R.id.form_can_public_metropolitan, R.id.form_can_transport, R.id.form_pioneer, R.id.form_can_disabled};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"FullName", "SexMF", "Status", "idGroup", "PhoneMobile", "Email", "YearBirth", "YearBapt",
                "Assistant", "BibleReading", "InitialCall", "ReturnVisits", "Explaining", "BibleStudy", "Talk", "Prayers",
                "ChairmanLAMM", "Treasures", "Gems", "discussion", "Counselor", "Living", "CongregationBS", "ReaderBS",
                "Chairman", "ReaderW", "FieldServiceMeeting", "PublicWitnessing", "PublicMetropolitan", "Transport",
                "Pioneer", "Disabled"};
    }

    /** The service groups that the group field offers. */
    @Override
    protected String[] getChoices() {
        return new String[] {"groups", "Name"};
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
