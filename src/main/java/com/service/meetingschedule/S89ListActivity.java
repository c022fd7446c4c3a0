package com.service.meetingschedule;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.service.common.RecordFactory;

import export.ExportManager;
import report.ReportBuilder;
import util.ErrorHandler;

/**
 * The student assignments (S-89 slips) of the period the caller passes: its date, "Option" (period type, default
 * one week), "Hall" (default every hall) and ActivityHelper.sortKey (show all). A tap opens the assignment's form;
 * with "ForMultiSelection" a tap checks the assignment instead, and the menu item hands the checked ones on as
 * slips (a shared file, one row each).
 */
public class S89ListActivity extends RecordListActivity {
    private boolean multiSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("Title")) {
            setTitle(getIntent().getStringExtra("Title"));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(getIntent().getStringExtra("Subtitle"));
            }
        }
        multiSelect = getIntent().getBooleanExtra("ForMultiSelection", false);
        if (multiSelect) {
            ((ListView) findViewById(android.R.id.list)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
    }

    @Override
    protected Cursor query(DatabaseSession database) {
        Bundle extras = getIntent().getExtras();
        return database.queryMidweekAssignments(extras.getInt("Hall", -1), new RecordFactory.CalendarDate(extras),
                extras.getInt("Option", RecordFactory.PERIOD_WEEK), extras.getBoolean(ActivityHelper.sortKey, true));
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"StudentName", "AssistantName"};
    }

    @Override
    protected void openRow(long id, Cursor row) {
        if (!multiSelect) {
            ActivityHelper.openAssignmentForm(this, ActivityHelper.loadAssignmentBundle(id, this), 1500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (multiSelect) {
            menu.add(Menu.NONE, R.id.menu_export, Menu.NONE, R.string.lbl_modificationTitle)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_export) {
            return super.onOptionsItemSelected(item);
        }
        ListView list = findViewById(android.R.id.list);
        SparseBooleanArray checked = list.getCheckedItemPositions();
        MatrixCursor slips = new MatrixCursor(new String[] {"StudentName", "AssistantName", "Date", "Assignment", "Hall"});
        for (int i = 0; i < checked.size(); i++) {
            Cursor row = checked.valueAt(i) ? (Cursor) list.getItemAtPosition(checked.keyAt(i)) : null;
            if (row != null) {
                slips.addRow(new Object[] {row.getString(row.getColumnIndex("StudentName")),
                        row.getString(row.getColumnIndex("AssistantName")), new RecordFactory.CalendarDate(row).format(this),
                        ScheduleFormatter.assignmentName(this, row.getInt(row.getColumnIndex("Assignment"))),
                        ScheduleHelper.hallName(this, row.getInt(row.getColumnIndex("Hall")))});
            }
        }
        if (slips.getCount() == 0) {
            slips.close();
            ErrorHandler.showMessage(this, R.string.studentList_selectNone_emsg);
            return true;
        }
        ReportBuilder builder = new ReportBuilder(this, slips);
        builder.addColumn("StudentName", R.string.column_student, 8);
        builder.addColumn("AssistantName", R.string.column_assistant, 8);
        builder.addColumn("Date", R.string.column_date, 5);
        builder.addColumn("Assignment", R.string.column_assignment, 8);
        builder.addColumn("Hall", R.string.column_hall, 4);
        ExportManager.exportCursor(ExportManager.ExportAction.Share, slips, builder, null, null, this,
                getString(R.string.lbl_modificationTitle), getTitle().toString(), 0, R.drawable.ic_export, null,
                ActivityHelper.getS89Label(this));
        return true;
    }
}
