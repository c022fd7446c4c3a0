package com.service.meetingschedule;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.service.common.RecordFactory;
import com.service.meetingschedule.preferences.CongregationTasksPreference;

import java.util.List;

/**
 * Congregation task form (ActivityHelper.openTaskAssignmentSave): the task and who does it; meeting and date come from
 * the caller.
 */
public class TaskAssignmentDetailSave extends RecordFormActivity {
    private Spinner taskSpinner;

    /**
     * The caller passes the service week; its "_id" is no task place, so the form always adds the person to an open
     * place of the chosen task in the week of the date.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().removeExtra("_id");
        super.onCreate(savedInstanceState);
        List<CongregationTasksPreference.Task> tasks = CongregationTasksPreference.getTasks(this, true);
        taskSpinner = findViewById(R.id.form_task);
        taskSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tasks));
        for (int position = 0; position < tasks.size(); position++) {
            if (tasks.get(position).id == extras.getLong("idTask")) {
                taskSpinner.setSelection(position);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CongregationTasksPreference.Task task = (CongregationTasksPreference.Task) taskSpinner.getSelectedItem();
        if (task != null) {
            extras.putLong("idTask", task.id);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTable() {
        return "tasks";
    }

    @Override
    protected int getLayout() {
        return R.layout.task_assignment_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_student};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"idStudent"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idTask", "Meeting", "Year", "Month", "Day"};
    }

    /**
     * The filter bundle of the candidates for task taskId on date in the service week weekId.
     */
    public static Bundle createBundle(long weekId, RecordFactory.CalendarDate date, long taskId, boolean weekly,
            int weekday) {
        Bundle bundle = new Bundle();
        date.saveTo(bundle);
        bundle.putLong("idWeek", weekId);
        bundle.putLong("idTask", taskId);
        bundle.putBoolean("Weekly", weekly);
        bundle.putInt("DayOfWeek", weekday);
        return bundle;
    }
}
