package com.service.meetingschedule;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.service.common.RecordFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Field-service meeting form (ActivityHelper.openServiceAssignmentSave / openServiceAssignmentNew): hours, conductor
 * and notes; the rest of the row comes from the caller. Its statics serve MainActivity's auto-fill of conductors and
 * shift publishers.
 */
public class ServiceAssignmentDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "fieldservice";
    }

    @Override
    protected int getLayout() {
        return R.layout.service_assignment_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_hour_start, R.id.form_hour_end, R.id.form_conductor, R.id.form_notes};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"HourStart", "HourEnd", "idConductor", "Notes"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idLocation", "idGroup", "publishers", "shifts", "Year", "Month", "Day"};
    }

    /** The conductor field opens the publishers picker of this meeting. */
    @Override
    protected void openPicker(String column, int requestCode) {
        ActivityHelper.openStudentSelectionPublisher(this, createBundle(getDate(), getRowId(), -1L,
                ((TextView) findViewById(R.id.form_hour_start)).getText().toString(), new BundleWrapper(extras)), requestCode);
    }

    /**
     * One shift of a field-service meeting: its hours and the publishers picked for it.
     */
    public static class AssignmentDetail {
        public String hourStart;
        public String hourEnd;
        public ActivityHelper.IdSelection selection;
    }

    /**
     * A publisher that a shift asks for; -1 in a field means any value. assigned is set once a picked publisher
     * fills it.
     */
    public static class Slot {
        public boolean assigned;
        int transport;
        int pioneer;
        int status;
        int sex;
    }

    /**
     * The values of a field-service meeting row, for createBundle.
     */
    public static class BundleWrapper {
        final Bundle bundle;

        public BundleWrapper(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * The publishers a shift at the location asks for, one Slot each.
     */
    public static List buildDetails(DatabaseSession database, long idLocation, RecordFactory.CalendarDate date,
            String hourStart, String hourEnd) {
        List slots = new ArrayList();
        Cursor cursor = database.queryShiftRequirements(idLocation, date, hourStart, hourEnd);
        try {
            while (cursor.moveToNext()) {
                Slot slot = new Slot();
                slot.transport = valueOf(cursor, "Transport");
                slot.pioneer = valueOf(cursor, "Pioneer");
                slot.status = valueOf(cursor, "Status");
                slot.sex = valueOf(cursor, "SexMF");
                slots.add(slot);
            }
        } finally {
            cursor.close();
        }
        return slots;
    }

    private static int valueOf(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? -1 : cursor.getInt(index);
    }

    /**
     * The saved shifts of a meeting (loadAssignmentShifts rows), with their publishers as loaded.
     */
    public static List toDetailList(Cursor cursor) {
        List details = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                AssignmentDetail detail = new AssignmentDetail();
                detail.hourStart = cursor.getString(cursor.getColumnIndex("HourStart"));
                detail.hourEnd = cursor.getString(cursor.getColumnIndex("HourEnd"));
                detail.selection = new ActivityHelper.IdSelection();
                detail.selection.ids = cursor.getString(cursor.getColumnIndex("PublisherListIds"));
                detail.selection.previousIds = detail.selection.ids;
                detail.selection.names = cursor.getString(cursor.getColumnIndex("PublisherListNames"));
                details.add(detail);
            }
        } finally {
            cursor.close();
        }
        return details;
    }

    /**
     * Splits the hours "HH:mm" from hourStart to hourEnd into count shifts of equal length, added to details
     * without publishers. For example 09:00-12:00 in 3 shifts gives 09:00-10:00, 10:00-11:00 and 11:00-12:00.
     */
    public static void fillDetailList(int count, String hourStart, String hourEnd, List details) {
        int start = toMinutes(hourStart);
        int length = (toMinutes(hourEnd) - start) / count;
        for (int shift = 0; shift < count; shift++) {
            AssignmentDetail detail = new AssignmentDetail();
            detail.hourStart = toHour(start + shift * length);
            detail.hourEnd = shift == count - 1 ? hourEnd : toHour(start + (shift + 1) * length);
            details.add(detail);
        }
    }

    private static int toMinutes(String hour) {
        String[] parts = hour.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    private static String toHour(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Marks the slots that the publishers already picked for the shift fill.
     */
    public static void applyDetails(DatabaseSession database, List slots, AssignmentDetail detail) {
        Cursor cursor = database.queryStudents(detail.selection.ids);
        try {
            int transport = cursor.getColumnIndexOrThrow("Transport");
            int pioneer = cursor.getColumnIndexOrThrow("Pioneer");
            int status = cursor.getColumnIndexOrThrow("Status");
            int sex = cursor.getColumnIndexOrThrow("SexMF");
            while (cursor.moveToNext()) {
                for (Slot slot : (List<Slot>) slots) {
                    if (matches(slot, cursor, transport, pioneer, status, sex)) {
                        slot.assigned = true;
                        break;
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether the publisher of the cursor's row can fill the still open slot.
     */
    public static boolean matches(Slot slot, Cursor cursor, int transport, int pioneer, int status, int sex) {
        return !slot.assigned
                && (slot.transport == -1 || slot.transport == cursor.getInt(transport))
                && (slot.pioneer == -1 || slot.pioneer == cursor.getInt(pioneer))
                && (slot.status == -1 || slot.status == cursor.getInt(status))
                && (slot.sex == -1 || slot.sex == cursor.getInt(sex));
    }

    /**
     * The filter bundle of the conductors for the meeting row: its values, the date, the row id, the conductor to
     * leave out (-1 none) and the start hour.
     */
    public static Bundle createBundle(RecordFactory.CalendarDate date, long idAssignment, long idConductor,
            String hourStart, BundleWrapper row) {
        Bundle bundle = new Bundle(row.bundle);
        date.saveTo(bundle);
        bundle.putLong("idAssignment", idAssignment);
        bundle.putLong("idStudent", idConductor);
        bundle.putString("HourStart", hourStart);
        return bundle;
    }

    /**
     * The filter bundle of the publishers for a shift: location, date, meeting row, hours, and the publishers
     * already picked in any shift of the meeting (comma-joined under "ExcludedIds"), who are left out.
     */
    public static Bundle buildFilterBundle(long idLocation, RecordFactory.CalendarDate date, long idAssignment,
            String hourStart, String hourEnd, List shifts) {
        Bundle bundle = new Bundle();
        date.saveTo(bundle);
        bundle.putLong("idLocation", idLocation);
        bundle.putLong("idAssignment", idAssignment);
        bundle.putString("HourStart", hourStart);
        bundle.putString("HourEnd", hourEnd);
        bundle.putInt("idGroup", 2);
        StringBuilder excluded = new StringBuilder();
        for (AssignmentDetail shift : (List<AssignmentDetail>) shifts) {
            if (shift.selection != null && shift.selection.hasSelection()) {
                excluded.append(excluded.length() == 0 ? "" : ",").append(shift.selection.ids);
            }
        }
        bundle.putString("ExcludedIds", excluded.toString());
        return bundle;
    }
}
